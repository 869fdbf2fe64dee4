/*
 * Material button that takes part in binding only by carrying a ViewConfig read from its XML
 * attributes, which is skipped in the layout editor; bindData ignores the data, so binding never
 * changes the button.
 */
package com.valretro.juicer.view;

import app.view.binding.ConfigurableView;
import app.view.binding.ViewConfig;

import android.content.Context;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.button.MaterialButton;

public class JMaterialButton extends MaterialButton implements ConfigurableView {
    private ViewConfig config;

    public JMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.config = ViewConfig.fromAttributes(attrs);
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
