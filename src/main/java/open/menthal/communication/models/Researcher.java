/*
 * Gson model for the researcher object nested in Study, made of five strings mapped by their JSON
 * keys. It has no accessors, so its fields are read only through toString, which Study.toString
 * includes, and any absent key stays null and prints as null.
 */
package open.menthal.communication.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Researcher {
    @SerializedName("first_name")
    @Expose
    private String first_name;
    @SerializedName("last_name")
    @Expose
    private String last_name;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("affiliation")
    @Expose
    private String affiliation;
    @SerializedName("email_address")
    @Expose
    private String email_address;

    @Override
    public String toString() {
        return "Researcher{" +
                "first_name='" + first_name + '\'' +
                ", last_name='" + last_name + '\'' +
                ", title='" + title + '\'' +
                ", affiliation='" + affiliation + '\'' +
                ", email_address='" + email_address + '\'' +
                '}';
    }
}
