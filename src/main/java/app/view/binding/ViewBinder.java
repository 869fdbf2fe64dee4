/*
 * Applies one JSON object to one ConfigurableView in a fixed order: data binding, visibility,
 * enabled state, background, height and width. Each step is driven by its own ViewConfig field and
 * skipped when that field is null. An exception is printed and skips every later step.
 */
package app.view.binding;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

public class ViewBinder {
    public static void apply(ConfigurableView configView, JSONObject json, boolean loadResource) {
        try {
            // binding
            if (configView.getConfig().bindKey != null) {
                configView.bindData(json, loadResource);
            }
            // visible
            if (configView.getConfig().visibleExpr != null) {
                View v = (View) configView;
                boolean visible;
                // A leading ! negates the looked-up flag. A missing path counts as false, so a
                // view set to !flag shows when flag is absent, and one set to flag hides.
                if (configView.getConfig().visibleExpr.charAt(0) == '!') {
                    visible = !JsonHelper.getBoolean(json, configView.getConfig().visibleExpr.substring(1), false);
                } else {
                    visible = JsonHelper.getBoolean(json, configView.getConfig().visibleExpr, false);
                }
                v.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            // enable
            if (configView.getConfig().enableExpr != null) {
                View v = (View) configView;
                boolean enable;
                // Same rule as visibility: a missing path gives false, which ! turns into true.
                if (configView.getConfig().enableExpr.charAt(0) == '!') {
                    enable = !JsonHelper.getBoolean(json, configView.getConfig().enableExpr.substring(1), false);
                } else {
                    enable = JsonHelper.getBoolean(json, configView.getConfig().enableExpr, false);
                }
                v.setEnabled(enable);
            }
            // background
            if (configView.getConfig().backgroundExpr != null) {
                View v = (View) configView;
                // Unlike the flags, this key is read at the top level, not as a dotted path. A
                // missing key gives 0, which clears the background.
                int bgResId = json.getIntValue(configView.getConfig().backgroundExpr);
                if (bgResId > 0) {
                    v.setBackground(v.getContext().getDrawable(bgResId));
                } else {
                    v.setBackground(null);
                }
            }
            // Height
            if (configView.getConfig().heightExpr != null) {
                View v = (View) configView;
                ViewGroup.LayoutParams params = v.getLayoutParams();
                // The top-level value is used directly as the layout height, and a missing key
                // gives 0. The view must already have layout params, because they are read and
                // written back.
                params.height = json.getIntValue(configView.getConfig().heightExpr);
                v.setLayoutParams(params);
            }
            // Width
            if (configView.getConfig().widthExpr != null) {
                View v = (View) configView;
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.width = json.getIntValue(configView.getConfig().widthExpr);
                v.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
