/*
 * Base for interstitial ad helpers: subclasses report a state, whether an ad is loaded, and try to
 * show it. show stores a caller action and runs it before showing, after showing, on failure or on
 * close, as the AdState value from getState says. ActivityHelper.onInterstitialFinished is called
 * on each of these paths. A static part registers one receiver for audio service state broadcasts
 * that captures the current item on a Paused state while awaitingItem is set.
 */
package com.GalviTia.Chip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Cleared after running, so a later onFailure or onClosed cannot run the same action twice.
     */
    private Runnable pendingAction;
    protected abstract boolean canShow(Activity activity);
    protected abstract int getState();
    protected abstract boolean isLoaded();
    protected abstract boolean tryShow(Activity activity);

    boolean enabled = true;
    /**
     * Shared by all helpers: while true, the next Paused broadcast stores its item in currentItem
     * and clears the flag.
     */
    static boolean awaitingItem;
    static boolean ready;
    static AudioItem currentItem;

    static Context appContext;

    private static AudioServiceReceiver stateReceiver;

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    static void registerStateReceiver(Context context) {
        // Only one receiver exists at a time; repeated calls are ignored until it is unregistered.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.GalviTia.Chip.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                // Raised when the receiver is not registered with this context; it is logged and
                // the field is still cleared so a later register works.
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    protected void onPrepare(Activity activity) {}

    public final boolean show(final Activity activity, Runnable action) {
        this.pendingAction = action;

        if (getState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            ActivityHelper.onInterstitialFinished();
        }

        boolean showing = tryShow(activity);
        // If nothing was shown, or the action is meant to follow the show, it runs now; otherwise
        // it waits for onFailure or onClosed.
        if (!showing || getState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            ActivityHelper.onInterstitialFinished();
        }

        return showing;
    }

    protected final void onFailure() {
        // RUN_ON_CLOSE also runs here because an ad that failed will never report a close.
        if (getState() == AdState.RUN_ON_FAILURE || getState() == AdState.RUN_ON_CLOSE)
            runPendingAction();
        ActivityHelper.onInterstitialFinished();
    }

    protected final void onClosed() {
        if (getState() == AdState.RUN_ON_CLOSE)
            runPendingAction();
        ActivityHelper.onInterstitialFinished();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.GalviTia.Chip.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.GalviTia.Chip.extra.STATE");
                    // The STATE extra must be an exact PlaybackState constant name for valueOf to
                    // succeed.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            if (awaitingItem) {
                                currentItem = intent.getParcelableExtra("com.GalviTia.Chip.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }
}
