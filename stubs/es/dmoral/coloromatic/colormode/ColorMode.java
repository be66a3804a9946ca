/*
 * Stand-in for es.dmoral.coloromatic.colormode.ColorMode of the Color-O-Matic library, which the
 * package registries here do not serve. SecureMode only declares a field of this type, so the
 * stand-in is the bare type.
 */
package es.dmoral.coloromatic.colormode;

public class ColorMode {
}
