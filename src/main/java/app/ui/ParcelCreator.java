package app.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

import java.util.ArrayList;

import n.U_2;

/**
 * One Creator for several Parcelable classes, chosen by type. createFromParcel and newArray must
 * map each index to the same class, and any type outside 0–6 falls to U_2.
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
                    ScrollSavedState savedState = new ScrollSavedState(parcel);
                    // The constructor's reads come first, then the int for scrollPosition. This
                    // order must match the writing side exactly.
                    savedState.scrollPosition = parcel.readInt();
                    return savedState;
                }
            case 1:
                return new P.b_2(parcel);
            case 2:
                {
                    P.o_2 o_ = new P.o_2();
                    o_.a = parcel.readString();
                    o_.b = parcel.readInt();
                    return o_;
                }
            case 3:
                {
                    // The fields are read in a fixed order, a through h. Reordering them misreads
                    // every later field. e, f and g are set to defaults first and then overwritten
                    // by the parcel.
                    P.q_2 q_ = new P.q_2();
                    q_.e = null;
                    q_.f = new ArrayList<>();
                    q_.g = new ArrayList<>();
                    q_.a = parcel.createTypedArrayList(P.s_2.CREATOR);
                    q_.b = parcel.createStringArrayList();
                    q_.c = parcel.createTypedArray(P.b_2.CREATOR);
                    q_.d = parcel.readInt();
                    q_.e = parcel.readString();
                    q_.f = parcel.createStringArrayList();
                    q_.g = parcel.createTypedArrayList(Bundle.CREATOR);
                    q_.h = parcel.createTypedArrayList(P.o_2.CREATOR);
                    return q_;
                }
            case 4:
                return new P.s_2(parcel);
            case 5:
                return new d.a(parcel);
            case 6:
                return new ParcelImpl(parcel);
            default:
                {
                    U_2 u_ = new U_2(parcel);
                    // Any nonzero byte reads as true.
                    u_.a = parcel.readByte() != 0;
                    return u_;
                }
        }
    }

    @Override
    public final Object[] newArray(int i) {
        switch (this.type) {
            case 0:
                return new ScrollSavedState[i];
            case 1:
                return new P.b_2[i];
            case 2:
                return new P.o_2[i];
            case 3:
                return new P.q_2[i];
            case 4:
                return new P.s_2[i];
            case 5:
                return new d.a[i];
            case 6:
                return new ParcelImpl[i];
            default:
                return new U_2[i];
        }
    }
}
