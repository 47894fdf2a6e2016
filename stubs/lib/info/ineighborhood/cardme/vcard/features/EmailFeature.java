/*
 * Stand-in for the old CardMe EmailFeature (info.ineighborhood.cardme, not served by Maven): own
 * code written from CamVCard's calls; wraps the served net.sourceforge.cardme EMAIL.
 */
package info.ineighborhood.cardme.vcard.features;

import net.sourceforge.cardme.vcard.types.EmailType;

public class EmailFeature {

    private final EmailType email;

    public EmailFeature(EmailType email) {
        this.email = email;
    }

    public String getEmail() {
        return email.getEmail();
    }
}
