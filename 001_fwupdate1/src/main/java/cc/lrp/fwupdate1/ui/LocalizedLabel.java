package cc.lrp.fwupdate1.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

import cc.lrp.fwupdate1.util.LocalizedMessage;

/**
 * Label that reloads its text from the shared messages when the locale changes.
 */
public final class LocalizedLabel extends JLabel implements PropertyChangeListener {
  private static final long serialVersionUID = 1L;

  private LocalizedMessage localizedText;

  public LocalizedLabel(LocalizedMessage text) {
    localizedText = text;
    localizedText.getMessages().addListener(this);
  }

  public final void setKey(String key) {
    localizedText.load(key);
    setText(localizedText.getText());
  }

  public final void setKeyWithArgs(String key, Object... args) {
    localizedText.load(key, args);
    setText(localizedText.getText());
  }

  public final LocalizedMessage getLocalizedText() {
    return localizedText;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent evt) {
    // Identity comparison, so it matches only when the event carries this same interned literal. A
    // null text leaves the current label text in place.
    if (evt.getPropertyName() == "PRPCHANGELOCALE") {
      String value = localizedText.getText();
      if (value != null) {
        this.setText(localizedText.getText());
      }
    }
  }
}
