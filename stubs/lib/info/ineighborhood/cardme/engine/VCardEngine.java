/*
 * Stand-in for the old CardMe VCardEngine (info.ineighborhood.cardme, not served by Maven):
 * own code written from CamVCard's calls. The parsing is handed on to the served
 * net.sourceforge.cardme engine; its result is wrapped in the old VCard API.
 */
package info.ineighborhood.cardme.engine;

import info.ineighborhood.cardme.io.CompatibilityMode;
import info.ineighborhood.cardme.vcard.VCard;

import net.sourceforge.cardme.vcard.exceptions.VCardParseException;

import java.io.IOException;

public class VCardEngine {

    private final net.sourceforge.cardme.engine.VCardEngine engine = new net.sourceforge.cardme.engine.VCardEngine();

    public void setCompatibilityMode(CompatibilityMode compatibilityMode) {
        engine.setCompatibilityMode(net.sourceforge.cardme.io.CompatibilityMode.valueOf(compatibilityMode.name()));
    }

    public VCard parse(String vcardString) throws IOException {
        try {
            return new VCard(engine.parse(vcardString));
        } catch (VCardParseException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
