package app.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

// Estado guardado de una vista desplazable: su posicion.
public class ScrollSavedState extends View.BaseSavedState {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<ScrollSavedState> CREATOR = new ParcelCreator(0);
    public int scrollPosition;

    /** ParcelCreator lee scrollPosition despues. */
    public ScrollSavedState(Parcel source) {
        super(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(scrollPosition);
    }
}
