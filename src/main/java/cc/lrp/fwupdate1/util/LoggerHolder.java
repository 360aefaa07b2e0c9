/*
 * Initializing this class reads AppController's static logger, which makes the JVM initialize
 * AppController first.
 */
package cc.lrp.fwupdate1.util;

import org.apache.log4j.Logger;

import cc.lrp.fwupdate1.core.AppController;

public final class LoggerHolder {
	static {
		Logger log = AppController.log;
	}
}
