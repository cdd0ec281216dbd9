/*
 * The five public send methods differ only in HTTP method, loader and token, and all pass to send.
 * send builds an OkHttp request, shows a modal loader when given a message and enqueues the call.
 * answer then moves back to the main thread, closes the loader and calls the listener. The client
 * is static, so every controller shares one client; each controller keeps the context and listener
 * it was built with for each request it sends.
 */
package com.pririvia.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pririvia.constants.LinksAndKeys;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the app's requests to its server off the main thread: GET with the params as the query
 * string, POST as a form body, a non-empty token in the LinksAndKeys.HEADER_KEY header. Every
 * answer reaches the listener's getResponse on the main thread as (HTTP status, body, "GET" or
 * "POST", request code); a request that gets no answer reports status 0 and the error's message.
 * The non-silent calls show their loader message while the request runs.
 */
public class WebServiceController {
    /**
     * One OkHttpClient shared by all controllers, so connections and threads are reused across
     * requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private Context context;
    private WebServiceInterface listener;

    public WebServiceController(Context context, WebServiceInterface listener) {
        this.context = context;
        this.listener = listener;
    }

    public void sendGETRequest(String token, String loaderMessage, String url, HashMap<String, String> params, int requestCode) {
        send(token, loaderMessage, url, params, "GET", requestCode);
    }

    public void sendPOSTRequest(String token, String loaderMessage, String url, HashMap<String, String> params, int requestCode) {
        send(token, loaderMessage, url, params, "POST", requestCode);
    }

    public void sendSilentGETRequest(String token, String url, HashMap<String, String> params, int requestCode) {
        send(token, null, url, params, "GET", requestCode);
    }

    public void sendSilentPOSTRequest(String token, String url, HashMap<String, String> params, int requestCode) {
        send(token, null, url, params, "POST", requestCode);
    }

    /**
     * The splash call sends no token and shows no loader.
     */
    public void sendSplashRequest(String url, HashMap<String, String> params, int requestCode) {
        send("", null, url, params, "GET", requestCode);
    }

    private void send(String token, String loaderMessage, String url, HashMap<String, String> params,
                      final String requestType, final int requestCode) {
        Request.Builder builder = new Request.Builder();
        if (requestType.equals("GET")) {
            // HttpUrl.get throws IllegalArgumentException for a malformed URL, on the calling
            // thread, before any loader is shown. addQueryParameter percent-encodes each key and
            // value.
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
            builder.url(urlBuilder.build());
        } else {
            FormBody.Builder formBody = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A null value goes out as an empty field, so a missing value never reaches
                // FormBody.add.
                formBody.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
            builder.url(url).post(formBody.build());
        }
        // A null or empty token adds no header; LoginActivity passes "" for this reason.
        if (token != null && !token.equals("")) {
            builder.header(LinksAndKeys.HEADER_KEY, token);
        }
        // ProgressDialog.show runs on the calling thread, so a non-silent send must start on the
        // main thread. The dialog is indeterminate and cannot be cancelled, so it stays up until
        // answer closes it.
        final ProgressDialog loader = loaderMessage == null ? null
                : ProgressDialog.show(context, null, loaderMessage, true, false);

        // enqueue returns at once; OkHttp runs the call and both callbacks on its own threads, not
        // the main thread.
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Status 0 marks a request that got no HTTP response at all; the exception's
                // message, which can be null, is passed as the body.
                answer(loader, 0, e.getMessage(), requestType, requestCode);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Every HTTP status, 4xx and 5xx included, arrives here rather than in onFailure.
                // string() reads the whole body and closes it.
                answer(loader, response.code(), response.body().string(), requestType, requestCode);
            }
        });
    }

    private void answer(final ProgressDialog loader, final int responseCode, final String responseString,
                        final String requestType, final int requestCode) {
        // The dialog and the listener touch views, so both run on the main thread through its
        // Looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Dismissed only while it is still showing; silent calls have no loader.
                if (loader != null && loader.isShowing()) {
                    loader.dismiss();
                }
                listener.getResponse(responseCode, responseString, requestType, requestCode);
            }
        });
    }
}
