package emoji;

import androidx.work.impl.foreground.SystemForegroundService;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Preconditions;
import androidx.emoji2.text.EmojiCompat;

// kind 0 passes the load state to a copy of the init callbacks; kind 1 cancels the
// foreground service notification with the given id.
public final class ForegroundAction implements java.lang.Runnable {
    public final int id;
    public final java.lang.Object firstArg;
    public final int kind;

    public ForegroundAction(List list, int id, Throwable error) {
        this.kind = 0;
        Preconditions.checkNotNull(list, "initCallbacks cannot be null");
        // Copied so later changes to the caller's list do not change who gets notified.
        this.firstArg = new ArrayList<>(list);
        this.id = id;
    }

    public ForegroundAction(SystemForegroundService service, int notificationId) {
        this.kind = 1;
        this.firstArg = service;
        this.id = notificationId;
    }

    public final void run() {
        switch (kind) {
            case 0:
                ArrayList arrayList = (ArrayList) firstArg;
                int size = arrayList.size();
                int i = id;
                // Only LOAD_STATE_SUCCEEDED calls onInitialized; any other state just touches each
                // element, which still throws on a null element or one that is not an InitCallback.
                if (i != EmojiCompat.LOAD_STATE_SUCCEEDED) {
                    for (int i2 = 0; i2 < size; i2++) {
                        ((InitCallback) arrayList.get(i2)).getClass();
                    }
                    return;
                } else {
                    for (int i3 = 0; i3 < size; i3++) {
                        ((InitCallback) arrayList.get(i3)).onInitialized();
                    }
                    return;
                }
            // Any kind other than 0 is treated as a cancel.
            default:
                ((SystemForegroundService) firstArg).getSystemService(android.app.NotificationManager.class).cancel(id);
                return;
        }
    }
}
