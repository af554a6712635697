package com.meldelix.sdk.mobileads.unity;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helpers for talking to Unity: credit serialization, credit storage and messages.
 */
public class UnityHelper {
    /** SharedPreferences file of the current Unity activity that keeps credits by impression id. */
    static final String CREDITS_PREFERENCES = "meldelix_ads_credits";

    /** One background thread, so messages leave in the order they were sent. */
    private static final ExecutorService sMessageExecutor = Executors.newSingleThreadExecutor();

    public static String serializeUnityCredit(IncentivizedCredit credit) throws JSONException {
        return new JSONObject().put("impressionId", credit.getImpressionId()).toString();
    }

    /**
     * Keeps the credit under its impression id in the current Unity activity's SharedPreferences,
     * so a credit survives until the game has taken it.
     */
    public static void saveCredit(String impressionId, IncentivizedCredit credit) throws JSONException {
        UnityPlayer.currentActivity.getSharedPreferences(CREDITS_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(impressionId, serializeUnityCredit(credit)).apply();
    }

    /**
     * Sends the message to the Unity object from a background thread, never the caller's.
     */
    public static void sendMessageInBackground(final String objectName, final String method, final String message) {
        sMessageExecutor.execute(() -> UnityPlayer.UnitySendMessage(objectName, method, message));
    }
}
