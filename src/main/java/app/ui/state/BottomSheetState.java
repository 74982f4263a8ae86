/*
 * Saved view state for a Material bottom sheet, stored on top of the parent saved state. It
 * captures the peek height, the expanded offset and the fit-to-contents, hideable and
 * skip-collapsed flags. One constructor snapshots a BottomSheetBehavior, and the Parcel
 * constructor and writeToParcel must handle the fields in the same order.
 */
package app.ui.state;

import app.parcel.ParcelableCreator;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class BottomSheetState extends androidx.customview.view.AbsSavedState {
   public final int peekHeight;
   public final int expandedOffset;
   public final boolean fitToContents;
   public final boolean hideable;
   public final boolean skipCollapsed;
   public static final Parcelable.Creator<BottomSheetState> CREATOR = new ParcelableCreator(7);

   public BottomSheetState(Parcel parcel, ClassLoader loader) {
      super(parcel, loader);
      this.peekHeight = parcel.readInt();
      this.expandedOffset = parcel.readInt();
      // Booleans travel as ints, and only 1 reads as true, so any other value restores false.
      this.fitToContents = parcel.readInt() == 1;
      this.hideable = parcel.readInt() == 1;
      this.skipCollapsed = parcel.readInt() == 1;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int n) {
      // The parent state is written first, and super(parcel, loader) reads it first, which keeps
      // the fields after it in step.
      super.writeToParcel(parcel, n);
      parcel.writeInt(this.peekHeight);
      parcel.writeInt(this.expandedOffset);
      parcel.writeInt(this.fitToContents ? 1 : 0);
      parcel.writeInt(this.hideable ? 1 : 0);
      parcel.writeInt(this.skipCollapsed ? 1 : 0);
   }

   /**
    * Captures the behaviour's current settings when the view saves its state.
    */
   public BottomSheetState(AbsSavedState absSavedState, BottomSheetBehavior<?> bottomSheetBehavior) {
      super(absSavedState);
      this.peekHeight = bottomSheetBehavior.getPeekHeight();
      this.expandedOffset = bottomSheetBehavior.getExpandedOffset();
      this.fitToContents = bottomSheetBehavior.isFitToContents();
      this.hideable = bottomSheetBehavior.isHideable();
      this.skipCollapsed = bottomSheetBehavior.getSkipCollapsed();
   }
}
