/*
 * Stand-in for the old CardMe NameFeature (info.ineighborhood.cardme, not served by Maven): own
 * code written from CamVCard's calls; wraps the served net.sourceforge.cardme N.
 */
package info.ineighborhood.cardme.vcard.features;

import net.sourceforge.cardme.vcard.types.NType;

public class NameFeature {

    private final NType n;

    public NameFeature(NType n) {
        this.n = n;
    }

    public boolean hasFamilyName() {
        return n.hasFamilyName();
    }

    public String getFamilyName() {
        return n.getFamilyName();
    }

    public boolean hasGivenName() {
        return n.hasGivenName();
    }

    public String getGivenName() {
        return n.getGivenName();
    }
}
