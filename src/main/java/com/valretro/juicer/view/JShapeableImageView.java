/*
 * Shapeable image view that binds an image from a JSON value and can round all four corners from a
 * styled radius attribute. A string is loaded through Glide with a 200 ms cross-fade, any other
 * non-null value is used as a resource id, and a null value clears the image. A pending Glide load
 * is cleared on each binding first.
 */
package com.valretro.juicer.view;

import app.lib.res.Styleables;
import app.view.binding.ConfigurableView;
import app.view.binding.JsonHelper;
import app.view.binding.ViewConfig;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;

public class JShapeableImageView extends ShapeableImageView implements ConfigurableView {
    private ViewConfig config;

    public JShapeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The config and attributes are read here even in the layout editor, since there is no
        // edit-mode check.
        this.config = ViewConfig.fromAttributes(attrs);
        // 自定义属性
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.JShapeableImageViewStyle);
        int count = ta.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = ta.getIndex(i);
            // Only the first corner radius attribute is used, and 0 or less leaves the shape
            // unchanged. All four corners are rounded.
            if (attr == Styleables.JShapeableImageViewCornerRadius) {
                // A dimension such as 8dp is converted to whole pixels for the screen density,
                // e.g. 16 px at density 2.
                int radius = ta.getDimensionPixelSize(attr, 0);
                if (radius > 0) {
                    // 设置所有圆角半径
                    setShapeAppearanceModel(getShapeAppearanceModel().toBuilder()
                            .setAllCorners(CornerFamily.ROUNDED, radius)
                            .build());
                }
                break;
            }
        }
        ta.recycle();
    }

    @Override
    public void bindData(JSONObject data, boolean loadResource) {
        Object imageValue = JsonHelper.getValueOr(data, config.bindKey, null);
        // A load still pending from an earlier binding of this recycled view is cancelled, so it
        // cannot replace the image set now.
        Glide.with(getContext().getApplicationContext()).clear(this);
        if (imageValue != null) {
            if (imageValue instanceof String) {
                String path = (String) imageValue;
                // Every string, including one starting with content, goes to Glide unchanged.
                Glide.with(getContext().getApplicationContext()).load(path).
                        transition(new DrawableTransitionOptions().crossFade(200))
                        .into(this);
            } else {
                // Any non-string value is cast to Integer; a Bitmap or another type throws
                // ClassCastException.
                setImageResource((Integer) imageValue);
            }
        } else {
            // Resource id 0 leaves the view with no drawable.
            setImageResource(0);
        }
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }
}
