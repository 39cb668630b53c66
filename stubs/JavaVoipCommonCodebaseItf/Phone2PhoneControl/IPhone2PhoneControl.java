/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Progress of a callback (phone-to-phone) call: the engine rings the A side (the caller's own
 * number), then the B side, and reports both legs.
 */
package JavaVoipCommonCodebaseItf.Phone2PhoneControl;

public interface IPhone2PhoneControl {

    enum EndCause {
        Unknown(0), Normal(1), Busy(2), NoAnswer(3), SystemFailure(4), ExternalProtocolCause(5), NotFound(6),
        BalanceTooLow(7), InvalidNumber(8), ServiceNotAllowdForThisLabel(10);

        private final int id;

        EndCause(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    enum EndLocation {
        User(0), ASide(1), BSide(2), Network(3);

        private final int id;

        EndLocation(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    class CallInformation {

        public enum PhoneState {
            psIdle(0), psDialing(1), psRinging(2), psConnected(3), psDisconnected(4);

            private final int id;

            PhoneState(int id) {
                this.id = id;
            }

            public int getId() {
                return id;
            }
        }

        public static class ChargeInfo {
            public long SetupCharge;
            public long Tariff;
            public int Interval;
        }

        public static class SideInfo {
            public String Nr;
            public PhoneState State = PhoneState.psIdle;
            public int ConnectedSecs;
            public ChargeInfo Charge;
        }

        public SideInfo ASideInfo = new SideInfo();
        public SideInfo BSideInfo = new SideInfo();
    }

    void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause eEndCause, EndLocation eEndLocation);

    void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation callInformation);
}
