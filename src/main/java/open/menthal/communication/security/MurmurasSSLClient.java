/*
 * Builds one shared OkHttp client whose connections are restricted by certificate pinning and by
 * 60-second timeouts. getInstance creates the holder on its first call and builds the client then;
 * getMurmurasOkHttpClient hands that same client to every later caller.
 */
package open.menthal.communication.security;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

public class MurmurasSSLClient {
    private static MurmurasSSLClient mInstance;
    private OkHttpClient murmurasOkHttpClient;

    private static long CONNECTION_TIMEOUT = 60; // Seconds

    private MurmurasSSLClient(Context context) {
        murmurasOkHttpClient = createMurmurasOkHttpClient(context);
    }

    /**
     * Synchronized so that two first callers cannot build two clients; the context passed on any
     * later call is ignored.
     */
    public static synchronized MurmurasSSLClient getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MurmurasSSLClient(context);
        }
        return mInstance;
    }

    public OkHttpClient getMurmurasOkHttpClient() {
        return murmurasOkHttpClient;
    }

    private static OkHttpClient createMurmurasOkHttpClient(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A host matching the wildcard pattern is accepted when any one of the three pinned
        // SHA-256 key hashes appears in its certificate chain; with none of them the call fails.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("*.backend.example", "sha256/2vKtF6Y6UTGeuPLZ7XivSLuJJEbV5YfJJZwgeWaV3U8=")
                .add("*.backend.example", "sha256/lWb9tXq9FdPJUa2CdOUWXOTpncb09GLyXJdy/eh9fNU=")
                .add("*.backend.example", "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=")
                .build();

        builder.certificatePinner(certificatePinner);

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Timber.tag("OkHttp").d(message);
            }
        });

        // Level NONE keeps the interceptor in the chain but logs nothing; only raising the level
        // sends request and response lines to Timber under the OkHttp tag.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        builder.addInterceptor(loggingInterceptor);

        builder.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS); // connect timeout
        builder.writeTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS); // write timeout
        builder.readTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS); // read timeout

        return builder.build();
    }


}
