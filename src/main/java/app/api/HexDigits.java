/*
 * Uppercase hexadecimal digits indexed by value, so index 10 gives 'A'.
 */
package app.api;

public final class HexDigits {
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
}
