/*
 * Holds the package's custom C2D_MESSAGE permission name as a string constant.
 */
package com.dorvaren.slots.moarbile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.dorvaren.slots.moarbile.permission.C2D_MESSAGE";
    }
}
