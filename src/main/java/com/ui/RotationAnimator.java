/*
 * Plays a half-second rotation of a view about its center and keeps the end angle after it
 * finishes.
 */
package com.ui;

import android.view.View;
import android.view.animation.RotateAnimation;

public class RotationAnimator {
	public static void animateRotation(View view, int oldRotation, int newRotation){
		if(view != null) {
			// A 270-degree gap becomes a 90-degree turn the other way, so 270 to 0 animates to
			// 360.
			if (oldRotation - newRotation == 270) {
				newRotation = oldRotation + 90;
			} else if(oldRotation - newRotation == -270) {
				newRotation = oldRotation - 90;
			}
			
			final RotateAnimation rotateAnimation 
				= new RotateAnimation(oldRotation, newRotation, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			
			rotateAnimation.setDuration(500);
			rotateAnimation.setFillAfter(true);

			view.clearAnimation();
			view.startAnimation(rotateAnimation);
		}
	}
}
