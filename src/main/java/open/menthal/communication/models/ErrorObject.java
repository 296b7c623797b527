/*
 * Gson model holding the strings under the event_type key, and the getter returns that same array.
 */
package open.menthal.communication.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorObject {
    @SerializedName("event_type")
    @Expose
    private String[] event_type;

    public String[] getEvent_type() {
        return event_type;
    }
}
