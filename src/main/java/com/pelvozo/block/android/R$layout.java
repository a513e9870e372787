/*
 * Holds integer layout resource ids; the splash activity passes activity_main to setContentView.
 */
package com.pelvozo.block.android;

public abstract class R$layout {
    public static int activity_launcher = 0x7F0C001D;
    public static int activity_main = 0x7F0C001E;
}
