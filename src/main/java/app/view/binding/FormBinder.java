/*
 * Scans a view tree once at construction and indexes every ConfigurableView by its bind key, its
 * visibility expression and its enable expression, making itself the owner of each config. Views
 * that name a click handler get this object as their click listener. A click is then routed by
 * reflection to the method of that name on the object given to setTarget, so clicks do nothing
 * until setTarget is called.
 */
package app.view.binding;

import android.app.Activity;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormBinder implements View.OnClickListener {

    private View rootView;
    private Object target;
    private JSONObject data;

    /**
     * Each map groups views under one key, and a key can hold several views.
     */
    private Map<String, List<ConfigurableView>> bindKeyViews = new HashMap<>();
    private Map<String, List<ConfigurableView>> visibleViews = new HashMap<>();
    private Map<String, List<ConfigurableView>> enableViews = new HashMap<>();

    public FormBinder(Activity act) {
        this(act.getWindow().getDecorView());
    }

    public FormBinder(View rootView) {
        bindViews(rootView);
    }

    private void bindViews(View rootView) {
        this.rootView = rootView;
        this.data = new JSONObject();

        List<ConfigurableView> views = ViewCollector.collectConfigViews(rootView);
        for (ConfigurableView configView : views) {
            ViewConfig config = configView.getConfig();
            config.owner = this;

            // 数据绑定字段
            String bindKey = config.bindKey;
            if (bindKey != null) {
                List<ConfigurableView> vs = bindKeyViews.get(bindKey);
                if (vs == null) {
                    vs = new ArrayList<>();
                    bindKeyViews.put(config.bindKey, vs);
                }
                vs.add(configView);
            }
            // 可见性变更
            String visibleExpr = config.visibleExpr;
            if (visibleExpr != null) {
                // Removing the negation makes !a and a share one entry, so both views are found
                // under the same field path.
                visibleExpr = visibleExpr.replace("!", "");
                List<ConfigurableView> vs = visibleViews.get(visibleExpr);
                if (vs == null) {
                    vs = new ArrayList<>();
                    visibleViews.put(visibleExpr, vs);
                }
                vs.add(configView);
            }
            // 可用性变更
            String enableExpr = config.enableExpr;
            if (enableExpr != null) {
                enableExpr = enableExpr.replace("!", "");
                List<ConfigurableView> vs = enableViews.get(enableExpr);
                if (vs == null) {
                    vs = new ArrayList<>();
                    enableViews.put(enableExpr, vs);
                }
                vs.add(configView);
            }
            // click
            String clickMethod = config.clickHandler;
            if (clickMethod != null) {
                ((View) configView).setOnClickListener(this);
            }

        }
    }

    /**
     * The cast is unchecked, so a view of another type fails only where the caller uses the result
     * as E.
     */
    public <E> E findTypedView(int id, Class<E> cls) {
        return (E) rootView.findViewById(id);
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        if (this.target == null) return;
        try {
            // 按配置的方法名反射调用目标对象上参数为 View 的方法
            ConfigurableView configurableView = (ConfigurableView) view;
            // getDeclaredMethod searches only the target's own class, so a handler inherited from
            // a superclass is not found, and the method must take exactly one View. Any lookup or
            // invocation failure is printed and swallowed.
            Method method = target.getClass().getDeclaredMethod(configurableView.getConfig().clickHandler, View.class);
            method.setAccessible(true);
            method.invoke(target, view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
