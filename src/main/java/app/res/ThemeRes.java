/*
 * Holds a fixed integer theme resource id for other code to reference.
 */
package app.res;

public final class ThemeRes {

    public static final int themeId = 2130772011;
}
