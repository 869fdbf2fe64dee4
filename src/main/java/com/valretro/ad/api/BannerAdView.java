/*
 * Horizontal scroll container that, when inflated from XML, reads an optional adCount attribute
 * (default 1) and asks the current AdManager provider to load that many banners into itself.
 */
package com.valretro.ad.api;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import app.lib.ad.Styleable;

/**
 * 独立的 Banner 广告组件
 * 可以直接在XML布局中使用
 */
public class BannerAdView extends HorizontalScrollView {
    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skip ad loading in edit mode
        if (isInEditMode()) return;

        setScrollBarSize(0);
        int adCount = 1;
        TypedArray tp = context.obtainStyledAttributes(attrs, Styleable.BannerAdView);
        for (int i = 0, n = tp.getIndexCount(); i < n; i++) {
            int attr = tp.getIndex(i);
            if (attr == Styleable.BannerAdView_adCount) {
                adCount = tp.getInt(attr, 1);
            }
        }
        tp.recycle();
        // Runs inside the constructor, so AdManager.setProvider must have been called before any
        // layout holding this view is inflated.
        AdManager.getProvider().loadBanner(context, this, adCount);
    }
}
