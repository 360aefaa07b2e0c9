/*
 * Exception with a message text, which openFile throws when a file's version is not newer than the
 * device's.
 */
package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.util.LocalizedMessageException;

public final class FileVersionException extends LocalizedMessageException {
    public FileVersionException() {
	;
    }

    public FileVersionException(String msg) {
	super(msg);
    }
}
