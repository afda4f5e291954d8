package com.cysaza.qditorvix;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * Stands in for the phone's ViewAnimator.showNext(): Robolectric 4.18's divides by the child count,
 * so a flipper without children (Home with no banners) throws, where a phone stays on child 0.
 */
@Implements(ViewAnimator.class)
public class ShadowViewAnimatorNext extends ShadowViewAnimator {

	@Implementation
	@Override
	protected void showNext() {
		if (((ViewAnimator) realView).getChildCount() > 0) {
			super.showNext();
		}
	}
}
