/*
 * Extends the platform Location with a saved place's id, name, description, address, favorite flag
 * and category id, name and icon, and lets it travel through a Parcel. writeToParcel and the
 * private Parcel constructor must handle the same fields in the same order, and CREATOR sends
 * unparcelling to that constructor. The getters and setters only read and assign the extra fields,
 * with no checks.
 */
package pl.belvofen.carlocator.location;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public class CarLocation extends Location implements Parcelable {
    public String address;
    public long categoryId;
    public String categoryName;
    public String categoryIcon;
    public long id;
    /**
     * Stored as an int; writeToParcel skips it, so any copy rebuilt from a parcel holds 0 here.
     */
    public int favorite;
    public String description;
    public String name;

    public String getAddress() { return address; }
    public String getCategoryIcon() { return categoryIcon; }
    public long getCategoryId() { return categoryId; }
    public String getCategoryName() { return categoryName; }
    public String getDescription() { return description; }
    public int getFavorite() { return favorite; }
    public long getId() { return id; }
    public String getName() { return name; }

    public void setAddress(String value) { address = value; }
    public void setCategoryIcon(String value) { categoryIcon = value; }
    public void setCategoryId(long value) { categoryId = value; }
    public void setCategoryName(String value) { categoryName = value; }
    public void setDescription(String value) { description = value; }
    public void setFavorite(int value) { favorite = value; }
    public void setId(long value) { id = value; }
    public void setName(String value) { name = value; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only these fields cross the parcel; the favorite flag and all other Location data such as
        // accuracy, altitude and extras are dropped.
        out.writeString(getProvider());
        out.writeDouble(getLatitude());
        out.writeDouble(getLongitude());
        out.writeLong(getTime());
        // The extra fields follow the four Location values, and their order is the contract the
        // Parcel constructor reads by.
        out.writeString(getDescription());
        out.writeString(getName());
        out.writeLong(getId());
        out.writeString(getAddress());
        out.writeLong(getCategoryId());
        out.writeString(getCategoryName());
        out.writeString(getCategoryIcon());
    }

    /**
     * The name starts out equal to the provider name.
     */
    public CarLocation(String provider, double latitude, double longitude, long time) {
        super(provider);
        setName(provider);
        setLatitude(latitude);
        setLongitude(longitude);
        setTime(time);
    }

    /**
     * Reads values back in exactly the order writeToParcel wrote them. Adding, removing or
     * reordering a field on one side alone shifts every later read onto the wrong bytes. The empty
     * provider given to super is replaced at once by the parcelled one.
     */
    private CarLocation(Parcel in) {
        super("");
        setProvider(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setTime(in.readLong());
        setDescription(in.readString());
        setName(in.readString());
        setId(in.readLong());
        setAddress(in.readString());
        setCategoryId(in.readLong());
        setCategoryName(in.readString());
        setCategoryIcon(in.readString());
    }

    /**
     * Android's parcel machinery uses this to rebuild instances; newArray returns an array of the
     * requested size filled with nulls.
     */
    public static final Parcelable.Creator<CarLocation> CREATOR = new Creator<CarLocation>() {
        public CarLocation createFromParcel(Parcel source) {
            return new CarLocation(source);
        }
        public CarLocation[] newArray(int size) {
            return new CarLocation[size];
        }
    };

}
