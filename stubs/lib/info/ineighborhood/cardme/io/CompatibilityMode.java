/*
 * Stand-in for the old CardMe CompatibilityMode (info.ineighborhood.cardme, not served by Maven):
 * own code written from CamVCard's calls; each constant names the served
 * net.sourceforge.cardme mode of the same name.
 */
package info.ineighborhood.cardme.io;

public enum CompatibilityMode {
    RFC2426
}
