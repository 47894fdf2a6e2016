/*
 * Stand-in for the old CardMe AddressFeature (info.ineighborhood.cardme, not served by Maven):
 * own code written from CamVCard's calls; wraps the served net.sourceforge.cardme ADR.
 */
package info.ineighborhood.cardme.vcard.features;

import net.sourceforge.cardme.vcard.types.AdrType;

public class AddressFeature {

    private final AdrType adr;

    public AddressFeature(AdrType adr) {
        this.adr = adr;
    }

    public boolean hasCountryName() {
        return adr.hasCountryName();
    }

    public String getCountryName() {
        return adr.getCountryName();
    }

    public boolean hasRegion() {
        return adr.hasRegion();
    }

    public String getRegion() {
        return adr.getRegion();
    }

    public boolean hasLocality() {
        return adr.hasLocality();
    }

    public String getLocality() {
        return adr.getLocality();
    }

    public boolean hasStreetAddress() {
        return adr.hasStreetAddress();
    }

    public String getStreetAddress() {
        return adr.getStreetAddress();
    }
}
