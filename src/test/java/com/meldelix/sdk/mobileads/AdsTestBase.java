/*
 * Gives the ads tests a fresh Robolectric activity as Unity's current one and resets the state
 * that MeldelixAdsManager and PrivacyConsent keep between tests. Messages that the code under test
 * sends to Unity collect in UnityPlayer.messages as arrays of game object, method and text. await
 * and flushedMethods read that list under its own lock and wait on it, so a test can block until
 * an asynchronous reply lands. logs joins Robolectric's captured log lines for one tag.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.unity.UnityAdsDelegate;
import com.meldelix.sdk.mobileads.unity.UnityHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Shared set-up: a started Activity as Unity's, cleared messages, logs and SDK state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdsTestBase {
    protected Activity activity;
    /**
     * The manager is a singleton, so its ads and player id outlive a test; setUpAds resets them
     * before each one.
     */
    protected final MeldelixAdsManager manager = MeldelixAdsManager.getInstance();

    @Before
    public void setUpAds() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The list is read and changed under its own monitor everywhere, and senders presumably
        // notify on it, which is what wakes await.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        ShadowLog.clear();
        manager.mAds.clear();
        // Helium is expected to receive this id as its user identifier.
        manager.setAlternatePlayerId("player-7");
        PrivacyConsent.getInstance().setGDPRApplies(false);
        PrivacyConsent.getInstance().setGDPRConsent(false);
        PrivacyConsent.getInstance().setPlayerCCPAOptOut(false);
    }

    protected void start(String mediator, String contextJson) {
        manager.start(activity, new UnityAdsDelegate("Ads"), mediator, contextJson);
    }

    /** The first Unity message to method whose text contains part; waits 5 s at most, else null. */
    protected static String await(String method, String part) throws InterruptedException {
        // Fixed deadline: each wake-up recomputes the time left, so several unrelated messages
        // cannot stretch the wait past 5 s in total.
        long end = System.currentTimeMillis() + 5000;
        synchronized (UnityPlayer.messages) {
            for (long left = 5000; left > 0; left = end - System.currentTimeMillis()) {
                for (String[] m : UnityPlayer.messages) {
                    if (m[1].equals(method) && m[2].contains(part)) {
                        return m[2];
                    }
                }
                // wait releases the lock, so background senders can append while this thread
                // sleeps.
                UnityPlayer.messages.wait(left);
            }
        }
        return null;
    }

    /** Waits until every message sent so far has reached Unity, then lists their methods. */
    protected static List<String> flushedMethods() throws InterruptedException {
        // The marker goes through the same background path as real replies, so once it is present
        // the earlier ones have arrived too.
        UnityHelper.sendMessageInBackground("Test", "Flush", "");
        await("Flush", "");
        List<String> methods = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                methods.add(m[1]);
            }
        }
        return methods;
    }

    protected static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // One line per log entry, so callers can test with contains or parse a single entry
            // after trim.
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }
}
