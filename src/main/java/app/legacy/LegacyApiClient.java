package app.legacy;

import app.remote.NewApiClient;
import retrofit2.Retrofit;

/**
 * The old API on the shared Retrofit client, so it follows the same server setting.
 */
public final class LegacyApiClient {

    private static Retrofit builtOn;
    private static LegacyApi api;

    public static synchronized LegacyApi getApi() {
        Retrofit retrofit = NewApiClient.getRetrofit();
        if (api == null || retrofit != builtOn) {
            api = retrofit.create(LegacyApi.class);
            builtOn = retrofit;
        }
        return api;
    }
}
