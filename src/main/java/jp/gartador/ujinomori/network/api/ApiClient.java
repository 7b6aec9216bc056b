package jp.gartador.ujinomori.network.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import jp.gartador.ujinomori.R;
import jp.gartador.ujinomori.RootActivityImpl;

/**
 * Talks to the shop server at the api_base_url setting. Requests run off the main thread and
 * their answers come back on it.
 */
public class ApiClient {

    /**
     * Default methods let a callback override only the result it needs.
     */
    public interface MemberCallback {
        /** A stamp image, or null for an empty answer, under the code it was asked with. */
        default void onStampResult(Bitmap bitmap, String code) {
        }

        default void onBitmapLoaded(Bitmap bitmap, String url) {
        }
    }

    private final String baseUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One callback at a time. The one set when an answer is delivered receives it, not the one set
     * when it was asked.
     */
    private MemberCallback callback;

    public ApiClient(Context context) {
        baseUrl = context.getString(R.string.api_base_url);
    }

    public void setCallback(MemberCallback callback) {
        this.callback = callback;
    }

    /**
     * When the server answers "maintenance", the code handed back is "maintenance"; a failed
     * request answers like an empty one.
     */
    public void requestStampImage(Context context, final String param, final String code) {
        // Each request gets its own thread and can't be cancelled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String answerCode = code;
                try {
                    byte[] body = get("STAMP_IMAGE", param);
                    // The whole body must equal "maintenance" to count as that answer.
                    if (new String(body, StandardCharsets.UTF_8).equals("maintenance")) {
                        answerCode = "maintenance";
                    } else {
                        // Bytes that don't decode give null, the same as an empty answer.
                        bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                final String resultCode = answerCode;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is read here on the main thread, at delivery time.
                        callback.onStampResult(result, resultCode);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends a request of the given type; its JSON answer, or an "error" answer when it fails,
     * goes to the activity with extra.
     */
    public void request(final String type, final RootActivityImpl activity, final String param, final Bundle extra) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    answer = new JSONObject(new String(get(type, param), StandardCharsets.UTF_8));
                } catch (IOException | JSONException e) {
                    // The exception text goes under "error", so onApiResponse shows it as an
                    // alert.
                    answer = new JSONObject(Collections.singletonMap("error", String.valueOf(e)));
                }
                final JSONObject result = answer;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // extra is handed back unchanged.
                        activity.onApiResponse(type, result, extra);
                    }
                });
            }
        }).start();
    }

    private byte[] get(String type, String param) throws IOException {
        // For example, the base URL plus "STAMP_REQUEST?users_id=5". Callers must encode param; an
        // empty param leaves a trailing "?".
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + type + "?" + param).openConnection();
        // getInputStream throws IOException for an HTTP error status, so the answer is treated as
        // failed.
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }
}
