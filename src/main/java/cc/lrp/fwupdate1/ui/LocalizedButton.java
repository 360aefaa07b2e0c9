/*
 * A button whose text comes from a message key, optionally formatted with arguments. The text is
 * reloaded from the same localizer each time that localizer fires a locale-change event.
 */
package cc.lrp.fwupdate1.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;

import cc.lrp.fwupdate1.core.LocalizedMessages;

/**
 * The text follows the key, set at construction or by setKey, on every locale change.
 */
public final class LocalizedButton extends JButton implements PropertyChangeListener {

	private final LocalizedMessages localizer;
	
	private String key;
	
	private Object[] args;
	
	private LocalizedButton(LocalizedMessages localizer) {
		super();
		this.localizer = localizer;
		// Registering here means every public constructor receives the localizer's property
		// events.
		localizer.addPropertyChangeListener(this);
	}

	/**
	 * Localized button
	 * 
	 * @param localizer
	 * @param key
	 */
	public LocalizedButton(LocalizedMessages localizer, String key, Object...args) {
		this(localizer);
		this.key = key;
		this.args = args;
		// If the caller passes no arguments, args is an empty array rather than null, so
		// updateText uses formatMessage instead of getMessage.
		updateText();
	}
	
	public final void setKey(String key) {
		this.key = key;
		// A null args makes updateText use the plain getMessage lookup.
		this.args = null;
		updateText();
	}

	private void updateText() {
		if (args == null) {
			setText(localizer.getMessage(key));
		} else {
			setText(localizer.formatMessage(key, args));
		}
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt) {
		if ("PRPCHANGELOCALE".equals(evt.getPropertyName())) updateText();
	}

	
	
	
}
