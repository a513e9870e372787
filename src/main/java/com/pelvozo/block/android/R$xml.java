/*
 * Holds the integer id of the XML resource the messaging service passes as Remote Config defaults.
 */
package com.pelvozo.block.android;

public abstract class R$xml {

    public static int remote_config_defaults = 0x7F150008;

}
