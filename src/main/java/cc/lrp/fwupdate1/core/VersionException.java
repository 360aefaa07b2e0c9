/*
 * LocalizedMessageException subtype whose message goes straight to the parent constructor.
 */
package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.util.LocalizedMessageException;

public final class VersionException extends LocalizedMessageException {
    public VersionException(String message) {
        super(message);
    }
}
