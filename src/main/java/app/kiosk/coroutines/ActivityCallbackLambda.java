/*
 * Function1 callbacks for MainActivity, chosen by kind. Case 0 forwards a recovery action to the
 * main handler and case 1 records a successful page load. Case 2 handles a load failure with
 * growing retry delays, and the default case sends a message to the UI thread. Success and failure
 * share webLoaded, retryDelayMs and failureCount on the activity, so a success resets the backoff
 * that failures grow. Every case returns Unit.
 */
package app.kiosk.coroutines;

import android.os.Handler;
import android.view.View;

import com.calredex.kiosk.R;
import com.calredex.kiosk.ui.MainActivity;

import binding.MainBinding;

import kotlin.jvm.functions.Function1;

import logging.AppLog;

import kotlin.Unit;

import runtime.KotlinChecks;
import kotlin.jvm.internal.Lambda;

import monitor.ActionType;

public final class ActivityCallbackLambda extends Lambda implements Function1 {
    public final int kind;
    public final MainActivity activity;

    public ActivityCallbackLambda(MainActivity mainActivity, int i) {
        super(1);
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                ActionType actionType = (ActionType) obj;
                KotlinChecks.checkNotNullParameter(actionType, "recovery");
                MainActivity mainActivity = this.activity;
                // Posting defers handleRecovery to the handler's thread instead of running it
                // inside the caller.
                mainActivity.handler.post(new MultiTaskRunnable(mainActivity, 0, actionType));
                break;
            case 1:
                KotlinChecks.checkNotNullParameter((String) obj, "it");
                MainActivity mainActivity2 = this.activity;
                // A successful load sets the delay back to 5000 ms and clears failureCount, so the
                // next failure starts the doubling again.
                mainActivity2.webLoaded = true;
                mainActivity2.retryDelayMs = 5000L;
                mainActivity2.failureCount = 0;
                MainBinding t2 = mainActivity2.binding;
                if (t2 == null) {
                    KotlinChecks.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                t2.errorOverlay.setVisibility(View.GONE);
                MainBinding t3 = mainActivity2.binding;
                if (t3 == null) {
                    KotlinChecks.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                t3.statusMessage.setVisibility(View.GONE);
                MainBinding t4 = mainActivity2.binding;
                if (t4 == null) {
                    KotlinChecks.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                t4.webView.setVisibility(View.VISIBLE);
                break;
            case 2:
                String description = (String) obj;
                KotlinChecks.checkNotNullParameter(description, "reason");
                MainActivity mainActivity3 = this.activity;
                StringBuilder sb = new StringBuilder("Carga fallida (");
                sb.append(description);
                sb.append("). Reintento en ");
                // The delay is logged in whole seconds before it is doubled, so 5000 ms shows as
                // 5s.
                sb.append(mainActivity3.retryDelayMs / 1000);
                sb.append('s');
                AppLog.INSTANCE.warn(sb.toString());
                String string = mainActivity3.getString(R.string.status_portal_error);
                KotlinChecks.checkNotNullExpressionValue(string, "getString(...)");
                mainActivity3.showStatusMessage(string);
                // The error overlay appears only if no page has loaded yet. After one success, the
                // earlier content stays up behind the status message.
                if (!mainActivity3.webLoaded) {
                    MainBinding t = mainActivity3.binding;
                    if (t != null) {
                        t.errorOverlay.setVisibility(View.VISIBLE);
                    } else {
                        KotlinChecks.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                Handler handler = mainActivity3.handler;
                ActivityActionRunnable activityActionRunnable = mainActivity3.blankScreenCheck;
                // blankScreenCheck is removed before it is posted, so only one copy is ever
                // pending and repeated failures reschedule it instead of stacking copies.
                handler.removeCallbacks(activityActionRunnable);
                handler.postDelayed(activityActionRunnable, mainActivity3.retryDelayMs);
                // Doubles the retry delay, capped at one minute.
                long nextDelay = mainActivity3.retryDelayMs * 2;
                if (nextDelay > 60000L) {
                    nextDelay = 60000L;
                }
                // Traced from 5000 ms, failures wait 5, 10, 20, 40 and then 60 s each time.
                mainActivity3.retryDelayMs = nextDelay;
                break;
            default:
                String text = (String) obj;
                KotlinChecks.checkNotNullParameter(text, "message");
                MainActivity mainActivity4 = this.activity;
                // ActivityCommandRunnable kind 2 shows this text as the pairing message on the UI
                // thread.
                mainActivity4.runOnUiThread(new ActivityCommandRunnable(mainActivity4, text, 2));
                break;
        }
        return Unit.INSTANCE;
    }
}
