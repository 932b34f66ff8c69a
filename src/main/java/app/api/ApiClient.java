package app.api;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import o4.A_2;
import o4.B_2;
import o4.D_2;
import o4.v_2;
import o4.w_2;
import o4.z_2;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private Retrofit retrofit;
    private ApiService apiService;

    private ApiClient() {
        retrofit = new Retrofit.Builder()
                .client(buildClient())
                .baseUrl(ServerConfig.getCurrentServer().getApiUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        apiService = retrofit.create(ApiService.class);
    }

    public static synchronized ApiClient getInstance() {
        ApiClient apiClient = new ApiClient();
        return apiClient;
    }

    private z_2 buildClient() {
        z_2.a_2 builder = new z_2.a_2();
        builder.c(30, TimeUnit.SECONDS);
        builder.K(30, TimeUnit.SECONDS);
        builder.I(30, TimeUnit.SECONDS);
        builder.J(false);
        builder.H(Collections.singletonList(A_2.HTTP_1_1));
        builder.a(new BaseUrlInterceptor());

        return builder.b();
    }

    public ApiService getApiService() {
        return apiService;
    }

    public class BaseUrlInterceptor implements w_2 {
        @Override
        public D_2 a(w_2.a_2 chain) {//重定向
            v_2 newBaseUrl = null;
            B_2 request = chain.request();
            v_2 uri = request.k();

            B_2.a_2 builder = request.i();
            List<String> headerValues = request.e("baseUrl");
            if (headerValues != null && headerValues.size() > 0) {
                builder.g("baseUrl");
                String headerValue = headerValues.get(0);
                switch (headerValue) {
                    case "formal":
                        newBaseUrl = v_2.m(ServerConfig.getCurrentServer().getApiUrl());
                        break;
                    case "area":
                        newBaseUrl = v_2.m(ServerConfig.host("http://area.server.example:9090/"));
                        break;
                    case "live":
                        newBaseUrl = v_2.m(ServerConfig.host("http://cloud.server.example:8087/"));
                        break;
                    case "GOOGLE_URL":
                        newBaseUrl = v_2.m("https://oauth2.googleapis.com/");
                        break;
                }
                v_2.a_2 httpUrl = uri.k();
                v_2 newHttpBaseUrl = httpUrl
                        .q(newBaseUrl.s())
                        .g(newBaseUrl.i())
                        .m(newBaseUrl.o())
                        .c();
                return chain.a(builder.j(newHttpBaseUrl).b());
            } else {

                return chain.a(request);
            }
        }
    }
}
