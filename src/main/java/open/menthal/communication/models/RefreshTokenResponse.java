/*
 * Gson model of the token refresh reply, holding refresh and access strings. Only access has a
 * getter, and either field is null when its key is missing.
 */
package open.menthal.communication.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RefreshTokenResponse {
    @SerializedName("refresh")
    @Expose
    private String refresh;
    @SerializedName("access")
    @Expose
    private String access;

    public String getAccess() {
        return access;
    }

    @Override
    public String toString() {
        return "RefreshTokenResponse{" +
                "access='" + access + '\'' +
                ", refresh='" + refresh + '\'' +
                '}';
    }
}
