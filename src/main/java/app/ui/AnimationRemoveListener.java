/*
 * Removes an animator's entry from the activity's markerAnimators once the animation is cancelled
 * or ends. The entry is keyed by the boxed request id.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import one.truetrace.app.MainActivity;

public final class AnimationRemoveListener extends AnimatorListenerAdapter {
   public final int requestId;
   public final MainActivity activity;

   public AnimationRemoveListener(MainActivity activity, int requestId) {
      super();
      this.activity = activity;
      this.requestId = requestId;
   }

   @Override
   public final void onAnimationCancel(Animator animator) {
      // Both callbacks remove the same key, so the entry is gone whichever way the animation
      // stops.
      this.activity.markerAnimators.remove(Integer.valueOf(this.requestId));
   }

   @Override
   public final void onAnimationEnd(Animator animator) {
      this.activity.markerAnimators.remove(Integer.valueOf(this.requestId));
   }
}
