/*
 * Gson model sent as the body of putParticipantOnboarding and also parsed from its reply. The
 * constructor fills every field, code and token can be read through getters, and toString prints
 * every field, including the nested Study and Token.
 */
package open.menthal.communication.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ParticipantOnboarding {

    @SerializedName("study")
    @Expose
    private Study study;

    @SerializedName("in_study_id")
    @Expose
    private Integer in_study_id;

    @SerializedName("code")
    @Expose
    private String code;

    @SerializedName("created")
    @Expose
    private String created;

    @SerializedName("joined")
    @Expose
    private String joined;

    @SerializedName("finished")
    @Expose
    private String finished;

    @SerializedName("email")
    @Expose
    private String email;

    /**
     * getToken returns whatever token the server reply held, or null if that key was absent.
     */
    @SerializedName("token")
    @Expose
    private Token token;

    /**
     * A default Gson leaves null fields out of the JSON it writes, so passing null here drops that
     * key from the request body.
     */
    public ParticipantOnboarding(Study study, Integer in_study_id,
                                 String code, String created,
                                 String joined, String finished,
                                 String email, Token token) {
        this.study = study;
        this.in_study_id = in_study_id;
        this.code = code;
        this.created = created;
        this.joined = joined;
        this.finished = finished;
        this.email = email;
        this.token = token;
    }

    public String getCode() {
        return code;
    }

    public Token getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "ParticipantOnboarding{" +
                "study=" + study +
                ", in_study_id=" + in_study_id +
                ", code='" + code + '\'' +
                ", created='" + created + '\'' +
                ", joined='" + joined + '\'' +
                ", finished='" + finished + '\'' +
                ", email='" + email + '\'' +
                ", token=" + token +
                '}';
    }
}
