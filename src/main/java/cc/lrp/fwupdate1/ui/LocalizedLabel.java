/*
 * A label that shows the localized message for a key, optionally formatted with arguments. It
 * reloads that text when its localizer reports a locale change.
 */
package cc.lrp.fwupdate1.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

import cc.lrp.fwupdate1.core.LocalizedMessages;

public final class LocalizedLabel extends JLabel implements PropertyChangeListener {

	private final LocalizedMessages localizer;
	
	private String key;
	
	private Object[] args;
	
	private LocalizedLabel(LocalizedMessages localizer) {
		super();
		this.localizer = localizer;
		// The label listens to the localizer from construction onward. Without this, the text
		// would stay in the locale that was active at creation.
		localizer.addPropertyChangeListener(this);
	}

	/**
	 * Localized label
	 * 
	 * @param localizer
	 * @param key
	 */
	public LocalizedLabel(LocalizedMessages localizer, String key, Object...args) {
		this(localizer);
		// Calling this with no extra arguments stores an empty array, not null, so the text is
		// built with formatMessage.
		setKeyAndArgs(key, args);
	}
	
	public final void setKey(String key) {
		this.key = key;
		this.args = null;
		updateText();
	}
	
	public final void setKeyAndArgs(String key, Object... args) {
		this.key = key;
		this.args = args;
		// setKey and setKeyAndArgs both refresh the text at once, so the label never shows a stale
		// key.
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
