package com.belnorex.fishing.ui.screens;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Lets a Toast be made on a pool thread. The compose test's effect dispatcher is unconfined, so a
 * screen's coroutine may go on, after a DataStore write, on the thread that finished it; the app's
 * own main-thread dispatcher brings it back to the main thread, where a Toast has its Looper.
 */
@Implements(Toast.class)
public class AnyThreadToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        if (Looper.myLooper() == null) Looper.prepare();
        return ShadowToast.makeText(context, text, duration);
    }
}
