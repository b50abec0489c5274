/*
 * Builds a Retrofit instance for a given base URL, taking the HTTP client from the subclass and
 * adding Gson conversion and RxJava 2 call adaptation.
 */
package com.alvara.jiahemachine.core.http;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the Retrofit API holders. A subclass supplies the OkHttp client; the service then
 * parses JSON with Gson and returns RxJava 2 types.
 */
public abstract class BaseApi {

    /**
     * The client every request of this API goes through (timeouts, interceptors).
     */
    protected abstract OkHttpClient setClient();

    /**
     * @param baseUrl must end with '/', as Retrofit requires
     */
    public Retrofit initRetrofit(String baseUrl) {
        // setClient() is called again on every initRetrofit call, so each Retrofit built uses
        // whatever client the subclass returns at that moment.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(setClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
