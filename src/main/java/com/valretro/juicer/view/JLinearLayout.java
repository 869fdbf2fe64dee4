/*
 * Container that takes part in binding only through its config, which is read from the XML
 * attributes and flagged recursive; bindData ignores the data, so binding leaves the layout itself
 * unchanged.
 */
package com.valretro.juicer.view;

import app.view.binding.ConfigurableView;
import app.view.binding.ViewConfig;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;

public class JLinearLayout extends LinearLayout implements ConfigurableView {
    private ViewConfig config;

    public JLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.config = ViewConfig.fromAttributes(attrs);
            // 递归
            this.config.recursive = true;
        }
    }

    @Override
    public void bindData(JSONObject data, boolean loadResource) {

    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }
}
