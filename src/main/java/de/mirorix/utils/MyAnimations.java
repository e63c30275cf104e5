/*
 * Builds new animation objects for sliding whole views horizontally in and out and for fading list
 * rows in from the side. The four slide animations move by one full parent width over 250 ms with
 * an accelerating curve. The two list variants combine a fade-in with a slide of the same
 * duration, so both finish together.
 */
package de.mirorix.utils;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

/**
 * Provide different predefined animations.
 */

public class MyAnimations {
	
	/**
	 * Erzeugt eine Animation,
	 * die von rechts neu reinfliegt
	 */
	public static Animation inFromRight() {
		// X goes from one parent width to the right, just off the right edge, to the view's own
		// position; Y stays at 0.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(250);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}
	
	/**
	 * Erzeugt eine Animation,
	 * die nach links verschwindet
	 */
	public static Animation outToLeft() {
		// X goes from the view's own position to one parent width to the left, ending fully off
		// the left edge.
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(250);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}
	
	/**
	 * Erzeugt eine Animation,
	 * die von links neu reinfliegt
	 */
	public static Animation inFromLeft() {
		// Mirror of inFromRight: starts one parent width to the left.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(250);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}
	
	/**
	 * Erzeugt eine Animation,
	 * die nach rechts verschwindet
	 */
	public static Animation outToRight() {
		// Mirror of outToLeft: ends one parent width to the right.
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(250);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}
	
	public static LayoutAnimationController getListLayoutAnimController() {
		// true makes every child use the set's interpolator.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		// Starts 70% of the parent width to the right and ends at the row's own position.
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.7f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		// Each row waits 300 ms, and the controller adds 0.6 of the 500 ms duration, which is 300
		// ms, per row index. Example: the third row starts at 300 + 2 * 300 = 900 ms.
		set.setStartOffset(300);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.6f); // delay between list rows

		return controller;
	}
	
	/**
	 * Single-item version of the list fade-and-slide: it runs 400 ms, starts half the parent width
	 * to the right and has no start offset.
	 */
	public static AnimationSet getListItemAnimationSet() {

		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(400);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(400);
		set.addAnimation(animation);

		return set;
	}


}
