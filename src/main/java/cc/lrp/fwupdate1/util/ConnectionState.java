/*
 * Named connection states; the enum holds no data and defines no transitions between them.
 */
package cc.lrp.fwupdate1.util;

public enum ConnectionState
{
	CONNECTED, READY, ACTIVE, DISCONNECTED, WAITING, ERROR, COMPLETE;
}
