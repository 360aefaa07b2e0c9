package cc.lrp.fwupdate1.util;

/** 
 * Cостояния связи.
 */
public enum ConnectionState {
	/**
	 * Ordinals follow declaration order, so reordering changes ordinal() and compareTo results.
	 */
	CONNECTED,
	READY,
	ACTIVE,
	DISCONNECTED,
	WAITING,
	ERROR,
	COMPLETE,
}
