/*
 * Parcelable event record with an id, source, int event type, time, and two strings named value
 * and descr. It implements Comparable on time alone, so Collections.sort orders events by time,
 * earliest first. The five-argument constructor leaves id at 0. The parcel reader and writer share
 * the order id, source, event_type, time, value, descr.
 */
package open.menthal.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CachedEvent implements Parcelable, Comparable<CachedEvent>{

    long id;
    int source;
    int event_type;
    long time;
    String value;
    String descr;


    public CachedEvent() {
    }

    public CachedEvent(long id, int source, int event_type, long time, String value, String descr) {
        this.id = id;
        this.source = source;
        this.event_type = event_type;
        this.time = time;
        this.value = value;
        this.descr = descr;
    }

    /**
     * id stays 0 here, while the six-argument form sets it.
     */
    public CachedEvent(int source, int event_type, long time, String value, String descr) {
        this.source = source;
        this.event_type = event_type;
        this.time = time;
        this.value = value;
        this.descr = descr;
    }

    /**
     * Reads in the same order writeToParcel writes, since Parcel is positional and carries no
     * field names.
     */
    private CachedEvent(Parcel in){
        id = in.readLong();
        source = in.readInt();
        event_type = in.readInt();
        time = in.readLong();
        value = in.readString();
        descr = in.readString();
    }

    public static final Creator<CachedEvent> CREATOR = new Creator<CachedEvent>() {
        @Override
        public CachedEvent createFromParcel(Parcel in) {
            return new CachedEvent(in);
        }

        @Override
        public CachedEvent[] newArray(int size) {
            return new CachedEvent[size];
        }
    };

    public long getId() {
        return id;
    }

    public int getEvent_type() {
        return event_type;
    }

    public long getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }

    public String getDescr() {
        return descr;
    }

    public int getSource() {
        return source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeInt(source);
        parcel.writeInt(event_type);
        parcel.writeLong(time);
        parcel.writeString(value);
        parcel.writeString(descr);
    }

    /**
     * Boxes both times into Long and compares them, which gives a negative result for times 5 and
     * 9 and 0 for equal times. Events with the same time compare equal whatever their other fields
     * hold, so a TreeSet keeps only one of them.
     */
    @Override
    public int compareTo(CachedEvent o) {
        Long lhs=new Long(time);
        Long rhs=new Long(o.getTime());
        return lhs.compareTo(rhs);
    }
    @Override
    public String toString() {
        return "CachedEvent{" +
                "id=" + id +
                ", source=" + source +
                ", event_type=" + event_type +
                ", time=" + time +
                ", value='" + value + '\'' +
                ", descr='" + descr + '\'' +
                '}';
    }
}
