/*
 * Gson model for the agreement texts and display flags nested in a Study. It has no getters or
 * setters, so its fields are reached only by Gson and by toString.
 */
package open.menthal.communication.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AgreementsConfig{
    /**
     * SerializedName ties each field to its JSON key, while Expose only takes effect on a Gson
     * built to exclude fields that lack it.
     */
    @SerializedName("agreements_language")
    @Expose
    private String agreements_language;
    @SerializedName("data_privacy_agreement")
    @Expose
    private String data_privacy_agreement;
    @SerializedName("terms_of_use_agreement")
    @Expose
    private String terms_of_use_agreement;
    @SerializedName("study_agreement")
    @Expose
    private String study_agreement;
    @SerializedName("study_info")
    @Expose
    private String study_info;
    /**
     * The Boolean wrappers stay null when their key is absent, and toString then prints null.
     */
    @SerializedName("show_future_tracking")
    @Expose
    private Boolean show_future_tracking;
    @SerializedName("show_contacting")
    @Expose
    private Boolean show_contacting;

    @Override
    public String toString() {
        return "AgreementsConfig{" +
                "agreements_language='" + agreements_language + '\'' +
                ", data_privacy_agreement='" + data_privacy_agreement + '\'' +
                ", terms_of_use_agreement='" + terms_of_use_agreement + '\'' +
                ", study_agreement='" + study_agreement + '\'' +
                ", study_info='" + study_info + '\'' +
                ", show_future_tracking=" + show_future_tracking +
                ", show_contacting=" + show_contacting +
                '}';
    }
}
