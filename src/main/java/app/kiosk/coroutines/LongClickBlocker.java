/*
 * Consumes every long click by returning true, so no further long-click handling runs.
 */
package app.kiosk.coroutines;

import android.view.View;

import com.calredex.kiosk.ui.MainActivity;

public final class LongClickBlocker implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        return true;
    }
}
