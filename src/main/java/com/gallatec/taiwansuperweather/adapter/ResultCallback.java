/*
 * Generic one-shot result hook that pairs a success flag with a value.
 */
package com.gallatec.taiwansuperweather.adapter;

public interface ResultCallback<T> {
    void onResult(boolean ok, T t);
}
