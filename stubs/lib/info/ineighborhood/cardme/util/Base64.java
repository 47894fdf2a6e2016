/*
 * Stand-in for the old CardMe Base64 helper (info.ineighborhood.cardme, not served by Maven):
 * own code written from MobContactsActivity's calls, handing on to java.util.Base64
 * (standard alphabet, padded, one line).
 */
package info.ineighborhood.cardme.util;

public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
