/*
 * Hooks into fragment transition animations: it obtains the animation for a transaction, marks the
 * fragment as animating, and attaches a listener that forwards start, end and repeat events to
 * three overridable hooks. The end event clears animating before its hook runs, so subclasses can
 * hold back work until the transition has finished.
 */
package com.torvarel.kisskiss;

import android.support.v4.app.Fragment;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

public class AnimatedFragment extends Fragment {
	protected boolean animating = false;

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation result = super.onCreateAnimation(transit, enter, nextAnim);
		// When the superclass supplies no animation, the resource id in nextAnim is loaded
		// instead; nextAnim 0 means no resource was given, so the result stays null and nothing is
		// listened to.
		if (result == null && nextAnim != 0) {
			result = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		}

		if (result != null) {
			// Set before any listener is attached and cleared only when a listened animation ends,
			// so subclasses can check it during the transition.
			animating = true;
			// In a set only TranslateAnimation children get the listener; a set without one, such
			// as a fade, is listened to as a whole.
			if (result instanceof AnimationSet) {
				AnimationSet as = (AnimationSet) result;
				boolean listened = false;
				for (Animation anim : as.getAnimations()) {
					if (anim instanceof TranslateAnimation) {
						// Each TranslateAnimation child gets its own listener, so a set with two
						// of them runs the hooks twice and animating is cleared by whichever child
						// ends first.
						listenToAnimation(anim);
						listened = true;
					}
				}
				if (!listened) {
					listenToAnimation(as);
				}
			} else {
				listenToAnimation(result);
			}
		}

		return result;
	}

	private void listenToAnimation(Animation anim) {
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				onAnimationStarted();
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Cleared before the hook, so onAnimationEnded already sees animating as false.
				animating = false;
				onAnimationEnded();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				onAnimationRepeated();
			}

		});
	}

	/**
	 * Empty by default; subclasses override these to react to the transition.
	 */
	protected void onAnimationStarted() {

	}

	protected void onAnimationEnded() {

	}

	protected void onAnimationRepeated() {

	}
}
