/*
 * Holds the permission name string for the DEVICE_POWER permission.
 */
package com.melrarex.blackgesturecustom;

public final class Manifest {
    public final static class permission {
        public static final String DEVICE_POWER = "android.permission.DEVICE_POWER";
    }

}
