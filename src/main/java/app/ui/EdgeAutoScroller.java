/*
 * Drives edge auto-scrolling of a ListView from touch positions. Each DOWN or MOVE maps the
 * finger's distance from the view edges to signed X and Y speeds and stores them in ScrollState.
 * When the list can still move in the Y direction and no scroll is exclusive, an AnimationRunnable
 * is started. Speed grows on an accelerating curve near an edge and stays within density-based
 * limits set in the constructor. UP and CANCEL call runAnimationStep, and onTouch returns false
 * for every event.
 */
package app.ui;

import app.tasks.AnimationRunnable;

import androidx.core.view.ViewCompat;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import java.util.WeakHashMap;

public final class EdgeAutoScroller implements View.OnTouchListener {
    public boolean animating;
    public final int edgeType;
    public boolean eatRequested;
    public boolean eatingTouch;
    /**
     * Defaults to false, and onTouch returns at once until it is set true.
     */
    public boolean enabled;
    /**
     * Set when scrolling starts and blocks further starts in onTouch until runAnimationStep clears
     * it while animating is set.
     */
    public boolean exclusive;
    public final ListView listView;
    public final View target;
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();
    public final ScrollState state = new ScrollState();
    public final AccelerateInterpolator interpolator = new AccelerateInterpolator();
    /**
     * Per-axis arrays: index 0 is X and index 1 is Y, matching the axis argument of
     * computeScrollDelta.
     */
    public final float[] relativeEdges = {0.0f, 0.0f};
    public final float[] maximumEdges = {Float.MAX_VALUE, Float.MAX_VALUE};
    public final float[] relativeVelocity = {0.0f, 0.0f};
    public final float[] minimumVelocity = {0.0f, 0.0f};
    public final float[] maximumVelocity = {Float.MAX_VALUE, Float.MAX_VALUE};
    /**
     * Delay before the first start within a gesture, equal to the system tap timeout.
     */
    public final int activationDelay = tapTimeout;
    public AnimationRunnable scrollRunnable;

    public static float clamp(float value, float min, float max) {
        return value > max ? max : value < min ? min : value;
    }

    /**
     * Strength for a distance f from one edge within a band of size f2. For types 0 and 1, a point
     * inside the band gives 1 - f/f2, e.g. a band of 200 and f of 50 give 0.75. Beyond the view (f
     * < 0), type 1 gives 1 only while exclusive is set. Type 2 gives -f/f2 for f < 0, so -50 over
     * 200 gives 0.25. A zero band gives 0.
     */
    public final float computeEdgeValue(float f, float f2) {
        if (f2 == 0.0f) {
            return 0.0f;
        }
        int i = this.edgeType;
        if (i != 0 && i != 1) {
            if (i == 2 && f < 0.0f) {
                return f / (-f2);
            }
        } else if (f < f2) {
            if (f >= 0.0f) {
                return 1.0f - (f / f2);
            }
            if (this.exclusive && i == 1) {
                return 1.0f;
            }
        }
        return 0.0f;
    }

    public final void runAnimationStep() {
        // While animating is set, only exclusive is cleared, so a later DOWN or MOVE can start
        // again; ScrollState is not touched.
        if (this.animating) {
            this.exclusive = false;
            return;
        }
        ScrollState scrollState = this.state;
        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        // Elapsed time is clamped to the range 0 to maxDurationMillis before computeValue, so 800
        // ms becomes 500 with the constructor's settings.
        int elapsed = (int) (currentAnimationTimeMillis - scrollState.startTime);
        int maxDuration = scrollState.maxDurationMillis;
        if (elapsed > maxDuration) {
            elapsed = maxDuration;
        } else if (elapsed < 0) {
            elapsed = 0;
        }
        scrollState.elapsedMillis = elapsed;
        scrollState.value = scrollState.computeValue(currentAnimationTimeMillis);
        scrollState.lastTime = currentAnimationTimeMillis;
    }

    /**
     * Signed speed for axis i. The band is relativeEdges[i] of the view size f2, capped by
     * maximumEdges. The strength at the near edge is subtracted from the strength at the far edge,
     * curved by the interpolator, scaled by relativeVelocity times the target size f3 and bounded
     * by the minimum and maximum speeds. Example: height 1000, band 200, y 950 gives near 0 and
     * far 0.75. The curve makes that 0.5625, which stays 0.5625 after scaling and is raised to the
     * minimum 0.63 at density 2.
     */
    public final float computeScrollDelta(int i, float f, float f2, float f3) {
        float edgeSize = clamp(this.relativeEdges[i] * f2, 0.0f, this.maximumEdges[i]);
        float computeEdgeValue = computeEdgeValue(f, edgeSize);
        float computeEdgeValue2 = computeEdgeValue(f2 - f, edgeSize) - computeEdgeValue;
        float clamp = computeEdgeValue2 < 0.0f ? clamp(-this.interpolator.getInterpolation(-computeEdgeValue2), -1.0f, 1.0f) : computeEdgeValue2 > 0.0f ? clamp(this.interpolator.getInterpolation(computeEdgeValue2), -1.0f, 1.0f) : 0.0f;
        if (clamp == 0.0f) {
            return 0.0f;
        }
        float f4 = this.relativeVelocity[i];
        float f5 = this.minimumVelocity[i];
        float f6 = this.maximumVelocity[i];
        float f7 = f4 * f3;
        // The magnitude is clamped first and the sign restored afterwards, so negative speeds
        // mirror positive ones.
        return clamp > 0.0f ? clamp(clamp * f7, f5, f6) : -clamp(clamp * (-f7), f5, f6);
    }

