package com.gallatec.taiwansuperweather;

import java.lang.reflect.Field;

/** Sets static fields back to null: Robolectric keeps static state from one test to the next. */
final class StaticFields {
    private StaticFields() {
    }

    static void clear(Class<?> owner, String... names) throws Exception {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
