package pl.belvofen.carlocator.location;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lint is silenced because CREATOR is defined below, but on the subclass rather than inherited
 * from Location.
 */
@SuppressLint("ParcelCreator")
public class CarLocation extends Location implements Parcelable {
    public String address;
    public long timestamp;
    public String plate;
    public String note;
    public long duration;
    public int satellites;
    public String vehicleName;
    public String source;

    public String getAddress() { return address; }
    public String getNote() { return note; }
    public long getTimestamp() { return timestamp; }
    public String getPlate() { return plate; }
    public String getVehicleName() { return vehicleName; }
    public int getSatellites() { return satellites; }
    public long getDuration() { return duration; }
    public String getSource() { return source; }

    public void setAddress(String value) { address = value; }
    public void setNote(String value) { note = value; }
    public void setTimestamp(long value) { timestamp = value; }
    public void setPlate(String value) { plate = value; }
    public void setVehicleName(String value) { vehicleName = value; }
    public void setSatellites(int value) { satellites = value; }
    public void setDuration(long value) { duration = value; }
    public void setSource(String value) { source = value; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only these fields cross the parcel; satellites and all other Location data such as
        // accuracy, altitude and extras are dropped.
        out.writeString(getProvider());
        out.writeDouble(getLatitude());
        out.writeDouble(getLongitude());
        out.writeLong(getTime());
        out.writeString(getVehicleName());
        out.writeString(getSource());
        out.writeLong(getDuration());
        out.writeString(getAddress());
        out.writeLong(getTimestamp());
        out.writeString(getPlate());
        out.writeString(getNote());
    }

    /**
     * Source starts out equal to the provider name.
     */
    public CarLocation(String provider, double latitude, double longitude, long time) {
        super(provider);
        setSource(provider);
        setLatitude(latitude);
        setLongitude(longitude);
        setTime(time);
    }

    /**
     * Fields must be read in exactly the order writeToParcel wrote them; reordering either side
     * shifts every later value.
     */
    private CarLocation(Parcel in) {
        // The placeholder provider is overwritten by the parcelled value on the next line.
        super("");
        setProvider(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setTime(in.readLong());
        setVehicleName(in.readString());
        setSource(in.readString());
        setDuration(in.readLong());
        setAddress(in.readString());
        setTimestamp(in.readLong());
        setPlate(in.readString());
        setNote(in.readString());
    }

    public static final Parcelable.Creator<CarLocation> CREATOR = new Creator<CarLocation>() {
        public CarLocation createFromParcel(Parcel source) {
            return new CarLocation(source);
        }
        public CarLocation[] newArray(int size) {
            return new CarLocation[size];
        }
    };

}
