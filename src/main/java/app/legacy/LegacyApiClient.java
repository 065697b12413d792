package app.legacy;

import app.remote.NewApiClient;

/**
 * The old API on the shared Retrofit client, so it follows the same server setting.
 */
public final class LegacyApiClient {

    public static LegacyApi getApi() {
        return NewApiClient.getRetrofit().create(LegacyApi.class);
    }
}
