/*
 * List view whose rows are built from JSON data by a JListAdapter. bindItem wraps the data with
 * its layout id and a view type and hands it to the adapter, whose type count is fixed from an XML
 * attribute. The scroll listener turns the adapter's loadEnabled off during a fling when scroll
 * optimization is on, turns it on again on touch or idle, and re-binds the visible rows on idle.
 * Click and long-click handlers subtract the header views from the position and pass that row's
 * data to the OnListItemListener.
 */
package com.valretro.juicer.view;

import app.lib.res.Styleables;
import app.view.binding.ConfigurableView;
import app.view.binding.ViewBinder;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JListView extends ListView {
    /**
     * Read once in the constructor and passed to the adapter; getItemType throws when a layout's
     * type number reaches it.
     */
    private int maxItemTypes = 1;
    /**
     * Maps layout id to view type. Types are numbered by map size, and getItemType is synchronized
     * so that two layouts cannot get the same number.
     */
    private Map<Integer, Integer> itemTypeMap = new ConcurrentHashMap<>();
    private OnListItemListener clickListener;
    private OnListScrollListener scrollListener;
    private JListAdapter adapter;
    /**
     * When true, a fling pauses resource loading, and the idle state re-binds the visible rows.
     */
    private boolean scrollOptimize = false;

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.JListViewStyle
            );
            int count = ta.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = ta.getIndex(i);
                if (attr == Styleables.JListViewMaxItemTypes) {
                    maxItemTypes = ta.getInt(attr, 1);
                }
            }
            ta.recycle();
            // The adapter is created after the attribute is read, so it gets the final type count;
            // it also keeps a reference to this list.
            this.adapter = new JListAdapter(context, maxItemTypes, this);
            setAdapter(adapter);
            // 为ListView注册一个滚动监听器
            setOnScrollListener(new OnScrollListener() {
                // 滚动事件
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (scrollListener != null) {
                        // 滚动监听没有可调用的回调
                        throw new NullPointerException();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        // 空闲状态，也就是滑动停止了
                        case OnScrollListener.SCROLL_STATE_IDLE:
                            // Loading is turned back on before the re-bind, so rows bound during a
                            // fling get their resources now.
                            adapter.loadEnabled = true;
                            if (scrollOptimize) {
                                for (int i = getFirstVisiblePosition(); i <= getLastVisiblePosition(); i++) {
                                    refreshVisibleItem(i);
                                }
                            }
                            // 滚动到底部
                            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                                if (scrollListener != null) {
                                    throw new NullPointerException();
                                }
                            }
                            // 滚动到顶部
                            else if (getFirstVisiblePosition() == 0) {
                                if (scrollListener != null) {
                                    throw new NullPointerException();
                                }
                            }
                            break;
                        // 手指拖动ListView滑动
                        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            // Touch scrolling turns loading on whether or not optimization is
                            // enabled.
                            adapter.loadEnabled = true;
                            break;
                        // 手指离开后的惯性滑动
                        case OnScrollListener.SCROLL_STATE_FLING:
                            if (scrollOptimize) {
                                // Without optimization a fling leaves loadEnabled as it was.
                                adapter.loadEnabled = false;
                            }
                            break;
                    }
                    if (scrollListener != null) {
                        throw new NullPointerException();
                    }
                }
            });
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (clickListener != null) {
                        // position 包括headerview, 需要减去headerview的数量
                        int index = position - getHeaderViewsCount();
                        ListItem item = (ListItem) adapter.getItem(index);
                        clickListener.onItemClick(view, item.data, position);
                    }
                }
            });
            setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // performLongClick runs on the list before the listener; returning true
                    // consumes the event, so no item click follows.
                    performLongClick();
                    if (clickListener != null) {
                        // position 包括headerview, 需要减去headerview的数量
                        int index = position - getHeaderViewsCount();
                        ListItem item = (ListItem) adapter.getItem(index);
                        clickListener.onItemLongClick(view, item.data, position);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Gives each row layout its own type in order of first request. Three layouts get types 0, 1,
     * 2, so with maxItemTypes 3 a fourth distinct layout throws. The mapping is never cleared.
     */
    private synchronized int getItemType(int layoutId) {
        Integer type = itemTypeMap.get(layoutId);
        if (type == null) {
            type = itemTypeMap.size();
            itemTypeMap.put(layoutId, type);
        }
        // The limit is checked on every call, so a layout mapped at or past the limit throws each
        // time it is requested.
        if (type >= maxItemTypes) {
            throw new RuntimeException("JListView itemType类型超过" + maxItemTypes);
        }
        return type;
    }

    /**
     * Each call goes through getItemType, so binding a row with a new layout can throw before the
     * adapter sees the row.
     */
    public void bindItem(JSONObject data, int layoutId, boolean loadResource) {
        ListItem item = createItem(data, layoutId);
        adapter.bindData(item, loadResource);
    }

    protected ListItem createItem(JSONObject data, int layoutId) {
        ListItem item = new ListItem();
        item.layoutId = layoutId;
        item.itemType = getItemType(layoutId);
        item.data = data;
        return item;
    }

    @Override
    public JListAdapter getAdapter() {
        return adapter;
    }

    // 取得滚动高度
    public int getScrollHeight() {
        // Assumes every row is as tall as the first visible child: with 120 px rows, first visible
        // position 4 and that child's top at -30, the result is 30 + 4 * 120 = 510; with no
        // children it is 0.
        View firstRow = getChildAt(0);
        if (firstRow == null) {
            return 0;
        }
        int scrollY = -firstRow.getTop();
        int itemHeight = firstRow.getHeight();
        int position = getFirstVisiblePosition();
        // 滚动高度 = 首个可见元素的偏移 + position乘以一个元素的高度
        return scrollY + position * itemHeight;
    }

    public void refreshVisibleItem(int position) {
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        // Positions outside the visible window are ignored; the child index is the position
        // counted from the first visible row.
        if (position >= first && position <= last) {
            View view = getChildAt(position - first);
            // The row's tag holds its bindable child views; a row with a null tag is skipped.
            List<ConfigurableView> children = (List<ConfigurableView>) view.getTag();
            if (children != null) {
                for (ConfigurableView child : children) {
                    // Each part is re-bound with the adapter's current loadEnabled, so resources
                    // load only if loading is on at that moment.
                    ListItem item = (ListItem) adapter.getItem(position - getHeaderViewsCount());
                    ViewBinder.apply(child, item.data, adapter.loadEnabled);
                    // 绑定部件的点击事件
                    if (child.getConfig().listPartClick) {
                        ((View) child).setTag(position);
                    }
                    if (child.getConfig().listPartLongClick) {
                        ((View) child).setTag(position);
                    }
                }
            }
        }
    }

    public void setOnListClickListener(OnListItemListener listener) {
        // The listener is kept here for whole-row clicks and is also handed to the adapter.
        this.clickListener = listener;
        this.adapter.setClickListener(listener);
    }

    public void setOnListScrollListener(OnListScrollListener listener) {

    }

    // 激活滚动时的性能优化
    public void setScrollOptimize(boolean scrollOptimize) {
        this.scrollOptimize = scrollOptimize;
    }

    /**
     * layoutId is the row's layout, and itemType comes from getItemType.
     */
    public static class ListItem {
        public int layoutId;
        public int itemType;
        public JSONObject data;
    }

    /**
     * Only onItemClick has to be implemented; the other callbacks do nothing by default, and of
     * those this class calls only onItemLongClick.
     */
    public static abstract class OnListItemListener {
        public abstract void onItemClick(View view, JSONObject data, int position);

        public void onItemLongClick(View view, JSONObject data, int position) {
        }

        // 触摸瞬间
        public void onItemTouch(View view, JSONObject data, int position) {
        }

        public void onItemDoubleClick(View view, JSONObject data, int position) {
        }
    }

    public static abstract class OnListScrollListener {

    }
}
