/*
 * Holds one shared MurmurasRestApi that Retrofit builds on the base URL from the server_address
 * resource, using the HTTP client from MurmurasSSLClient. The static block builds it when the
 * class loads. get() returns it at once if it is set, and otherwise rebuilds it under a lock.
 */
package open.menthal.communication;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.communication.security.MurmurasSSLClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MurmurasRestClient {
    private static MurmurasRestApi murmurasRestApi;
    private static final String HOST = MenthalApplication.getContext().getString(R.string.server_address);
    private static final Object sLockObject = new Object();

    static {
        setupRestClient();
    }

    private static void setupRestClient()
    {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HOST)
                .client(MurmurasSSLClient.getInstance(MenthalApplication.getContext()).getMurmurasOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        murmurasRestApi = retrofit.create(MurmurasRestApi.class);
    }
    public static MurmurasRestApi get()
    {
        if (murmurasRestApi != null)
            return murmurasRestApi;

        synchronized (sLockObject) {
            if (murmurasRestApi == null) {
                setupRestClient();
            }
        }
        return murmurasRestApi;
    }
}
