package app.remote;

import app.config.SpUtils;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients. The server's address is the setting "apiBaseUrl" in the default
 * SpUtils preferences; a changed setting gives a new client.
 */
public final class NewApiClient {

    public static final String BASE_URL_KEY = "apiBaseUrl";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    private static String builtFor;
    private static Retrofit retrofit;
    private static NewApi api;

    public static synchronized Retrofit getRetrofit() {
        String baseUrl = SpUtils.getDefault().getString(BASE_URL_KEY, DEFAULT_BASE_URL);
        if (retrofit == null || !baseUrl.equals(builtFor)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(new OkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            builtFor = baseUrl;
            api = null;
        }
        return retrofit;
    }

    public static synchronized NewApi getApi() {
        Retrofit current = getRetrofit();
        if (api == null) {
            api = current.create(NewApi.class);
        }
        return api;
    }
}
