/*
 * Builds paired in and out animations for switching content, each a new AnimationSet per call so
 * callers can run them independently. Each push pair shares one duration, as does each fade pair,
 * so the old and new content move together. The hyperspace pair is timed so that the new content
 * fades in only after the old has stretched and vanished. Translations are fractions of the parent
 * (P), and pivots sit at the view's own centre (S).
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * 广告栏切换动画，在代码中构建（不依赖xml动画资源）。
 * 时长取自系统的 config_shortAnimTime / config_mediumAnimTime / config_longAnimTime。
 */
public class AnimationFactory {

	/**
	 * With P, 1.0f is one full parent width or height.
	 */
	private static final int P = Animation.RELATIVE_TO_PARENT;
	private static final int S = Animation.RELATIVE_TO_SELF;

	/** 淡入 */
	public static AnimationSet fadeIn(Context context) {
		// true makes every child use this set's interpolator.
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(new DecelerateInterpolator());
		set.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		set.setDuration(longTime(context));
		return set;
	}

	/** 淡出 */
	public static AnimationSet fadeOut(Context context) {
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
		set.setDuration(longTime(context));
		return set;
	}

	/** 从下方顶上来 */
	public static AnimationSet pushUpIn(Context context) {
		AnimationSet set = new AnimationSet(true);
		// Starts one parent height below and ends in place while fading in.
		set.addAnimation(new TranslateAnimation(P, 0, P, 0, P, 1.0f, P, 0));
		set.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		set.setDuration(mediumTime(context));
		return set;
	}

	/** 向上顶出 */
	public static AnimationSet pushUpOut(Context context) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new TranslateAnimation(P, 0, P, 0, P, 0, P, -1.0f));
		set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
		set.setDuration(mediumTime(context));
		return set;
	}

	/** 从右侧推入 */
	public static AnimationSet pushLeftIn(Context context) {
		AnimationSet set = new AnimationSet(true);
		// Starts one parent width to the right.
		set.addAnimation(new TranslateAnimation(P, 1.0f, P, 0, P, 0, P, 0));
		set.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		set.setDuration(mediumTime(context));
		return set;
	}

	/** 向左推出 */
	public static AnimationSet pushLeftOut(Context context) {
		AnimationSet set = new AnimationSet(true);
		// Ends one parent width to the left.
		set.addAnimation(new TranslateAnimation(P, 0, P, -1.0f, P, 0, P, 0));
		set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
		set.setDuration(mediumTime(context));
		return set;
	}

	/** 旧内容飞走之后，新内容才渐显（开始时间与 hyperspaceOut 的总时长相同） */
	public static AnimationSet hyperspaceIn(Context context) {
		// false lets each child keep its own interpolator and timing.
		AnimationSet set = new AnimationSet(false);
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(shortTime(context));
		// Example: with a short time of 200 ms and a medium time of 400 ms, the fade starts at 600
		// ms, when the vanish in hyperspaceOut ends, and lasts 200 ms.
		alpha.setStartOffset(mediumTime(context) + shortTime(context));
		set.addAnimation(alpha);
		return set;
	}

	/** 先拉伸，再一边旋转一边缩小到消失 */
	public static AnimationSet hyperspaceOut(Context context) {
		AnimationSet set = new AnimationSet(false);
		// Widens to 1.4 times and flattens to 0.6 times around the centre over the medium time.
		ScaleAnimation stretch = new ScaleAnimation(1.0f, 1.4f, 1.0f, 0.6f, S, 0.5f, S, 0.5f);
		stretch.setInterpolator(new AccelerateInterpolator());
		stretch.setDuration(mediumTime(context));
		set.addAnimation(stretch);

		AnimationSet vanish = new AnimationSet(true);
		vanish.setInterpolator(new AccelerateInterpolator());
		// 拉伸的结果保持着，这里在其上从原大小缩到 0
		vanish.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, S, 0.5f, S, 0.5f));
		// Turns 45 degrees counter-clockwise around the centre while shrinking.
		vanish.addAnimation(new RotateAnimation(0, -45, S, 0.5f, S, 0.5f));
		vanish.setDuration(shortTime(context));
		// Starts when the stretch ends.
		vanish.setStartOffset(mediumTime(context));
		set.addAnimation(vanish);
		return set;
	}

	/**
	 * Read on every call, so durations follow the current resources.
	 */
	private static int shortTime(Context context) {
		return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	private static int mediumTime(Context context) {
		return context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
	}

	private static int longTime(Context context) {
		return context.getResources().getInteger(android.R.integer.config_longAnimTime);
	}
}
