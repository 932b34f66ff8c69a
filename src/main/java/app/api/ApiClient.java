/*
 * Builds a Retrofit ApiService on an OkHttp client with 30-second timeouts, no connection retry
 * and HTTP/1.1 only, and lets single requests switch server through a "baseUrl" header. The
 * constructor takes the current server's API URL as the Retrofit base. BaseUrlInterceptor then
 * rewrites scheme, host and port for each request that carries the header. Callers go through
 * getInstance and then getApiService.
 */
package app.api;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private Retrofit retrofit;
    private ApiService apiService;

    private ApiClient() {
        // The base URL is read once, here; later server changes reach only clients built
        // afterwards, or requests with the "formal" header, which re-reads it on each request.
        retrofit = new Retrofit.Builder()
                .client(buildClient())
                .baseUrl(ServerConfig.getCurrentServer().getApiUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Retrofit generates the ApiService implementation from the interface, using the client,
        // call adapter and converter configured above.
        apiService = retrofit.create(ApiService.class);
    }

    /**
     * Builds a new ApiClient, and so a new OkHttpClient and ApiService, on every call; the lock
     * only serialises construction.
     */
    public static synchronized ApiClient getInstance() {
        ApiClient apiClient = new ApiClient();
        return apiClient;
    }

    private OkHttpClient buildClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        // With retry off, a failed connection is reported to the caller instead of being attempted
        // again.
        builder.retryOnConnectionFailure(false);
        // Limiting protocols to HTTP/1.1 keeps OkHttp from negotiating HTTP/2.
        builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        builder.addInterceptor(new BaseUrlInterceptor());

        return builder.build();
    }

    public ApiService getApiService() {
        return apiService;
    }

    public class BaseUrlInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {//重定向
            HttpUrl newBaseUrl = null;
            Request request = chain.request();
            HttpUrl uri = request.url();

            Request.Builder builder = request.newBuilder();
            // Only the first "baseUrl" value counts, and the header is removed before sending, so
            // the server never receives it.
            List<String> headerValues = request.headers("baseUrl");
            if (headerValues != null && headerValues.size() > 0) {
                builder.removeHeader("baseUrl");
                String headerValue = headerValues.get(0);
                // "area" and "live" pass fixed addresses through ServerConfig.host, and
                // "GOOGLE_URL" selects a fixed HTTPS host.
                switch (headerValue) {
                    case "formal":
                        newBaseUrl = HttpUrl.parse(ServerConfig.getCurrentServer().getApiUrl());
                        break;
                    case "area":
                        newBaseUrl = HttpUrl.parse(ServerConfig.host("http://area.server.example:9090/"));
                        break;
                    case "live":
                        newBaseUrl = HttpUrl.parse(ServerConfig.host("http://cloud.server.example:8087/"));
                        break;
                    case "GOOGLE_URL":
                        newBaseUrl = HttpUrl.parse("https://oauth2.googleapis.com/");
                        break;
                }
                // Only scheme, host and port change; the original path and query stay, and any
                // path in the chosen base is dropped. For example, /x/y?z=1 sent with "live" keeps
                // /x/y?z=1 under the new host.
                HttpUrl.Builder httpUrl = uri.newBuilder();
                HttpUrl newHttpBaseUrl = httpUrl
                        .scheme(newBaseUrl.scheme())
                        .host(newBaseUrl.host())
                        .port(newBaseUrl.port())
                        .build();
                return chain.proceed(builder.url(newHttpBaseUrl).build());
            } else {

                // Requests without the header go out unchanged, against the Retrofit base URL.
                return chain.proceed(request);
            }
        }
    }
}
