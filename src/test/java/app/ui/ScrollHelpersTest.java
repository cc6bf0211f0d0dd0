/*
 * Robolectric tests for three scroll helpers: an edge auto-scroller used as a touch listener on a
 * ListView, an accessibility delegate for a NestedScrollView, and parcel creators for saved scroll
 * state. Each test builds real views inside one set-up Activity. It then advances the paused main
 * looper's clock with idle so that posted layout and scroll work runs. Finally it checks the
 * scroll offset or the values read back from a Parcel.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.AbsSavedState;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.NestedScrollView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScrollHelpersTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own resumed
     * Activity, and setContentView lays out the views once the looper is idled.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due in that span.
     * Delayed posts such as layout passes, auto-scroll ticks and smooth scrolls then run in a
     * fixed order without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The list counts as moved if a row past 0 is first visible, or if row 0 is shifted up so its
     * top is negative. At least one row must be laid out, or getChildAt(0) is null.
     */
    private static boolean scrolled(ListView list) {
        return list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0;
    }

    @Test
    public void edgeBandAutoScrollsTheListWithoutConsumingTouches() {
        String[] items = new String[100];
        java.util.Arrays.fill(items, "fila");
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        activity.setContentView(list);
        idle(10);
        // The scroller is switched on through its public field before any touch arrives.
        EdgeAutoScroller scroller = new EdgeAutoScroller(list);
        scroller.enabled = true;
        long t = SystemClock.uptimeMillis();

        // A false return means the touch is not consumed and still reaches the list. A press at
        // half height is outside the lower edge band, so after 600 ms of looper time nothing has
        // scrolled.
        assertFalse(scroller.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, list.getHeight() / 2f, 0)));
        idle(600);
        assertFalse(scrolled(list));

        // A move to 95% of the height lies inside the lower band. The same 600 ms of looper time
        // now scrolls the list, so the scrolling comes from posted repeated work, not from the
        // event itself.
        assertFalse(scroller.onTouch(list, MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, 10, list.getHeight() * 0.95f, 0)));
        idle(600);
        assertTrue(scrolled(list));
    }

    @Test
    public void accessibilityPagesTheNestedScrollView() {
        // The content is 3000 px tall and much taller than the view, so at the top only forward
        // paging is possible.
        NestedScrollView view = new NestedScrollView(activity);
        View content = new View(activity);
        content.setMinimumHeight(3000);
        view.addView(content);
        activity.setContentView(view);
        idle(10);
        ScrollViewAccessibilityDelegate delegate = new ScrollViewAccessibilityDelegate();
        AccessibilityNodeInfoCompat info = AccessibilityNodeInfoCompat.obtain();
        delegate.onInitializeAccessibilityNodeInfo(view, info);
        // The delegate reports the ScrollView class name, and it offers only the directions that
        // have room to scroll.
        assertEquals("android.widget.ScrollView", info.getClassName());
        assertTrue(info.unwrap().getActionList().contains(AccessibilityAction.ACTION_SCROLL_FORWARD));
        assertFalse(info.unwrap().getActionList().contains(AccessibilityAction.ACTION_SCROLL_BACKWARD));

        // Nothing above the top: backward paging does nothing.
        assertFalse(delegate.performAccessibilityAction(view, AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD, null));
        assertTrue(delegate.performAccessibilityAction(view, AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD, null));
        // The forward page is a smooth scroll. Idling lets its time pass, and computeScroll
        // applies the scroller's position, because nothing draws here.
        idle(1000);
        view.computeScroll();
        // One page moves by more than zero and by at most one viewport height.
        assertTrue(view.getScrollY() > 0 && view.getScrollY() <= view.getHeight());
    }

    @Test
    public void parcelCreatorsRoundTrip() {
        Parcel in = Parcel.obtain();
        // The parcel is laid out as the superclass state followed by a single int. It is rewound
        // to position 0 before the CREATOR reads it.
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(42);
        in.setDataPosition(0);
        ScrollSavedState state = ScrollSavedState.CREATOR.createFromParcel(in);
        assertEquals(42, state.scrollPosition);

        Parcel out = Parcel.obtain();
        // writeParcelable writes the class name before the object, so reading it back finds
        // ScrollSavedState.CREATOR through the class loader.
        out.writeParcelable(state, 0);
        out.setDataPosition(0);
        assertEquals(42, ((ScrollSavedState) out.readParcelable(ScrollSavedState.class.getClassLoader())).scrollPosition);

        Parcel result = Parcel.obtain();
        new ActivityResult(Activity.RESULT_OK, null).writeToParcel(result, 0);
        result.setDataPosition(0);
        // ParcelCreator(5) reads an ActivityResult back from the parcel, and ParcelCreator(3) is
        // expected to reject the same parcel with IllegalArgumentException.
        assertEquals(Activity.RESULT_OK, ((ActivityResult) new ParcelCreator(5).createFromParcel(result)).getResultCode());
        assertThrows(IllegalArgumentException.class, () -> new ParcelCreator(3).createFromParcel(result));
    }
}
