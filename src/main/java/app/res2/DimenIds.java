/*
 * Two dimension resource ids held as raw integer constants.
 */
package app.res2;

public final class DimenIds {
    public static final int dimenFirst = 2131165311;
    public static final int dimenSecond = 2131165313;
}
