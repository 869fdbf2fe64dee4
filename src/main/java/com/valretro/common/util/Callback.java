/*
 * A single-method callback that receives one value of type E.
 */
package com.valretro.common.util;

public interface Callback<E> {
    public void accept(E e);
}
