/*
 * Holds the binding settings a ConfigurableView reads from its XML attributes. fromAttributes
 * fills it, and FormBinder, ViewBinder and ViewCollector then read it.
 */
package app.view.binding;

import android.util.AttributeSet;

public class ViewConfig {
    /**
     * 绑定的数据字段
     */
    public String bindKey;
    /**
     * 有效的数据字段
     */
    public boolean formField;
    /**
     * view点击方法
     */
    public String clickHandler;
    /**
     * visible
     */
    public String visibleExpr;
    /**
     * enable
     */
    public String enableExpr;
    /**
     * background
     */
    public String backgroundExpr;
    /**
     * Top-level JSON keys whose integer values ViewBinder writes as the layout height and width.
     */
    public String heightExpr;
    public String widthExpr;
    /**
     * 递归读取viewgroup
     */
    public boolean recursive = false;
    /**
     * Read from jvalidateMinLength and jvalidateMaxLength, and 0 when absent.
     */
    public int minLength = 0;
    public int maxLength = 0;
    public String validateMessage;
    /**
     * 表单控制对象
     */
    public FormBinder owner;

    /**
     * Set from jlistPartClick and jlistPartLongClick, and false by default.
     */
    public boolean listPartClick = false;
    public boolean listPartLongClick = false;

    /**
     * Matches each attribute by its exact name and ignores unknown ones, so a null set or an
     * absent attribute leaves the default. A boolean that fails to parse falls back to false, and
     * an int to 0. If a name repeats, the last value wins.
     */
    public static ViewConfig fromAttributes(final AttributeSet attrs) {
        if (attrs == null) return new ViewConfig();
        ViewConfig config = new ViewConfig();
        int len = attrs.getAttributeCount();
        for (int index = 0; index < len; index++) {
            String key = attrs.getAttributeName(index);
            switch (key) {
                case "jbind": config.bindKey = attrs.getAttributeValue(index); break;

                case "jlistPartClick": config.listPartClick = attrs.getAttributeBooleanValue(index, false); break;
                case "jlistPartLongClick": config.listPartLongClick = attrs.getAttributeBooleanValue(index, false); break;

                case "jformfield": config.formField = attrs.getAttributeBooleanValue(index, false); break;
                case "jclick": config.clickHandler = attrs.getAttributeValue(index); break;
                case "jvisible": config.visibleExpr = attrs.getAttributeValue(index); break;
                case "jenable": config.enableExpr = attrs.getAttributeValue(index); break;
                case "jbackground": config.backgroundExpr = attrs.getAttributeValue(index); break;
                case "jheight": config.heightExpr = attrs.getAttributeValue(index); break;
                case "jwidth": config.widthExpr = attrs.getAttributeValue(index); break;

                case "jvalidateMinLength": config.minLength = attrs.getAttributeIntValue(index, 0); break;
                case "jvalidateMaxLength": config.maxLength = attrs.getAttributeIntValue(index, 0); break;
                case "jvalidateMsg": config.validateMessage = attrs.getAttributeValue(index); break;
            }
        }
        return config;
    }
}
