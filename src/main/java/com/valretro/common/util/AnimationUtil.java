/*
 * Fades a view from fully opaque to fully transparent with an AlphaAnimation and forwards the
 * animation's lifecycle events to an optional AnimationCallback. fadeOut builds and starts the
 * animation, and bindListener attaches a listener only when a callback is given, so a null
 * callback just runs the fade.
 */
package com.valretro.common.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationUtil {

    /**
     * 透明度从1->0的渐变动画
     * @param duration 动画持续时间，毫秒
     * @param fillAfter 动画执行完后是否保持结束时的状态
     */
    public static void fadeOut(View view, int duration, boolean fillAfter, AnimationCallback callback) {
        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
        // The int is taken as milliseconds, e.g. 300 fades the view out over 0.3 s.
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        bindListener(animation, callback);
        view.startAnimation(animation);
    }

    private static void bindListener(Animation ani, AnimationCallback callback) {
        if (callback != null) {
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {
                    callback.onAnimationRepeat(animation);
                }
                @Override
                public void onAnimationStart(Animation animation) {
                    callback.onAnimationStart(animation);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    callback.onAnimationEnd(animation);
                }
            });
        }
    }

    /**
     * Only onAnimationEnd must be implemented; the repeat and start hooks do nothing by default,
     * so callers override just the events they need.
     */
    public static abstract class AnimationCallback {
        public abstract void onAnimationEnd(Animation animation);

        public void onAnimationRepeat(Animation animation){};

        public void onAnimationStart(Animation animation){};
    }
}
