package unnamed;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Page-turn animations for the reading page's ViewSwitcher, built in code: the new page slides in
 * from one side while the old one slides out to the other. The "page" and "slide" names give the
 * same animations.
 */
public class PageAnimations {
	/**
	 * In milliseconds; the same for every turn.
	 */
	public static final long DURATION = 300;

	public static Animation slideNextIn() {
		// Positive fractions lie to the right of the parent. Next enters from the right and leaves
		// to the left; previous does the reverse.
		return slide(1.0f, 0.0f);
	}

	public static Animation slideNextOut() {
		return slide(0.0f, -1.0f);
	}

	public static Animation slidePreviousIn() {
		return slide(-1.0f, 0.0f);
	}

	public static Animation slidePreviousOut() {
		return slide(0.0f, 1.0f);
	}

	public static Animation nextPageIn() {
		return slideNextIn();
	}

	public static Animation nextPageOut() {
		return slideNextOut();
	}

	public static Animation previousPageIn() {
		return slidePreviousIn();
	}

	public static Animation previousPageOut() {
		return slidePreviousOut();
	}

	/** A horizontal move between the given fractions of the parent's width. */
	public static Animation slide(float fromX, float toX) {
		// Y stays 0 in both, so the move is horizontal only. Fractions are of the parent's width:
		// 1.0 is one full width.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(DURATION);
		return animation;
	}
}
