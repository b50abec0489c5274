/*
 * Logs each OkHttp call: the request line, the parameters of form-encoded POST bodies, three
 * custom headers with the token masked, the response body text and the time taken. Reading the
 * response body uses up its stream. The response is therefore rebuilt around a new body, made from
 * the text already read and the original content type, before it goes back up the chain.
 */
package com.alvara.jiahemachine.core.http;

import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LoggerInterceptor implements Interceptor {

    public static String TAG = "LogInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Log.e(TAG, "\n");
        Log.e(TAG, "----------Start----------------");
        Log.e(TAG, "| " + request.toString());

        String method = request.method();
        if ("POST".equals(method)) {
            StringBuilder sb = new StringBuilder();
            // Only form-encoded POST bodies have their parameters logged; other body types print
            // no parameter line.
            if (request.body() instanceof FormBody) {
                FormBody body = (FormBody) request.body();
                for (int i = 0; i < body.size(); i++) {
                    sb.append(body.name(i) + "=" + body.value(i) + "&");
                }
                // drop the trailing '&' (nothing to drop for an empty form)
                if (sb.length() > 0) {
                    sb.delete(sb.length() - 1, sb.length());
                }
                Log.e(TAG, "| " + "RequestParams:{" + sb.toString() + "}");
            }
        }
        String hTime = request.headers().get("Zelda-Time");
        String hUuid = request.headers().get("Zelda-Uuid");
        String hToken = request.headers().get("Zelda-Token");
        Log.e(TAG, "| " + "Header hTime:" + hTime);
        Log.e(TAG, "| " + "Header hUuid:" + hUuid);
        Log.e(TAG, "| " + "Header hToken:" + (hToken == null ? null : "***"));

        long startMs = System.currentTimeMillis();
        // The timing covers everything later in the chain, including the network round trip.
        Response response = chain.proceed(chain.request());
        long tookMs = System.currentTimeMillis() - startMs;

        MediaType mediaType = response.body().contentType();
        // string() reads the whole body into memory and consumes it, which is why a fresh body is
        // built below.
        String content = response.body().string();
        Log.e(TAG, "| " + "Response:" + content);
        Log.e(TAG, "----------End:" + tookMs + "毫秒----------");
        return response.newBuilder()
                .body(ResponseBody.create(mediaType, content))
                .build();
    }
}
