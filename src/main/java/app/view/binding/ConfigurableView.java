/*
 * Contract for views that bind themselves to JSON data and expose the ViewConfig parsed from their
 * attributes.
 */
package app.view.binding;

import com.alibaba.fastjson.JSONObject;

public interface ConfigurableView {
    void bindData(JSONObject data, boolean loadResource);

    ViewConfig getConfig();
}
