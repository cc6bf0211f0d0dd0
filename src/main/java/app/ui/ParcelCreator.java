/*
 * Reconstructs objects from a Parcel for one type code fixed at construction. Code 0 builds a
 * ScrollSavedState here, while codes 5 and 6 hand the parcel to library creators.
 */
package app.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

import java.util.ArrayList;

import androidx.activity.result.ActivityResult;

/**
 * One Creator for several Parcelable classes, chosen by type. createFromParcel and newArray must
 * map each index to the same class: 0, 5 and 6; any other type throws.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int type;

    public ParcelCreator(int i) {
        this.type = i;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (this.type) {
            case 0:
                {
                    // The int is read after the ScrollSavedState constructor's own reads, so
                    // scrollPosition must be written at that same position in the parcel.
                    ScrollSavedState savedState = new ScrollSavedState(parcel);
                    savedState.scrollPosition = parcel.readInt();
                    return savedState;
                }
            case 5:
                // Delegates entirely, so the parcel layout is whatever ActivityResult writes; code
                // 6 does the same through ParcelImpl.
                return ActivityResult.CREATOR.createFromParcel(parcel);
            case 6:
                return ParcelImpl.CREATOR.createFromParcel(parcel);
            default:
                {
                    throw new IllegalArgumentException("Tipo de Parcelable desconocido: " + this.type);
                }
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (this.type) {
            case 0:
                return new ScrollSavedState[size];
            case 5:
                return new ActivityResult[size];
            case 6:
                return new ParcelImpl[size];
            default:
                throw new IllegalArgumentException("Tipo de Parcelable desconocido: " + this.type);
        }
    }
}
