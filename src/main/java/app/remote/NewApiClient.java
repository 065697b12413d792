package app.remote;

import app.config.SpUtils;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients. The server's address is the setting "apiBaseUrl" in the default
 * SpUtils preferences; a changed setting gives a new client. Stored files' addresses follow the
 * setting "fileBaseUrl".
 */
public final class NewApiClient {

    public static final String BASE_URL_KEY = "apiBaseUrl";
    public static final String FILE_URL_KEY = "fileBaseUrl";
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

    /** Where stored files are served: the setting "fileBaseUrl" where one is set, else the given host. */
    public static String fileHost(String host) {
        return SpUtils.getDefault().getString(FILE_URL_KEY, host);
    }

    public static synchronized NewApi getApi() {
        Retrofit current = getRetrofit();
        if (api == null) {
            api = current.create(NewApi.class);
        }
        return api;
    }
}
