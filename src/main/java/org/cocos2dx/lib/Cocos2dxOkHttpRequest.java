/*
 * Sends HTTP GET and POST requests for native code over one shared OkHttp client and passes each
 * outcome back by request ID. Headers arrive as a JSON object string and become OkHttp headers.
 * The client is built lazily on the first send, limited to HTTP/1.1 with a 25-second connect
 * timeout. Callbacks run on OkHttp's threads, and `onResultCallback` moves each result onto the GL
 * thread before calling `nativeOnResponse` or `nativeOnFailure`.
 */
package org.cocos2dx.lib;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

public class Cocos2dxOkHttpRequest {
    private static String TAG = "Cocos2dxOkHttpRequest";

    private native static void nativeOnResponse(int requestID,String response);

    private native static void nativeOnFailure(int requestID, String errMsg);

    private static OkHttpClient client;
    private static Dispatcher dispatcher ;

    /**
     * Each key of the JSON object becomes a header name and its value the header value, so
     * {"Accept":"text/plain"} yields one Accept header. Null or empty input gives no headers;
     * malformed JSON is logged and any headers added before the error are kept.
     */
    private static Headers buildHeadersFromJson(String jsonHeaders){
        Headers.Builder builder = new Headers.Builder();

        if(jsonHeaders == null || jsonHeaders.isEmpty()){
            return builder.build();
        }

        try {
            JSONObject headerObject = new JSONObject(jsonHeaders);
            Iterator<String> iterator = headerObject.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                builder.add(key, headerObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return builder.build();
    }

    /**
     * Builds the client only once; later calls reuse it and its dispatcher, so all requests share
     * one dispatcher queue and connection pool.
     */
    private static void createClient(){
        if (client == null) {
            if(dispatcher == null){
                dispatcher = new Dispatcher();
            }

            client = new OkHttpClient().newBuilder().dispatcher(dispatcher)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .connectTimeout(25, TimeUnit.SECONDS)
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .build();
        }
    }

    /**
     * The `requestID` lets native code match this result to the request that started it; `content`
     * is the response body on success and an error text on failure.
     */
    public static void onResultCallback(final Boolean success, final int requestID, final String content){
        // Posting to the GL thread keeps the native callbacks off OkHttp's worker threads.
        Cocos2dxHelper.runOnGLThread(
            new Runnable() {
                @Override
                public void run() {
                    if(success){
                        Cocos2dxOkHttpRequest.nativeOnResponse(requestID, content);
                    }else{
                        Cocos2dxOkHttpRequest.nativeOnFailure(requestID,content);
                    }
                }
            }
        );
    }

    public static void sendGet(final int requestID, String url, String jsonHeaders){
        Headers headers = buildHeadersFromJson(jsonHeaders);

        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .get()
                .build();
        // The client must exist before `newCall`, so it is created here on the first request.
        createClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors such as a timeout or a refused connection report the exception
                // message, which may be null.
                Cocos2dxOkHttpRequest.onResultCallback(false, requestID, e.getMessage());
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Only 2xx responses count as success. Anything else reaches native code as
                // failure text, e.g. "Request failed with code: 404". Its unread body is closed so
                // the connection goes back to the pool.
                if (!response.isSuccessful()) {
                    Cocos2dxOkHttpRequest.onResultCallback(false, requestID, "Request failed with code: " + response.code());
                    response.close();
                } else {
                    // Reading the whole body with `string()` also closes it.
                    String res = response.body().string();
                    Cocos2dxOkHttpRequest.onResultCallback(true, requestID, res);
                }
            }
        });
    }

    public static void sendPost(final int requestID, String url, String jsonHeaders, String formatData){
        Headers headers = buildHeadersFromJson(jsonHeaders);

        // The body is always labelled as UTF-8 JSON whatever `formatData` holds, so the caller
        // must pass text already serialised as JSON.
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), formatData);
        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .post(body)
                .build();

        createClient();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                Cocos2dxOkHttpRequest.onResultCallback(false, requestID, e.getMessage());
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // Unlike the GET path, this branch leaves closing the response to the check
                    // below.
                    Cocos2dxOkHttpRequest.onResultCallback(false, requestID, "Request failed with code: " + response.code());
                } else {
                    String res = response.body().string();

                    Cocos2dxOkHttpRequest.onResultCallback(true, requestID, res);
                }

                // Runs after either branch so the connection is released; on success `string()`
                // has already consumed the body.
                if (response.body() != null) {
                    response.close();
                }
            }
        });
    }
}
