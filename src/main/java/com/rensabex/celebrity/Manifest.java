/*
 * Exposes one permission name string as a compile-time constant, grouped under the nested
 * permission class.
 */
package com.rensabex.celebrity;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.rensabex.celebrity.permission.C2D_MESSAGE";
    }
}
