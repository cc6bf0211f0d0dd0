/*
 * Accessibility delegate for a NestedScrollView that presents it to services as a ScrollView.
 * Events and node info report scrollability and position using getScrollRange. Node info offers
 * the backward and up actions, and the forward and down actions, only where movement in that
 * direction is possible. performAccessibilityAction carries them out as smooth one-page scrolls
 * clamped between 0 and the scroll range. Each method casts its view to NestedScrollView, so any
 * other view type throws ClassCastException.
 */
package app.ui;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

public final class ScrollViewAccessibilityDelegate extends AccessibilityDelegateCompat {
    @Override
    public final void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        super.onInitializeAccessibilityEvent(view, accessibilityEvent);
        NestedScrollView nestedScrollView = (NestedScrollView) view;
        // Reporting the platform ScrollView class name lets services treat the view like a
        // standard scroll view.
        accessibilityEvent.setClassName(ScrollView.class.getName());
        accessibilityEvent.setScrollable(getScrollRange(nestedScrollView) > 0);
        accessibilityEvent.setScrollX(nestedScrollView.getScrollX());
        accessibilityEvent.setScrollY(nestedScrollView.getScrollY());
        accessibilityEvent.setMaxScrollX(nestedScrollView.getScrollX());
        // The maximum vertical scroll is the range from getScrollRange, which is 0 when the child
        // fits.
        accessibilityEvent.setMaxScrollY(getScrollRange(nestedScrollView));
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat accessibilityNodeInfoCompat) {
        AccessibilityNodeInfo node = accessibilityNodeInfoCompat.unwrap();
        super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfoCompat);
        NestedScrollView nestedScrollView = (NestedScrollView) view;
        node.setClassName(ScrollView.class.getName());
        // A disabled view is neither marked scrollable nor given any scroll action.
        if (nestedScrollView.isEnabled()) {
            int scrollRange = getScrollRange(nestedScrollView);
            if (scrollRange > 0) {
                node.setScrollable(true);
                // At scrollY 0 with a range of 500, only forward and down are added; at 500, only
                // backward and up.
                if (nestedScrollView.getScrollY() > 0) {
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP);
                }
                if (nestedScrollView.getScrollY() < scrollRange) {
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN);
                }
            }
        }
    }

    @Override
    public final boolean performAccessibilityAction(View view, int action, Bundle bundle) {
        // Standard actions handled by the base class take precedence, and only unhandled ones
        // reach the paging code.
        if (super.performAccessibilityAction(view, action, bundle)) {
            return true;
        }
        NestedScrollView nestedScrollView = (NestedScrollView) view;
        if (!nestedScrollView.isEnabled()) {
            return false;
        }
        int height = nestedScrollView.getHeight();
        Rect rect = new Rect();
        // When the view is untransformed and partly on screen, a page is the visible height: a
        // view 1200 tall with 600 on screen pages by 600 less its padding.
        if (nestedScrollView.getMatrix().isIdentity() && nestedScrollView.getGlobalVisibleRect(rect)) {
            height = rect.height();
        }
        // Forward and scrollDown share the paging code at the bottom.
        if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD || action == android.R.id.accessibilityActionScrollUp) {
                int pageHeight = (height - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop();
                // Example: scrollY 300 and a page of 700 give max(-400, 0) = 0, so the view
                // scrolls up by 300. Already at 0, the method returns false.
                int max = Math.max(nestedScrollView.getScrollY() - pageHeight, 0);
                if (max != nestedScrollView.getScrollY()) {
                    // The X delta of -scrollX also returns any horizontal scroll to 0.
                    nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), max - nestedScrollView.getScrollY());
                    return true;
                }
                return false;
            }
            // Any other action is left unhandled.
            if (action != android.R.id.accessibilityActionScrollDown) {
                return false;
            }
        }
        int pageHeight = (height - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop();
        // Example: scrollY 0, a page of 700 and a range of 1000 move to 700. The next forward
        // stops at 1000, and one more returns false.
        int min = Math.min(nestedScrollView.getScrollY() + pageHeight, getScrollRange(nestedScrollView));
        if (min != nestedScrollView.getScrollY()) {
            nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), min - nestedScrollView.getScrollY());
            return true;
        }
        return false;
    }

    // Cuanto puede desplazarse el contenido: lo que el hijo (con sus margenes) excede del espacio
    // sin relleno de la vista; 0 sin hijo.
    private static int getScrollRange(NestedScrollView nestedScrollView) {
        if (nestedScrollView.getChildCount() == 0) {
            return 0;
        }
        View child = nestedScrollView.getChildAt(0);
        android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) child.getLayoutParams();
        // Example: a child 1200 high with 10 px margins on each side counts as 1220. A view 1000
        // high with 20 px padding on each side leaves 960, so the range is 260.
        int childSize = child.getHeight() + lp.topMargin + lp.bottomMargin;
        int parentSpace = nestedScrollView.getHeight() - nestedScrollView.getPaddingTop() - nestedScrollView.getPaddingBottom();
        return Math.max(0, childSize - parentSpace);
    }
}
