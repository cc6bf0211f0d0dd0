/*
 * Runs one of several MainActivity actions as a Runnable, chosen by which. Cases 0 and 2 reload
 * the portal URL into the WebView, case 1 brings the activity back to the front, and case 4 runs
 * the blank-screen check and re-posts itself. Case 3 and any other value ask for a
 * RESTART_ACTIVITY recovery. Cases 0 and 2 need binding to be set first, or they throw the
 * uninitialized-property exception.
 */
package app.kiosk.coroutines;

import android.content.Intent;

import com.calredex.kiosk.ui.MainActivity;

import binding.MainBinding;

import config.Prefs;

import runtime.KotlinChecks;

import monitor.ActionType;

import core.CoroutineUtils;

/**
 * Each instance is tied to one activity and one fixed action code. Handler.removeCallbacks matches
 * runnables by identity, so a pending post can only be removed through the same object.
 */
public final class ActivityActionRunnable implements Runnable {
    public final int which;
    public final MainActivity activity;

    public ActivityActionRunnable(MainActivity mainActivity, int i) {
        this.which = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.which) {
            case 0:
                MainActivity mainActivity = this.activity;
                KotlinChecks.checkNotNullParameter(mainActivity, "this$0");
                MainBinding t = mainActivity.binding;
                if (t != null) {
                    t.webView.loadUrl(mainActivity.buildPortalUrl());
                    return;
                } else {
                    KotlinChecks.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            case 1:
                MainActivity mainActivity2 = this.activity;
                KotlinChecks.checkNotNullParameter(mainActivity2, "this$0");
                // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a
                // new instance on top.
                mainActivity2.startActivity(new Intent(mainActivity2, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                KotlinChecks.checkNotNullParameter(mainActivity3, "this$0");
                MainBinding t2 = mainActivity3.binding;
                if (t2 != null) {
                    t2.webView.loadUrl(mainActivity3.buildPortalUrl());
                    return;
                } else {
                    KotlinChecks.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            case 3:
                MainActivity mainActivity4 = this.activity;
                KotlinChecks.checkNotNullParameter(mainActivity4, "this$0");
                mainActivity4.handleRecovery(ActionType.RESTART_ACTIVITY);
                return;
            case 4:
                MainActivity mainActivity5 = this.activity;
                KotlinChecks.checkNotNullParameter(mainActivity5, "this$0");
                try {
                    // A failure in the check is logged and swallowed, so the re-arm below still
                    // runs.
                    mainActivity5.checkVideoPlaying();
                } catch (Throwable th) {
                    CoroutineUtils.logThrowable(th);
                }
                // Re-arms the periodic check while it stays enabled.
                if (Prefs.getRemoteConfig().optBoolean("blank_screen_detection", true)) {
                    // A fresh case-4 runnable is posted for 120000 ms, which is two minutes. The
                    // flag defaults to true, so a missing config key keeps the loop running.
                    mainActivity5.handler.postDelayed(new ActivityActionRunnable(mainActivity5, 4), 120000L);
                    return;
                }
                return;
            default:
                MainActivity mainActivity6 = this.activity;
                KotlinChecks.checkNotNullParameter(mainActivity6, "this$0");
                // Any code outside 0–4 ends up here and does the same restart recovery as case 3.
                ActionType actionType = ActionType.RESTART_ACTIVITY;
                mainActivity6.handleRecovery(actionType);
                return;
        }
    }
}
