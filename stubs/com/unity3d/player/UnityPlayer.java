// Stand-in for Unity's player: only the member this project calls; logs what it is asked.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(final String gameObject, final String method, final String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }

}
