/*
 * Builds the one Retrofit ApiService the app uses, on an OkHttp client with logging, 60-second
 * connect, read and write timeouts and a base URL taken from stored settings.
 */
package com.alvara.jiahemachine.api;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.common.SharePreUtil;
import com.alvara.jiahemachine.core.http.BaseApi;
import com.alvara.jiahemachine.core.http.LoggerInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class Api extends BaseApi {

    public static ApiService getInstance() {
        return ApiHolder.apiService;
    }

    @Override
    protected OkHttpClient setClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(new LoggerInterceptor())
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * The JVM runs these static initializers once, on the first getInstance call, so the stored
     * host and port are read only then; later changes take effect only in a new process.
     */
    private static class ApiHolder {
        private static Api api = new Api();
        private static final ApiService apiService = api.initRetrofit(getBaseUrl()).create(ApiService.class);

        private static String getBaseUrl() {
            String mIp = SharePreUtil.getString(App.getInstance().getBaseContext(), "sp_ip", ApiService.IP);
            String mPort = SharePreUtil.getString(App.getInstance().getBaseContext(), "sp_port", ApiService.PORT);
            // Port 80 or no port: leave it out of the URL
            return (mPort.equals("80") || mPort.isEmpty()) ? "http://" + mIp + "/" : "http://" + mIp + ":" + mPort + "/";
        }
    }

}
