/*
 * Stand-in for the old CardMe VCard (info.ineighborhood.cardme, not served by Maven): own code
 * written from CamVCard's calls. Wraps a vCard parsed by the served net.sourceforge.cardme
 * engine and gives its parts through the old feature classes.
 */
package info.ineighborhood.cardme.vcard;

import info.ineighborhood.cardme.vcard.features.AddressFeature;
import info.ineighborhood.cardme.vcard.features.EmailFeature;
import info.ineighborhood.cardme.vcard.features.FormattedNameFeature;
import info.ineighborhood.cardme.vcard.features.NameFeature;
import info.ineighborhood.cardme.vcard.features.OrganizationFeature;
import info.ineighborhood.cardme.vcard.features.TelephoneFeature;

import net.sourceforge.cardme.vcard.types.AdrType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.TelType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VCard {

    private final net.sourceforge.cardme.vcard.VCard vcard;

    public VCard(net.sourceforge.cardme.vcard.VCard vcard) {
        this.vcard = vcard;
    }

    /** The FN line, or null when the card has none. */
    public FormattedNameFeature getFormattedName() {
        return vcard.getFN() == null ? null : new FormattedNameFeature(vcard.getFN());
    }

    /** The N line, or null when the card has none. */
    public NameFeature getName() {
        return vcard.getN() == null ? null : new NameFeature(vcard.getN());
    }

    public boolean hasTelephoneNumbers() {
        return vcard.getTels() != null && !vcard.getTels().isEmpty();
    }

    public Iterator<TelephoneFeature> getTelephoneNumbers() {
        List<TelephoneFeature> list = new ArrayList<TelephoneFeature>();
        if (vcard.getTels() != null) {
            for (TelType tel : vcard.getTels()) {
                list.add(new TelephoneFeature(tel));
            }
        }
        return list.iterator();
    }

    public boolean hasEmails() {
        return vcard.getEmails() != null && !vcard.getEmails().isEmpty();
    }

    public Iterator<EmailFeature> getEmails() {
        List<EmailFeature> list = new ArrayList<EmailFeature>();
        if (vcard.getEmails() != null) {
            for (EmailType email : vcard.getEmails()) {
                list.add(new EmailFeature(email));
            }
        }
        return list.iterator();
    }

    public boolean hasAddresses() {
        return vcard.getAdrs() != null && !vcard.getAdrs().isEmpty();
    }

    public Iterator<AddressFeature> getAddresses() {
        List<AddressFeature> list = new ArrayList<AddressFeature>();
        if (vcard.getAdrs() != null) {
            for (AdrType adr : vcard.getAdrs()) {
                list.add(new AddressFeature(adr));
            }
        }
        return list.iterator();
    }

    public boolean hasOrganizations() {
        return vcard.getOrg() != null && getOrganizations().getOrganizations().hasNext();
    }

    /** The ORG line, or null when the card has none. */
    public OrganizationFeature getOrganizations() {
        return vcard.getOrg() == null ? null : new OrganizationFeature(vcard.getOrg());
    }
}
