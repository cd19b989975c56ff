// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which Unity supplies to a
// plug-in at run time. It holds only the members this plug-in calls, so that the plug-in builds
// and runs outside Unity (under Robolectric). It is not copied into a Unity project.
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.ConcurrentLinkedQueue;

public class UnityPlayer {
    /** The Activity Unity runs in; the game's side sets it. */
    public static Activity currentActivity;

    /** What was sent to the game objects, "gameObject.method: message" each, oldest first. */
    public static final ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
