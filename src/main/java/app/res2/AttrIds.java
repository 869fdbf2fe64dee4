/*
 * Two attribute resource ids held as raw integer constants.
 */
package app.res2;

public final class AttrIds {
    public static final int attrFirst = 2130771993;
    public static final int attrSecond = 2130772006;
}
