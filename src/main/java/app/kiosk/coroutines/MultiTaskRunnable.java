/*
 * Runnable that runs one of several small deferred tasks picked by which. The tasks cover activity
 * recovery, delayed profile work on the main looper, serial execution and passing cancellation
 * between futures. Others stop work for a token, notify state listeners, start a worker, settle a
 * constraint-tracking result or apply a typeface. Handing the wrong object types for the chosen
 * case fails with ClassCastException when run.
 */
package app.kiosk.coroutines;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import workers.ConstraintTrackingWorker;

import com.calredex.kiosk.ui.MainActivity;

import compat.SerialRunner;

import com.google.common.util.concurrent.ListenableFuture;

import androidx.work.impl.utils.futures.SettableFuture;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Future;

import listeners.StateListener;

import profile.AsyncHandlers;
import profile.ProfileTask;

import runtime.KotlinChecks;

import scheduling.WorkStopper;

import monitor.ActionType;

import androidx.work.ListenableWorker;

import tracking.StateTracker;

import widgets.TypefaceTarget;

import work.WorkRunner;
import work.WorkToken;

import workers.WorkTask;

/**
 * Dispatches on which. The types held in target and argument depend on the case.
 */
public final class MultiTaskRunnable implements Runnable {
    public final int which;
    public final Object target;
    public final Object argument;

    public MultiTaskRunnable(Object obj, int i, Object obj2) {
        this.which = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        switch (this.which) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                KotlinChecks.checkNotNullParameter(mainActivity, "this$0");
                ActionType actionType = (ActionType) this.argument;
                KotlinChecks.checkNotNullParameter(actionType, "$recovery");
                mainActivity.handleRecovery(actionType);
                return;
            case 1:
                // From API 28 the handler comes from AsyncHandlers.create on the main looper;
                // older versions get a plain Handler.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? AsyncHandlers.create(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is 1000, so the random part is 0–999 ms and the task runs
                // 5000–5999 ms later. For example, a draw of 250 gives 5250 ms.
                int nextInt = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new ProfileTask((Context) this.argument, 0), nextInt + 5000);
                return;
            case 2:
                Runnable runnable = (Runnable) this.argument;
                SerialRunner serialRunner = (SerialRunner) this.target;
                try {
                    runnable.run();
                } finally {
                    // The finally block calls scheduleNext even when the task throws, so the
                    // runner still moves on.
                    serialRunner.scheduleNext();
                }
                return;
            case 3:
                WorkRunner workRunner = (WorkRunner) this.target;
                Future future = (ListenableFuture) this.argument;
                // Only cancellation is passed on. If the runner's resultFuture was cancelled, the
                // given future is cancelled with interruption; otherwise nothing happens.
                if (workRunner.resultFuture.isCancelled()) {
                    future.cancel(true);
                    return;
                }
                return;
            case 4:
                WorkStopper workStopper = (WorkStopper) this.target;
                KotlinChecks.checkNotNullParameter(workStopper, "this$0");
                WorkToken workToken = (WorkToken) this.argument;
                KotlinChecks.checkNotNullParameter(workToken, "$token");
                workStopper.launcher.stopWork(workToken, 3);
                return;
            case 5:
                List list = (List) this.target;
                KotlinChecks.checkNotNullParameter(list, "$listenersList");
                StateTracker stateTracker = (StateTracker) this.argument;
                KotlinChecks.checkNotNullParameter(stateTracker, "this$0");
                // Listeners are called in list order, and currentState is read again for each
                // call.
                for (StateListener listener : (Iterable<StateListener>) list) {
                    listener.onStateChanged(stateTracker.currentState);
                }
                return;
            case 6:
                WorkTask workTask = (WorkTask) this.target;
                SettableFuture settableResult = (SettableFuture) this.argument;
                // The worker is started only while the task's future is not cancelled. Otherwise
                // the settable result is cancelled rather than left pending.
                if (!workTask.future.isCancelled()) {
                    settableResult.setFuture(workTask.worker.startWork());
                } else {
                    settableResult.cancel(true);
                }
                return;
            case 7:
                ConstraintTrackingWorker constraintTrackingWorker = (ConstraintTrackingWorker) this.target;
                ListenableFuture innerFuture = (ListenableFuture) this.argument;
                KotlinChecks.checkNotNullParameter(constraintTrackingWorker, "this$0");
                KotlinChecks.checkNotNullParameter(innerFuture, "$innerFuture");
                Object obj = constraintTrackingWorker.lock;
                // Under the lock, constraintsUnmet chooses between setting a retry result and
                // forwarding innerFuture into future.
                synchronized (obj) {
                    if (constraintTrackingWorker.constraintsUnmet) {
                        SettableFuture future2 = constraintTrackingWorker.future;
                        KotlinChecks.checkNotNullExpressionValue(future2, "future");
                        future2.set(ListenableWorker.Result.retry());
                    } else {
                        // setFuture makes future complete with whatever innerFuture produces.
                        constraintTrackingWorker.future.setFuture(innerFuture);
                    }
                }
                return;
            default:
                ((TypefaceTarget) this.target).applyTypeface((Typeface) this.argument);
                return;
        }
    }
}
