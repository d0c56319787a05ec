/*
 * Stand-in for the Unity engine's player (not rebuilt here). It is an empty view for
 * MainActivityBase to host, and UnitySendMessage records each message the game would receive
 * as {object, method, message} in sent, where a test can read it.
 */
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sent.add(new String[]{gameObject, method, message});
    }
}
