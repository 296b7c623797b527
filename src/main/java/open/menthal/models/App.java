/*
 * Parcelable description of an app: class name, display name, type, an int filter flag, an int use
 * limit and a long id. The two field constructors differ only in whether the id is supplied.
 * writeToParcel and the private parcel constructor pair up to restore an instance across
 * components, and they depend on both keeping the same field order.
 */
package open.menthal.models;

import android.os.Parcel;
import android.os.Parcelable;

public class App implements Parcelable {

    String class_name;
    String app_name;
    String type;
    int filtered;
    int use_limit;
    long id;


    public App() {}

    /**
     * Sets every field, including the id.
     */
    public App(long id, String class_name, String app_name, String type, int filtered, int use_limit) {
        this.id = id;
        this.class_name = class_name;
        this.app_name = app_name;
        this.type = type;
        this.filtered = filtered;
        this.use_limit = use_limit;
    }

    /**
     * Leaves id at its default 0, so a parcelled or printed copy shows id=0 until another
     * constructor or the parcel supplies one.
     */
    public App(String class_name, String app_name, String type, int filtered, int use_limit) {
        this.class_name = class_name;
        this.app_name = app_name;
        this.type = type;
        this.filtered = filtered;
        this.use_limit = use_limit;
    }

    /**
     * Reads a long, three strings, then two ints, exactly mirroring writeToParcel; changing one
     * order without the other silently corrupts the restored App.
     */
    private App(Parcel in){
        id = in.readLong();
        class_name = in.readString();
        app_name = in.readString();
        type = in.readString();
        filtered = in.readInt();
        use_limit = in.readInt();
    }

    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };

    public String getClass_name() {
        return class_name;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getType() { return type; }

    public int getFiltered() { return filtered; }

    public int getUse_limit() {
        return use_limit;
    }

    /**
     * use_limit is the only field with a setter; every other field is fixed after construction.
     */
    public void setUse_limit(int use_limit) {
        this.use_limit = use_limit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(class_name);
        dest.writeString(app_name);
        dest.writeString(type);
        dest.writeInt(filtered);
        dest.writeInt(use_limit);
    }

    /**
     * Lists every field, id included, which makes it usable for logging and debugging.
     */
    @Override
    public String toString() {
        return "App{" +
                "id=" + id +
                ", class_name='" + class_name + '\'' +
                ", app_name='" + app_name + '\'' +
                ", type='" + type + '\'' +
                ", filtered=" + filtered +
                ", use_limit=" + use_limit +
                '}';
    }
}
