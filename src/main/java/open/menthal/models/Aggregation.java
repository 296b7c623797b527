/*
 * Parcelable record holding an int id and three strings (JSON text, type and timestamp), so it can
 * cross Android component boundaries inside a Bundle or Intent.
 */
package open.menthal.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Aggregation implements Parcelable {
    int _id;
    String _json;
    String _type;
    String _timestamp;

    public Aggregation(){}

    /**
     * Must read an int and then three strings in the same order writeToParcel writes them; Parcel
     * stores no field names, so a mismatch shifts values into the wrong fields.
     */
    private Aggregation(Parcel in){
        _id = in.readInt();
        _json = in.readString();
        _type = in.readString();
        _timestamp = in.readString();
    }

    public static final Creator<Aggregation> CREATOR = new Creator<Aggregation>() {
        @Override
        public Aggregation createFromParcel(Parcel in) {
            return new Aggregation(in);
        }

        @Override
        public Aggregation[] newArray(int size) {
            return new Aggregation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_json);
        dest.writeString(_type);
        dest.writeString(_timestamp);
    }


}
