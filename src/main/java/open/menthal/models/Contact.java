/*
 * Parcelable per-contact tally of call duration and count, SMS length and count, WhatsApp length
 * and count, plus a direction, a granularity and a float score. The no-argument constructor leaves
 * the declared defaults in place: contact_id "unknown", all counters 0, direction -1, score 0. The
 * fields are package-private with no accessors, so only same-package code reads them directly. The
 * reader and writer keep the same field order.
 */
package open.menthal.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact implements Parcelable {

    long id;

    /**
     * Defaults to "unknown" rather than null, so toString and the parcel never carry a null id
     * from the empty constructor.
     */
    String contact_id = "unknown";
    int call_dur = 0;
    int call_count = 0;
    int sms_length = 0;
    int sms_count = 0;
    int whatsapp_length = 0;
    int whatsapp_count = 0;
    /**
     * -1 is the value direction keeps when the no-argument constructor is used.
     */
    int direction = -1;
    float score = 0;
    int granularity;

    public Contact() {}

    /**
     * granularity comes before score in the arguments, matching the parcel order; id is not a
     * parameter and stays 0.
     */
    public Contact(String contact_id, int call_dur, int call_count, int sms_length, int sms_count, int whatsapp_length, int whatsapp_count, int direction, int granularity, float score) {
        this.contact_id = contact_id;
        this.call_dur = call_dur;
        this.call_count = call_count;
        this.sms_length = sms_length;
        this.sms_count = sms_count;
        this.whatsapp_length = whatsapp_length;
        this.whatsapp_count = whatsapp_count;
        this.direction = direction;
        this.granularity = granularity;
        this.score = score;
    }

    /**
     * Reads id, contact_id, six counters, direction, granularity, then the float score; this must
     * mirror writeToParcel one-for-one.
     */
    private Contact(Parcel in) {
        id = in.readLong();
        contact_id = in.readString();
        call_dur = in.readInt();
        call_count = in.readInt();
        sms_length = in.readInt();
        sms_count = in.readInt();
        whatsapp_length = in.readInt();
        whatsapp_count = in.readInt();
        direction = in.readInt();
        granularity = in.readInt();
        score = in.readFloat();
    }

    /**
     * Writes score last as a float; any new field must be added at the same position here and in
     * the reading constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(contact_id);
        parcel.writeInt(call_dur);
        parcel.writeInt(call_count);
        parcel.writeInt(sms_length);
        parcel.writeInt(sms_count);
        parcel.writeInt(whatsapp_length);
        parcel.writeInt(whatsapp_count);
        parcel.writeInt(direction);
        parcel.writeInt(granularity);
        parcel.writeFloat(score);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Includes every field, id included, which suits debugging.
     */
    @Override
    public String toString() {
        return "Contact{" +
                "id=" + id +
                ", contact_id='" + contact_id + '\'' +
                ", call_dur=" + call_dur +
                ", call_count=" + call_count +
                ", sms_length=" + sms_length +
                ", sms_count=" + sms_count +
                ", whatsapp_length=" + whatsapp_length +
                ", whatsapp_count=" + whatsapp_count +
                ", direction=" + direction +
                ", granularity=" + granularity +
                ", score=" + score +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
