/*
 * Slides a view horizontally into its laid-out place over 500 ms, starting Record * x pixels away.
 */
package com.cysaza.qditorvix.editeffect;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class BottomGroupAnimationManager {


	public static void  AnimationManager( int Record, float x, View rb ){//动画
		// Example: Record 3 and x 40 start the view 120 px right of its place.
		Animation translate = new TranslateAnimation(
				(Record)*x, 0f, 0f, 0f);

		translate.setDuration(500);
		rb.startAnimation(translate);
		translate.setFillAfter(true);
	}
	public static void  AnimationManagerY( float y, View frama ){//动画

	}


}
