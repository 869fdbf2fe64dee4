/*
 * Collects the ConfigurableView instances in a view tree, including the root itself, in
 * depth-first order with each parent before its children.
 */
package app.view.binding;

import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

/**
 * 查找入参rootView子集里所有实现ConfigurableView的View
 */
public final class ViewCollector {

    public static List<ConfigurableView> collectConfigViews(View v) {
        List<ConfigurableView> configViews = new LinkedList<>();
        collectInto(v, configViews);
        return configViews;
    }

    private static void collectInto(View v, List<ConfigurableView> configViews) {
        boolean isConfig = v instanceof ConfigurableView;
        if (isConfig) configViews.add((ConfigurableView) v);
        // 递归循环所有子集
        if (v instanceof ViewGroup && (!isConfig || ((ConfigurableView) v).getConfig().recursive)) {
            ViewGroup vp = (ViewGroup) v;
            for (int index = 0, l = vp.getChildCount(); index < l; index++) {
                collectInto(vp.getChildAt(index), configViews);
            }
        }
    }

}
