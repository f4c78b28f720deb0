/*
 * Holds one shared array containing a single attribute resource id.
 */
package kr.co.evnoto.smartonepass;

public final class AttrIds {
    public static final int[] ids = {R.attr.onepass_logo};
}
