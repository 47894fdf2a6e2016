/*
 * Stand-in for the old CardMe TelephoneParameterType (info.ineighborhood.cardme, not served by
 * Maven): own code written from CamVCard's calls; each constant names the served
 * net.sourceforge.cardme TelParamType of the same name.
 */
package info.ineighborhood.cardme.vcard.types.parameters;

public enum TelephoneParameterType {
    FAX
}
