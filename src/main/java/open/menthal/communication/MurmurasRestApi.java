/*
 * Retrofit interface declaring the four server calls the app makes, which MurmurasRestClient turns
 * into a working implementation. Each method returns a Call that sends nothing until it is
 * executed or enqueued. Every path here is relative to the base URL set in MurmurasRestClient.
 */
package open.menthal.communication;

import java.util.List;

import open.menthal.communication.models.EventServerRequest;
import open.menthal.communication.models.MenthalParticipantOnboarding;
import open.menthal.communication.models.ParticipantOnboarding;
import open.menthal.communication.models.RefreshTokenRequest;
import open.menthal.communication.models.RefreshTokenResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface MurmurasRestApi {
    /**
     * The body is a JSON array of events, and the reply is read back as a list of the same event
     * type.
     */
    @POST("api/v3/events/")
    Call<List<EventServerRequest.EventObject>> sendEvent(
            @Header("Authorization") String authorization,
            @Body EventServerRequest.EventObject[] request
    );

    @PUT("onboarding/{code}/accept/")
    Call<ParticipantOnboarding> putParticipantOnboarding(
            @Path("code") String code,
            @Body ParticipantOnboarding participantOnboarding
    );

    @POST("api/v3/menthal_participants/")
    Call<MenthalParticipantOnboarding> getMenthalParticipantOnboarding();

    @POST("api/v3/token/refresh/")
    Call<RefreshTokenResponse> refreshJWTToken(@Body RefreshTokenRequest refreshTokenRequest);

}
