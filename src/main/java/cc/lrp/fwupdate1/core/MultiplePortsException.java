/*
 * Exception that carries the port names found when detection matched more than one, returned
 * unchanged by getPorts.
 */
package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.util.LocalizedMessageException;

public final class MultiplePortsException extends LocalizedMessageException {
    private static final long serialVersionUID = 1L;
    private String[] ports;
    
    public MultiplePortsException(String[] ports) {
	this.ports = ports;
    }
    
    public final String[] getPorts() {
	return this.ports;
    }
}
