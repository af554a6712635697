package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sends every billing reply to Unity in one JSON shape:
 * {"status": "success" | "error" | "exception" | "log", "code": int, "message": string or null,
 *  "data": object or null, "diagnostics": string or null}.
 * A success has code 0; a native exception has code NATIVE_EXCEPTION_CODE and the exception as its
 * message; a log message carries {"tag", "level"} as its data.
 */
public class UnityHelper {
    private static final String LOG_TAG = "UnityHelper";

    /** The code of a reply that reports a Java exception thrown while handling a call. */
    public static final int NATIVE_EXCEPTION_CODE = 10001;

    public static void UnitySendSuccessMessage(String gameObject, String method, Map<String, ?> data) {
        send(gameObject, method, "success", 0, null, data, null);
    }

    public static void UnitySendErrorMessage(String gameObject, String method, int code) {
        send(gameObject, method, "error", code, null, null, null);
    }

    public static void UnitySendErrorMessage(String gameObject, String method, int code, String message) {
        send(gameObject, method, "error", code, message, null, null);
    }

    public static void UnitySendErrorMessage(String gameObject, String method, int code, Map<String, ?> data) {
        send(gameObject, method, "error", code, null, data, null);
    }

    public static void UnitySendErrorWithDiagnostics(String gameObject, String method, int code, String diagnostics) {
        send(gameObject, method, "error", code, null, null, diagnostics);
    }

    public static void UnitySendNativeException(String gameObject, String method, Exception exception) {
        UnitySendNativeException(gameObject, method, exception, null);
    }

    public static void UnitySendNativeException(String gameObject, String method, Exception exception,
                                                String diagnostics) {
        send(gameObject, method, "exception", NATIVE_EXCEPTION_CODE, exception.toString(), null, diagnostics);
    }

    public static void UnitySendLogMessage(String gameObject, String method, String tag, int level, int code,
                                           String diagnostics) {
        try {
            JSONObject data = new JSONObject();
            data.put("tag", tag);
            data.put("level", level);
            send(gameObject, method, "log", code, null, data, diagnostics);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to build the log message", e);
        }
    }

    private static void send(String gameObject, String method, String status, int code, String message,
                             Object data, String diagnostics) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", status);
            json.put("code", code);
            json.put("message", message == null ? JSONObject.NULL : message);
            json.put("data", data == null ? JSONObject.NULL : toJSON(data));
            json.put("diagnostics", diagnostics == null ? JSONObject.NULL : diagnostics);
            UnityPlayer.UnitySendMessage(gameObject, method, json.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to build the message for " + gameObject + "." + method, e);
        }
    }

    /**
     * A map becomes a JSON object. Null values stay as JSON nulls, and values org.json cannot
     * wrap (such as the store's enums) are sent as their text.
     */
    private static Object toJSON(Object data) throws JSONException {
        if (!(data instanceof Map)) {
            return data;
        }
        JSONObject object = new JSONObject();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            Object value = entry.getValue();
            Object wrapped = value == null ? JSONObject.NULL : JSONObject.wrap(value);
            object.put(String.valueOf(entry.getKey()), wrapped == null ? value.toString() : wrapped);
        }
        return object;
    }
}
