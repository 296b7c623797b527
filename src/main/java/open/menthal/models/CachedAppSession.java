/*
 * Parcelable record of a cached app session: id, source, start time, duration, app and package
 * names, an app count, a ref id and a category. The four constructors fill in different subsets of
 * fields, and any field left unset keeps 0 or null. app_dur is the only field with a setter. The
 * parcel order differs from the declaration order, but the reader and writer mirror each other.
 */
package open.menthal.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CachedAppSession implements Parcelable{

    long id;
    int source;
    long time;
    int app_dur;
    String package_name;
    String app_name;
    int app_count;
    int ref_id;
    String category;


    public CachedAppSession() { }

    /**
     * Takes app_name before package_name, the reverse of the nine-argument constructor; both are
     * Strings, so a swapped call still compiles. id and ref_id stay 0.
     */
    public CachedAppSession(int source, long time, int app_dur, String app_name, String package_name, int app_count, String category) {
        this.source = source;
        this.time = time;
        this.app_dur = app_dur;
        this.app_name = app_name;
        this.package_name = package_name;
        this.app_count = app_count;
        this.category = category;
    }

    /**
     * Here package_name comes before app_name, which is the opposite of the seven-argument
     * constructor.
     */
    public CachedAppSession(long id, int source, long time, int app_dur, String package_name, String app_name, int app_count, int ref_id, String category) {
        this.id = id;
        this.source = source;
        this.time = time;
        this.app_dur = app_dur;
        this.package_name = package_name;
        this.app_name = app_name;
        this.app_count = app_count;
        this.ref_id = ref_id;
        this.category = category;

    }

    /**
     * Sets only time and duration. source, count and ref_id stay 0, and the names and category
     * stay null, which toString prints as "null".
     */
    public CachedAppSession(long time, int app_dur) {
        this.app_dur = app_dur;
        this.time = time;
    }

    /**
     * Order is id, source, time, app_dur, app_name, package_name, app_count, category, ref_id,
     * with category before ref_id exactly as writeToParcel writes them; edit both together.
     */
    private CachedAppSession(Parcel in) {
        id = in.readLong();
        source = in.readInt();
        time = in.readLong();
        app_dur = in.readInt();
        app_name = in.readString();
        package_name = in.readString();
        app_count = in.readInt();
        category = in.readString();
        ref_id = in.readInt();
    }

    public static final Creator<CachedAppSession> CREATOR = new Creator<CachedAppSession>() {
        @Override
        public CachedAppSession createFromParcel(Parcel in) {
            return new CachedAppSession(in);
        }

        @Override
        public CachedAppSession[] newArray(int size) {
            return new CachedAppSession[size];
        }
    };


    public int getSource() {
        return source;
    }

    public int getApp_dur() {
        return app_dur;
    }

    /**
     * The only mutator in this class, so the duration can be changed after construction while the
     * other fields stay fixed.
     */
    public void setApp_dur(int app_dur) {
        this.app_dur = app_dur;
    }

    public int getApp_count() {
        return app_count;
    }

    public String getCategory() {
        return category;
    }

    public String getApp_name() {
        return app_name;
    }

    public long getTime() {
        return time;
    }

    public String getPackage_name() {
        return package_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeInt(source);
        parcel.writeLong(time);
        parcel.writeInt(app_dur);
        parcel.writeString(app_name);
        parcel.writeString(package_name);
        parcel.writeInt(app_count);
        parcel.writeString(category);
        parcel.writeInt(ref_id);
    }

    /**
     * Prints every field, id and ref_id included, unlike AppSession.toString.
     */
    @Override
    public String toString() {
        return "CachedAppSession{" +
                "id=" + id +
                ", source=" + source +
                ", time=" + time +
                ", app_dur=" + app_dur +
                ", package_name='" + package_name + '\'' +
                ", app_name='" + app_name + '\'' +
                ", app_count=" + app_count +
                ", category='" + category + '\'' +
                ", ref_id=" + ref_id +
                '}';
    }
}
