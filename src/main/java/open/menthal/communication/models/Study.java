/*
 * Gson model of a study, nested in both onboarding models. Plain fields map straight from their
 * JSON keys, while Researcher and AgreementsConfig parse as nested objects. With no accessors, the
 * only way to read the data is toString, which includes their own toString output.
 */
package open.menthal.communication.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Study {
    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("researcher")
    @Expose
    private Researcher researcher;

    /**
     * start and end stay as raw strings, with no date parsing.
     */
    @SerializedName("start")
    @Expose
    private String start;

    @SerializedName("end")
    @Expose
    private String end;

    @SerializedName("data_collection_duration")
    @Expose
    private Integer data_collection_duration;

    @SerializedName("third_party_email_address")
    @Expose
    private String third_party_email_address;

    @SerializedName("agreements_config")
    @Expose
    private AgreementsConfig agreements_config;

    /**
     * A missing sensors key leaves this list null rather than empty.
     */
    @SerializedName("sensors")
    @Expose
    private List<Integer> sensors;

    /**
     * Because the element type is Object, Gson turns JSON objects into maps and numbers into
     * Double, so 5 becomes 5.0.
     */
    @SerializedName("sensors_config")
    @Expose
    private List<Object> sensors_config;

    @Override
    public String toString() {
        return "Study{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", researcher=" + researcher +
                ", start='" + start + '\'' +
                ", end='" + end + '\'' +
                ", data_collection_duration=" + data_collection_duration +
                ", third_party_email_address='" + third_party_email_address + '\'' +
                ", agreements_config=" + agreements_config +
                ", sensors=" + sensors +
                ", sensors_config=" + sensors_config +
                '}';
    }
}
