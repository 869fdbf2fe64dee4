/*
 * Three string resource ids held as raw integer constants.
 */
package app.res2;

public final class StringIds {
    public static final int stringFirst = 2131689709;
    public static final int stringSecond = 2131689711;
    public static final int stringThird = 2131689905;
}
