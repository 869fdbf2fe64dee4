/*
 * One resource id for an image background, held as a raw integer.
 */
package app.res2;

public final class MiscIds {
    public static final int imageBackground = 2131034241;
}
