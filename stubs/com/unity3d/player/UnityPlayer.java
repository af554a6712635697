// Stand-in for Unity's host player (the engine that loads this plug-in is not served here).
// It holds the current Activity and prints each message sent to a game object, keeping it for a
// test or the example to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent so far, as {gameObject, method, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, message});
            messages.notifyAll();
        }
        System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
    }
}
