/*
 * CatalogException subtype whose constructor just forwards the given message upward.
 */
package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.util.CatalogException;

public final class TimeoutException extends CatalogException {
    public TimeoutException(String message) {
        super(message);
    }
}
