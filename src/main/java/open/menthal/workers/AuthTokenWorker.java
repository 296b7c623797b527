/*
 * Refreshes the server access token in the background through WorkManager. The worker reads the
 * stored refresh token and posts it to the REST client's refresh endpoint with a blocking call. On
 * success it stores the returned access token under "server_auth_access_token". triggerWork is the
 * entry point: it enqueues a single network-constrained run under a fixed unique name.
 */
package open.menthal.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import open.menthal.MenthalApplication;
import open.menthal.communication.MurmurasRestClient;
import open.menthal.communication.models.RefreshTokenRequest;
import open.menthal.communication.models.RefreshTokenResponse;
import open.menthal.utils.MurmurasPrefManager;

import retrofit2.Response;

import timber.log.Timber;

public class AuthTokenWorker extends Worker {
    /**
     * The tag and unique name are shared by every request built in triggerWork, so all refresh
     * requests belong to one unique work chain.
     */
    private static String TAG_ONCE = "menthal_once_auth_token_worker";
    private static String uniqueWorkOnceName = "menthalOnceAuthTokenWorker";

    public AuthTokenWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Timber.d("Doing work here");
        try {
            // "unknown" is the fallback when no refresh token is stored. Because the check ignores
            // case, a stored value of "UNKNOWN" is also treated as missing.
            String userRefreshToken = MurmurasPrefManager.getInstance().getStringDynamicKey("server_auth_refresh_token").getOr("unknown");
            if(userRefreshToken.equalsIgnoreCase("unknown")){
                Timber.w("no refresh token");
                return Result.failure();
            }
            RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(userRefreshToken);
            // execute() runs the HTTP call synchronously on the worker's background thread, so
            // doWork returns only after the response arrives.
            Response<RefreshTokenResponse> refreshTokenResponse = MurmurasRestClient.get().refreshJWTToken(refreshTokenRequest).execute();
            if(refreshTokenResponse.isSuccessful()) {
                if(refreshTokenResponse.body() != null) {
                    RefreshTokenResponse refreshTokenResponseBody = refreshTokenResponse.body();
                    Timber.d("response body: %s",  refreshTokenResponse.body().toString());
                    Timber.d("response: %s", refreshTokenResponse.toString());
                    Timber.d("responseTokenObject: %s", refreshTokenResponseBody.toString());
                    String refreshedJWToken = refreshTokenResponseBody.getAccess();
                    // Only the access token from the body is saved. commit() writes synchronously,
                    // so the new token is stored before success is reported.
                    MurmurasPrefManager.getInstance().getStringDynamicKey("server_auth_access_token").put(refreshedJWToken).commit();
                    return Result.success();
                }else {
                    Timber.w(refreshTokenResponse.message());
                    return Result.failure();
                }
            } else {
                if(refreshTokenResponse.errorBody() != null) {
                    Timber.w(refreshTokenResponse.errorBody().string());
                    return Result.failure();
                }else {
                    Timber.w(refreshTokenResponse.message());
                    return Result.failure();
                }
            }
        }catch (Exception e){
            Timber.d("Error: %s", e.getLocalizedMessage());
            Timber.e(e);
            return Result.failure();
        }
    }

    public static void triggerWork() {
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest myWorkRequest
                = new OneTimeWorkRequest.Builder(AuthTokenWorker.class)
                .setConstraints(myConstraints)
                .addTag(TAG_ONCE)
                .build();
        // REPLACE cancels any pending or running refresh under the same name, so only the most
        // recently triggered request completes.
        WorkManager
                .getInstance(MenthalApplication.getContext())
                .enqueueUniqueWork(uniqueWorkOnceName, ExistingWorkPolicy.REPLACE, myWorkRequest);
    }
}
