/*
 * Holds the application-scoped permission name string as a compile-time constant.
 */
package com.galridex.learn.reader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galridex.dhyeyaias.reader.permission.C2D_MESSAGE";
    }
}
