/*
 * Builds BottomSheetState objects from parcels and sizes arrays of them. Both createFromParcel
 * forms go to the same constructor and differ only in the class loader.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.state.BottomSheetState;

/** The CREATOR of the app's parcelables; kind 7 reads a BottomSheetState, the one kind made. */
public final class ParcelableCreator implements Parcelable.ClassLoaderCreator<BottomSheetState> {
    public final int kind;

    public ParcelableCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public BottomSheetState createFromParcel(Parcel parcel, ClassLoader loader) {
        // The caller's loader is passed through to the state's constructor.
        return new BottomSheetState(parcel, loader);
    }

    @Override
    public BottomSheetState createFromParcel(Parcel parcel) {
        // Without a loader, null is passed.
        return new BottomSheetState(parcel, null);
    }

    @Override
    public BottomSheetState[] newArray(int size) {
        return new BottomSheetState[size];
    }
}
