/*
 * Stand-in for the old CardMe TelephoneFeature (info.ineighborhood.cardme, not served by Maven):
 * own code written from CamVCard's calls; wraps the served net.sourceforge.cardme TEL.
 */
package info.ineighborhood.cardme.vcard.features;

import info.ineighborhood.cardme.vcard.types.parameters.TelephoneParameterType;

import net.sourceforge.cardme.vcard.types.TelType;
import net.sourceforge.cardme.vcard.types.params.TelParamType;

public class TelephoneFeature {

    private final TelType tel;

    public TelephoneFeature(TelType tel) {
        this.tel = tel;
    }

    public boolean containsTelephoneParameterType(TelephoneParameterType type) {
        return tel.containsParam(TelParamType.valueOf(type.name()));
    }

    public String getTelephone() {
        return tel.getTelephone();
    }
}
