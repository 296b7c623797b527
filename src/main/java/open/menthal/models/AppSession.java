/*
 * Parcelable record of one app usage session: a long time, an int duration, package and app names,
 * a row id and a reference id. The four-argument constructor leaves id and ref_id at 0, and the
 * six-argument one sets all of them. Parcel order is id, app_dur, time, package_name, app_name,
 * ref_id, and reading and writing must keep that order in step.
 */
package open.menthal.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AppSession implements Parcelable {

    long time;
    int app_dur;
    String package_name;
    String app_name;
    long id;
    int ref_id;

    /**
     * id and ref_id stay 0 here.
     */
    public AppSession(long time, int app_dur, String package_name, String app_name) {
        this.time = time;
        this.app_dur = app_dur;
        this.package_name = package_name;
        this.app_name = app_name;
    }
    public AppSession(long id, long time, int app_dur, String package_name, String app_name, int ref_id) {
        this.id = id;
        this.time = time;
        this.app_dur = app_dur;
        this.package_name = package_name;
        this.app_name = app_name;
        this.ref_id = ref_id;
    }

    /**
     * Public, unlike the other models' parcel constructors. It reads app_dur before time, matching
     * writeToParcel rather than the field declaration order.
     */
    public AppSession(Parcel in){
        id = in.readLong();
        app_dur = in.readInt();
        time = in.readLong();
        package_name = in.readString();
        app_name = in.readString();
        ref_id = in.readInt();
    }

    public static final Creator<AppSession> CREATOR = new Creator<AppSession>() {
        @Override
        public AppSession createFromParcel(Parcel in) {
            return new AppSession(in);
        }

        @Override
        public AppSession[] newArray(int size) {
            return new AppSession[size];
        }
    };

    public long getTime() {
        return time;
    }

    public int getApp_dur() {
        return app_dur;
    }

    public String getPackage_name() {
        return package_name;
    }

    public String getApp_name() {
        return app_name;
    }

    /**
     * Leaves out id and ref_id, so two sessions that differ only in those fields print
     * identically.
     */
    @Override
    public String toString() {
        return "AppSession{" +
                "time=" + time +
                ", app_dur=" + app_dur +
                ", package_name='" + package_name + '\'' +
                ", app_name='" + app_name + '\'' +
                '}';
    }

    /**
     * Writes the int duration before the long time; the reading constructor depends on this exact
     * sequence.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeInt(app_dur);
        parcel.writeLong(time);
        parcel.writeString(package_name);
        parcel.writeString(app_name);
        parcel.writeInt(ref_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
