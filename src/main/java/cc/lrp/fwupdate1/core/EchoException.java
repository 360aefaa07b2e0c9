/*
 * Separate CatalogException subtype that only hands its message to the parent.
 */
package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.util.CatalogException;

public final class EchoException extends CatalogException {
    public EchoException(String message) {
        super(message);
    }
}
