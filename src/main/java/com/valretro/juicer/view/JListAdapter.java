package com.valretro.juicer.view;

import app.view.binding.BaseListAdapter;
import app.view.binding.ConfigurableView;
import app.view.binding.ViewBinder;
import app.view.binding.ViewCollector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Adapter of JListView. Each row's layout is the layout id held in ListItem.layoutId; the row's
 * ConfigurableViews are kept in its tag so JListView.refreshVisibleItem can rebind them.
 */
public class JListAdapter extends BaseListAdapter<JListView.ListItem> {
    /**
     * When false, rows are bound without loading resources such as images (set during a fling).
     */
    public boolean loadEnabled = true;
    private final int maxItemTypes;
    private final JListView listView;
    private JListView.OnListItemListener clickListener;

    public JListAdapter(Context context, int maxItemTypes, JListView listView) {
        super(context);
        this.maxItemTypes = maxItemTypes;
        this.listView = listView;
    }

    /**
     * Adds a row without notifying; callers call notifyDataSetChanged.
     */
    public void bindData(JListView.ListItem item, boolean loadResource) {
        addItem(item, false);
    }

    public void setClickListener(JListView.OnListItemListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        return maxItemTypes;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).itemType;
    }

    /**
     * Parts' tags hold the list position, headers included, as refreshVisibleItem stores it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JListView.ListItem item = items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(item.layoutId, parent, false);
            List<ConfigurableView> children = ViewCollector.collectConfigViews(convertView);
            convertView.setTag(children);
            // The listeners read the row position from the part's tag, so they are set once and
            // stay right when the row view is reused.
            for (ConfigurableView child : children) {
                if (child.getConfig().listPartClick) {
                    ((View) child).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) {
                                int listPosition = (Integer) v.getTag();
                                JListView.ListItem row = (JListView.ListItem) getItem(listPosition - listView.getHeaderViewsCount());
                                clickListener.onItemTouch(v, row.data, listPosition);
                            }
                        }
                    });
                }
                if (child.getConfig().listPartLongClick) {
                    ((View) child).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (clickListener != null) {
                                int listPosition = (Integer) v.getTag();
                                JListView.ListItem row = (JListView.ListItem) getItem(listPosition - listView.getHeaderViewsCount());
                                clickListener.onItemLongClick(v, row.data, listPosition);
                            }
                            return true;
                        }
                    });
                }
            }
        }
        List<ConfigurableView> children = (List<ConfigurableView>) convertView.getTag();
        for (ConfigurableView child : children) {
            ViewBinder.apply(child, item.data, loadEnabled);
            if (child.getConfig().listPartClick || child.getConfig().listPartLongClick) {
                ((View) child).setTag(position + listView.getHeaderViewsCount());
            }
        }
        return convertView;
    }
}
