package open.menthal.communication.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventServerRequest {
    /**
     * One event of a request; Gson serializes each public field under the JSON key given beside it.
     */
    public static class EventObject{
        @SerializedName("data")
        @Expose
        public String[] data;
        @SerializedName("time")
        @Expose
        public long time;
        @SerializedName("event_type")
        @Expose
        public int type;
        /**
         * The phone-side id is sent so sent events can be matched with the server's reply.
         */
        @SerializedName("phone_based_id")
        @Expose
        public long eventId;
        /**
         * Device time when the batch is sent, as a string, kept separate from the event time.
         */
        @SerializedName("sent")
        @Expose
        public String deviceTime;

        public EventObject(String[] data, long time, int type, long eventId, String deviceTime) {
            this.data = data;
            this.time = time;
            this.type = type;
            this.eventId = eventId;
            this.deviceTime = deviceTime;
        }

    }
}
