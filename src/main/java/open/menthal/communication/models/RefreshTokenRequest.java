/*
 * Request body for the token refresh call, which Gson writes under the refresh key.
 */
package open.menthal.communication.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RefreshTokenRequest {
    @Expose
    @SerializedName("refresh")
    private String refresh;

    public RefreshTokenRequest(String refreshToken) {
        refresh = refreshToken;
    }
}
