/*
 * One-shot hook reporting only whether an operation succeeded.
 */
package com.gallatec.taiwansuperweather.adapter;

public interface StatusCallback {
    void onStatus(boolean ok);
}
