/*
 * Text view that shows the value its ViewConfig binding key selects from a JSON object, converted
 * with String.valueOf, or an empty string when that value is null; the config is read from XML
 * attributes except in the layout editor.
 */
package com.valretro.juicer.view;

import app.view.binding.ConfigurableView;
import app.view.binding.JsonHelper;
import app.view.binding.ViewConfig;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

public class JTextView extends TextView implements ConfigurableView {
    private ViewConfig config;

    public JTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.config = ViewConfig.fromAttributes(attrs);
        }
    }

    @Override
    public void bindData(JSONObject data, boolean loadResource) {
        Object value = JsonHelper.getValueOr(data, config.bindKey, null);
        setText(value != null ? String.valueOf(value) : "");
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }
}
