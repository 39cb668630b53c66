package shared.MobileVoip;

/**
 * The kind of link that carries the internet connection; the value is what the engine is given.
 */
public enum ConnectionType {
    /**
     * Keep these numbers as they are: the engine receives getValue(), not the ordinal.
     */
    connectionTypeUnknown(0),
    connectionTypeNoInternet(1),
    connectionTypeWiFi(2),
    connectionTypeCellular(3),
    connectionTypeEthernet(4);

    private final int value;

    ConnectionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
