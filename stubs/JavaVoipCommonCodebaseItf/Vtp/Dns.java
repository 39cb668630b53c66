/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * A well-known host: a server name and the addresses the engine may use for it.
 */
package JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

public class Dns implements Parcelable {

    private final String serverName;
    private final Destination[] destinations;

    public Dns(String serverName, Destination[] destinations) {
        this.serverName = serverName;
        this.destinations = destinations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(serverName);
        out.writeTypedArray(destinations, flags);
    }

    public static final Creator<Dns> CREATOR = new Creator<Dns>() {
        @Override
        public Dns createFromParcel(Parcel in) {
            return new Dns(in.readString(), in.createTypedArray(Destination.CREATOR));
        }

        @Override
        public Dns[] newArray(int size) {
            return new Dns[size];
        }
    };
}
