package com.gallatec.taiwansuperweather;

import java.lang.reflect.Field;

/** Sets static fields back to null or empty: Robolectric keeps static state from one test to the next. */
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

    static void clearMap(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        ((java.util.Map<?, ?>) field.get(null)).clear();
    }
}
