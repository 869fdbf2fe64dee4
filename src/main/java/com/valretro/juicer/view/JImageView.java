/*
 * Image view that binds a value taken from a JSON object. A string is loaded through Glide with a
 * 200 ms cross-fade, as a Uri when it starts with content and as a path otherwise; a Bitmap is set
 * directly; any other value is used as a resource id. A styled boolean attribute can give it a
 * background color, and then the image is loaded only when the binding passes loadResource.
 */
package com.valretro.juicer.view;

import app.res2.MiscIds;
import app.lib.res.Styleables;
import app.view.binding.ConfigurableView;
import app.view.binding.JsonHelper;
import app.view.binding.ViewConfig;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valretro.common.util.ContentUtils;

public class JImageView extends ImageView implements ConfigurableView {
    private ViewConfig config;
    private boolean hasBackground = false;

    /**
     * In the layout editor the config and attributes are skipped; bindData reads config.bindKey,
     * so it expects the runtime path.
     */
    public JImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.config = ViewConfig.fromAttributes(attrs);
            TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.JImageViewStyle);
            int count = ta.getIndexCount();
            // Only attributes actually set are scanned; hasBackground stays false unless the
            // background attribute is present and true.
            for (int i = 0; i < count; i++) {
                int attr = ta.getIndex(i);
                if (attr == Styleables.JImageViewBackground) {
                    hasBackground = ta.getBoolean(attr, false);
                }
            }
            ta.recycle();
            if (hasBackground) {
                setBackgroundColor(getContext().getResources().getColor(MiscIds.imageBackground));
            }
        }
    }

    // 加载图片资源
    private void loadImage(Object imageValue) {
        if (imageValue != null) {
            if (imageValue instanceof String) {
                String path = (String) imageValue;
                RequestBuilder<Drawable> builder;
                // Strings starting with content are turned into a Uri by ContentUtils; other
                // strings, such as file paths or URLs, go to Glide unchanged.
                if (path.startsWith("content")) {
                    Uri uri = ContentUtils.toUri(path);
                    builder = Glide.with(getContext().getApplicationContext()).load(uri);
                } else {
                    builder = Glide.with(getContext().getApplicationContext()).load(path);
                }
                builder
                        .transition(DrawableTransitionOptions.withCrossFade(200)).into(this);
            } else if (imageValue instanceof Bitmap) {
                setImageBitmap((Bitmap) imageValue);
            } else {
                // Any other non-null value is cast to Integer and used as a drawable resource id;
                // a value of another type throws ClassCastException.
                setImageResource((Integer) imageValue);
            }
        }
    }

    @Override
    public void bindData(JSONObject data, boolean loadResource) {
        Object imageValue = JsonHelper.getValueOr(data, config.bindKey, null);
        // A load still pending from an earlier binding of this recycled view is cancelled, so it
        // cannot replace the image set now.
        Glide.with(getContext().getApplicationContext()).clear(this);
        // 设置了背景时, 只有激活了loadResource才加载图片
        if (imageValue != null && (!hasBackground || loadResource)) {
            loadImage(imageValue);
        } else {
            // Reached for a null value and for a view with a background bound with loadResource
            // false; clearing the drawable leaves only the background showing.
            setImageDrawable(null);
        }
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }
}
