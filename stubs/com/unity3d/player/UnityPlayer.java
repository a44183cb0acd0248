// Stand-in for the Unity engine's UnityPlayer (the game brings the real one): it keeps the current
// activity and writes every message sent to a game object to the log under the tag "Unity", as
// "<gameObject>.<method> <message>", where tests and the example read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
