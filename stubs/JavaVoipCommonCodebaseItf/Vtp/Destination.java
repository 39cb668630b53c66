/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * One address and port of a well-known host.
 */
package JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

public class Destination implements Parcelable {

    private final String ipAddress;
    private final int port;

    public Destination(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ipAddress);
        out.writeInt(port);
    }

    public static final Creator<Destination> CREATOR = new Creator<Destination>() {
        @Override
        public Destination createFromParcel(Parcel in) {
            return new Destination(in.readString(), in.readInt());
        }

        @Override
        public Destination[] newArray(int size) {
            return new Destination[size];
        }
    };
}
