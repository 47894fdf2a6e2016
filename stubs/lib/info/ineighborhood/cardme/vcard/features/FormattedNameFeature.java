/*
 * Stand-in for the old CardMe FormattedNameFeature (info.ineighborhood.cardme, not served by
 * Maven): own code written from CamVCard's calls; wraps the served net.sourceforge.cardme FN.
 */
package info.ineighborhood.cardme.vcard.features;

import net.sourceforge.cardme.vcard.types.FNType;

public class FormattedNameFeature {

    private final FNType fn;

    public FormattedNameFeature(FNType fn) {
        this.fn = fn;
    }

    public String getFormattedName() {
        return fn.getFormattedName();
    }
}
