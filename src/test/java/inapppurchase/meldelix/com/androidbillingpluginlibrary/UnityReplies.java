/*
 * Helpers that the billing tests use to read replies sent to Unity from UnityPlayer.messages, each
 * reply being JSON with status, code and optional data. take blocks on the list's monitor for up
 * to 5 s until a reply on the given method arrives, removes it and checks its game object, status
 * and code. Because replies are removed as they are read, repeated takes walk through successive
 * replies, and count shows what is left over.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/** Reads the replies sent to Unity, waiting up to 5 s for each. */
final class UnityReplies {
    /**
     * Game object name that every service under test is given, checked on each reply.
     */
    static final String GO = "BillingObject";

    static void clear() {
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    /** Removes the first reply on the method and checks its game object, status and code. */
    static JSONObject take(String method, String status, int code) throws Exception {
        // Fixed deadline for the whole wait, however many unrelated messages wake the loop.
        long end = System.currentTimeMillis() + 5000;
        synchronized (UnityPlayer.messages) {
            while (true) {
                for (String[] m : UnityPlayer.messages) {
                    if (m[1].equals(method)) {
                        // Removing while iterating is allowed here only because the method returns
                        // at once after it.
                        UnityPlayer.messages.remove(m);
                        JSONObject reply = new JSONObject(m[2]);
                        assertEquals(GO, m[0]);
                        // The raw reply text is the failure message, so a wrong status shows the
                        // whole reply.
                        assertEquals(m[2], status, reply.getString("status"));
                        assertEquals(m[2], code, reply.getInt("code"));
                        return reply;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // fail throws, so the loop ends here when nothing arrives in time.
                    fail("No reply on " + method);
                }
                // Releases the lock, so senders can append and notify.
                UnityPlayer.messages.wait(left);
            }
        }
    }

    static JSONObject data(String method) throws Exception {
        // A success reply always has code 0, and its data object is returned.
        return take(method, "success", 0).getJSONObject("data");
    }

    static int count(String method) {
        synchronized (UnityPlayer.messages) {
            // Counts without waiting, so it only sees replies that have already arrived.
            return (int) UnityPlayer.messages.stream().filter(m -> m[1].equals(method)).count();
        }
    }

    static void assertFields(JSONObject object, String... keysAndValues) throws Exception {
        // Arguments alternate key, value; each key must hold its value as a string.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals(keysAndValues[i], keysAndValues[i + 1], object.getString(keysAndValues[i]));
        }
    }
}
