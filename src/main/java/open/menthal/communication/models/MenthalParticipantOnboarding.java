/*
 * Gson model of the reply to getMenthalParticipantOnboarding: a Study plus fields about the
 * participant. Only code has a getter, and the other fields are read only through toString, which
 * includes Study.toString.
 */
package open.menthal.communication.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MenthalParticipantOnboarding {
    @SerializedName("study")
    @Expose
    private Study study;

    @SerializedName("in_study_id")
    @Expose
    private Integer in_study_id;

    @SerializedName("code")
    @Expose
    private String code;

    /**
     * The timestamps stay as raw strings, and no date parsing happens here.
     */
    @SerializedName("created")
    @Expose
    private String created;

    @SerializedName("joined")
    @Expose
    private String joined;

    @SerializedName("finished")
    @Expose
    private String finished;

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "MenthalParticipantOnboarding{" +
                "study=" + study +
                ", in_study_id=" + in_study_id +
                ", code='" + code + '\'' +
                ", created='" + created + '\'' +
                ", joined='" + joined + '\'' +
                ", finished='" + finished + '\'' +
                '}';
    }
}
