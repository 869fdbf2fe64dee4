/*
 * Holds an index and a selected flag as plain public fields.
 */
package com.valretro.download.api;

public final class TaskOptions {

    public int index;

    public boolean selected;

}
