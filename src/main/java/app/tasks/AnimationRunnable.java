package app.tasks;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import app.ui.EdgeAutoScroller;
import app.ui.ScrollState;

// Un fotograma del desplazamiento automatico de EdgeAutoScroller (tipo 1, el unico);
// se vuelve a programar en el siguiente fotograma mientras dure.
public final class AnimationRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public AnimationRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        EdgeAutoScroller scroller = (EdgeAutoScroller) target;
        if (!scroller.exclusive) {
            return;
        }
        ScrollState state = scroller.state;
        // Primer fotograma de una activacion: arranca la rampa.
        if (scroller.animating) {
            scroller.animating = false;
            state.startTime = AnimationUtils.currentAnimationTimeMillis();
            state.lastTime = -1L;
            state.accumulatedTime = state.startTime;
            state.value = 0.5f;
        }
        boolean finished = state.lastTime > 0
                && AnimationUtils.currentAnimationTimeMillis() > state.lastTime + state.elapsedMillis;
        if (finished || !scroller.canScrollInDirection()) {
            scroller.exclusive = false;
            return;
        }
        // La lista deja de seguir el gesto una sola vez, al empezar a desplazarse.
        if (scroller.eatingTouch) {
            scroller.eatingTouch = false;
            long eventTime = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            scroller.target.onTouchEvent(cancel);
            cancel.recycle();
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        float value = state.computeValue(now);
        float scale = (-4.0f * value * value) + (4.0f * value);
        long elapsed = now - state.accumulatedTime;
        state.accumulatedTime = now;
        scroller.listView.scrollListBy((int) (elapsed * scale * state.deltaY));
        scroller.target.postOnAnimation(this);
    }
}
