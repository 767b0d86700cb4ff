/*
 * Sends form-encoded POSTs to the gateway and turns the JSON bodies into PayTypeResponse or
 * PaymentResponse. Each public call reads the base URL and encodes the form on the calling thread.
 * execute then runs a Task on the shared pool that calls fetch and parses the answer, and posts
 * the outcome to the main looper. An IOException becomes ERROR_NETWORK and any other exception,
 * such as a JSONException, becomes ERROR_ANSWER. fetch also serves as the GET that ImageLoader
 * uses.
 */
package net;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evvinia.unifypay.sdk.bean.response.PaymentResponse;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.Strings;

import data.Callback;
import data.PayTypeResponse;

/**
 * Calls the payment gateway, whose base URL is the string resource unifypay_gateway_url. Each call
 * posts the map's entries as form fields off the main thread and hands the JSON answer, or the
 * failure, to the callback on the main thread.
 */
public final class PayApi {
    /** The gateway could not be reached or answered with an HTTP error status. */
    public static final int ERROR_NETWORK = -1;
    /** The answer could not be read. */
    public static final int ERROR_ANSWER = -2;

    /**
     * Shared by every gateway call and image download; a cached pool starts threads as needed and
     * reuses idle ones, so calls run side by side with no queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void queryPayTypes(Context context, HashMap<String, String> params, Callback<PayTypeResponse> callback) {
        // The path is appended with no separator, so the resource value needs its trailing slash
        // to give .../payTypes.
        final String url = context.getString(Strings.gatewayUrl) + "payTypes";
        // Encoded before the task starts, so later changes to the caller's map don't reach the
        // request.
        final String form = form(params);
        execute(new Task<PayTypeResponse>() {
            @Override
            public PayTypeResponse run() throws Exception {
                // A body that isn't JSON or has no payTypes array throws JSONException, which the
                // callback gets as ERROR_ANSWER.
                return new PayTypeResponse(postForm(url, form));
            }
        }, callback);
    }

    public static void createOrder(Activity activity, HashMap<String, String> params, Callback<PaymentResponse> callback) {
        payment(activity, "createOrder", params, callback);
    }

    public static void queryOrderStatus(Context context, HashMap<String, String> params, Callback<PaymentResponse> callback) {
        payment(context, "queryOrder", params, callback);
    }

    private static void payment(Context context, String path, HashMap<String, String> params, Callback<PaymentResponse> callback) {
        final String url = context.getString(Strings.gatewayUrl) + path;
        final String form = form(params);
        execute(new Task<PaymentResponse>() {
            @Override
            public PaymentResponse run() throws Exception {
                return new PaymentResponse(postForm(url, form));
            }
        }, callback);
    }

    /**
     * Uri.Builder percent-encodes each key and value and joins the pairs with & in the map's
     * iteration order, so {trxamt=1234, reqsn=R1} gives trxamt=1234&reqsn=R1 or the reverse; an
     * empty map yields a null query, which fetch would send as a GET.
     */
    private static String form(Map<String, String> params) {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().getEncodedQuery();
    }

    private static JSONObject postForm(String url, String form) throws Exception {
        return new JSONObject(new String(fetch(url, form), StandardCharsets.UTF_8));
    }

    /** Reads the body at url: a GET when form is null, else a POST of the form. */
    static byte[] fetch(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 15 s to connect and 15 s per read; a timeout is an IOException, so it reports as
            // ERROR_NETWORK.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // setDoOutput turns HttpURLConnection's default GET into a POST; the body is the
            // encoded form as UTF-8 bytes.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Only 200 is accepted: any other status, even 204, throws, and the callback sees
            // ERROR_NETWORK with details such as HTTP 500.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1; the whole body is held in memory.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    interface Task<T> {
        T run() throws Exception;
    }

    /** Runs the task off the main thread and hands its result or failure to the main thread. */
    static <T> void execute(final Task<T> task, final Callback<T> callback) {
        // Bound to the main looper, so the callbacks run on the main thread whichever thread
        // called execute.
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = task.run();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    // An IOException (refused connection, timeout, non-200 status, malformed URL)
                    // gives ERROR_NETWORK; anything else, such as a JSONException or ImageLoader's
                    // not-an-image exception, gives ERROR_ANSWER.
                    final boolean network = e instanceof IOException;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(network ? ERROR_NETWORK : ERROR_ANSWER,
                                    (network ? "支付网关不可用：" : "支付网关的应答无法读取：") + e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private PayApi() {
    }
}
