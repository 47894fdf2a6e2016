/*
 * Stand-in for the old CardMe OrganizationFeature (info.ineighborhood.cardme, not served by
 * Maven): own code written from CamVCard's calls; wraps the served net.sourceforge.cardme ORG.
 */
package info.ineighborhood.cardme.vcard.features;

import net.sourceforge.cardme.vcard.types.OrgType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrganizationFeature {

    private final OrgType org;

    public OrganizationFeature(OrgType org) {
        this.org = org;
    }

    /** The organisation name followed by its units, as Strings. */
    public Iterator<String> getOrganizations() {
        List<String> list = new ArrayList<String>();
        if (org.hasOrgName()) {
            list.add(org.getOrgName());
        }
        if (org.hasOrgUnits()) {
            list.addAll(org.getOrgUnits());
        }
        return list.iterator();
    }
}