    /**
     * Checks deltaY only. Its sign gives the direction. A deltaY of 0 makes 0/0, which is NaN, and
     * NaN casts to 0, so the result is false, as it is for an empty list. Down needs items past
     * the visible ones or a last child below the bottom. Up needs items above or a first child
     * above the top.
     */
    public final boolean canScrollInDirection() {
        ScrollState scrollState = this.state;
        float deltaY = scrollState.deltaY;
        int direction = (int) (deltaY / Math.abs(deltaY));
        boolean canScroll = false;
        if (direction != 0) {
            ListView listView = this.listView;
            int count = listView.getCount();
            if (count != 0) {
                int childCount = listView.getChildCount();
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                if (direction > 0
                        ? firstVisiblePosition + childCount < count
                        || listView.getChildAt(childCount - 1).getBottom() > listView.getHeight()
                        : direction < 0 && (firstVisiblePosition > 0 || listView.getChildAt(0).getTop() < 0)) {
                    canScroll = true;
                }
            }
        }
        return canScroll;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (!this.enabled) {
            return false;
        }
        int actionMasked = motionEvent.getActionMasked();
        // UP and CANCEL run one step and stop, and actions other than DOWN and MOVE are ignored.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked == MotionEvent.ACTION_UP) {
                runAnimationStep();
                return false;
            }
            if (actionMasked != MotionEvent.ACTION_MOVE) {
                if (actionMasked != MotionEvent.ACTION_CANCEL) {
                    return false;
                }
                runAnimationStep();
                return false;
            }
        } else {
            // A new gesture resets both flags, so the first start within it waits for
            // activationDelay.
            this.eatingTouch = true;
            this.eatRequested = false;
        }
        float x = motionEvent.getX();
        float width = view.getWidth();
        View targetView = this.target;
        // The horizontal speed uses the view and target widths, and the vertical speed uses their
        // heights.
        float computeScrollDelta = computeScrollDelta(0, x, width, targetView.getWidth());
        float computeScrollDelta2 = computeScrollDelta(1, motionEvent.getY(), view.getHeight(), targetView.getHeight());
        ScrollState scrollState = this.state;
        scrollState.deltaX = computeScrollDelta;
        scrollState.deltaY = computeScrollDelta2;
        if (!this.exclusive && canScrollInDirection()) {
            // The runnable is created once and reused for every later start.
            if (this.scrollRunnable == null) {
                this.scrollRunnable = new AnimationRunnable(1, this);
            }
            this.exclusive = true;
            this.animating = true;
            int delay;
            // The first start in a gesture is posted after the tap timeout. Once eatRequested is
            // set, later starts run at once.
            if (!this.eatRequested && (delay = this.activationDelay) > 0) {
                AnimationRunnable animationRunnable = this.scrollRunnable;
                targetView.postOnAnimationDelayed(animationRunnable, delay);
            } else {
                this.scrollRunnable.run();
            }
            this.eatRequested = true;
        }
        // Always false, so the ListView's own touch handling still runs.
        return false;
    }

    public EdgeAutoScroller(ListView listView) {
        this.state.startTime = Long.MIN_VALUE;
        this.state.lastTime = -1L;
        this.state.accumulatedTime = 0L;
        this.target = listView;
        float f = Resources.getSystem().getDisplayMetrics().density;
        // Takes 1575 dp/s, rounded to whole pixels, and divides by 1000 to get pixels per
        // millisecond: density 2 gives 3150 and then 3.15.
        float f2 = (int) ((1575.0f * f) + 0.5f);
        this.maximumVelocity[0] = f2 / 1000.0f;
        this.maximumVelocity[1] = f2 / 1000.0f;
        // The minimum is 315 dp/s, computed the same way: density 2 gives 0.63 pixels per
        // millisecond.
        float f3 = (int) ((315.0f * f) + 0.5f);
        this.minimumVelocity[0] = f3 / 1000.0f;
        this.minimumVelocity[1] = f3 / 1000.0f;
        this.edgeType = 1;
        this.maximumEdges[0] = Float.MAX_VALUE;
        this.maximumEdges[1] = Float.MAX_VALUE;
        // The edge band is 20% of the view size on each axis. relativeVelocity 0.001 scales speed
        // by target size, so a 1000 px target gives a factor of 1.
        this.relativeEdges[0] = 0.2f;
        this.relativeEdges[1] = 0.2f;
        this.relativeVelocity[0] = 0.001f;
        this.relativeVelocity[1] = 0.001f;
        this.state.rampUpMillis = 500;
        this.state.maxDurationMillis = 500;
        this.listView = listView;
    }
}
