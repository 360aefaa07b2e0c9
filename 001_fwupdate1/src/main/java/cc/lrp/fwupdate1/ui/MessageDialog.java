package cc.lrp.fwupdate1.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Shared modal message box. One instance is built on first use and reused for every later call.
 */
public final class MessageDialog extends JDialog implements ActionListener {
  private static final long serialVersionUID = 1L;

  // dialog components
  private JPanel iconPanel;
  private JPanel buttonPanel;
  private JTextArea messageArea;
  private JButton primaryButton;
  private JButton secondaryButton;
  private JLabel iconLabel;

  // display mode
  public static boolean compactMode = false;

  /**
   * Widened by 20 when the dialog is built in compact mode.
   */
  private static int baseWidth = 497;

  // return codes
  private int result;
  private int okResult;
  private int cancelResult;

  private static MessageDialog instance;

  /**
   * Indexed by the icon argument: 0 blank, 1 information, 2 question, 3 warning, 4 error. Any
   * other value throws.
   */
  private static Icon[] icons = new Icon[5];
  private static ResourceBundle bundle;

  private MessageDialog(Window parent) {
    super(parent, Dialog.ModalityType.APPLICATION_MODAL);
    setIconImage(null);
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    icons[0] = new ImageIcon();
    icons[1] = UIManager.getIcon("OptionPane.informationIcon");
    icons[2] = UIManager.getIcon("OptionPane.questionIcon");
    icons[3] = UIManager.getIcon("OptionPane.warningIcon");
    icons[4] = UIManager.getIcon("OptionPane.errorIcon");

    getContentPane().setLayout(new BorderLayout());
    setResizable(false);

    messageArea = new JTextArea();
    messageArea.setBackground(SystemColor.window);
    messageArea.setFont(Theme.dialogFont);
    messageArea.setBorder(BorderFactory.createEmptyBorder());
    messageArea.setEditable(false);
    messageArea.setAlignmentX(Component.LEFT_ALIGNMENT);
    messageArea.setLineWrap(true);

    if (compactMode) {
      messageArea.setPreferredSize(new Dimension(430, 140));
      baseWidth += 20;
    } else
      messageArea.setPreferredSize(new Dimension(410, 140));

    iconPanel = new JPanel(null);
    iconPanel.setBackground(SystemColor.window);
    iconLabel = new JLabel("Merhaba");
    iconPanel.add(iconLabel);
    iconPanel.setPreferredSize(new Dimension(40, 40));

    buttonPanel = new JPanel(null);
    buttonPanel.setPreferredSize(new Dimension(100, 48));
    buttonPanel.setOpaque(true);
    primaryButton = new JButton();
    secondaryButton = new JButton();

    buttonPanel.add(primaryButton);
    buttonPanel.add(secondaryButton);
    this.getContentPane().add(iconPanel, BorderLayout.WEST);
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    this.getContentPane().add(messageArea, BorderLayout.CENTER);

    primaryButton.addActionListener(this);
    secondaryButton.addActionListener(this);

    pack();
  }

  public static void setBundle(ResourceBundle messages) {
    bundle = messages;
  }

  /**
   * Falls back to the key itself when no bundle is set or the key is missing.
   */
  private static String translate(String key) {
    if (bundle == null) {
      return key;
    }
    try {
      return bundle.getString(key);
    } catch (MissingResourceException ex) {
      return key;
    }
  }

  /**
   * The buttons argument is not used; this always shows a single OK button with OK as the default.
   */
  public static int showMessage(Window parent, String message, String title, int icon, int buttons) {
    return showDialog(parent, message, title, icon, 1, 1);
  }

  // button flags: 4 = yes, 1 = ok, 8 = no, 2 = cancel
  public static int showDialog(Window parent, String message, String title, int icon, int buttons, int defaultButton) {
    // Blocks until the dialog is hidden, then returns the flag of the pressed button, or -1 if no
    // button was pressed.
    if (instance == null) {
      instance = new MessageDialog(parent);
    }
    instance.setTitle(title);
    instance.iconLabel.setIcon(icons[icon]);
    instance.iconLabel.setBounds(20, 30, icons[icon].getIconWidth(), icons[icon].getIconHeight());

    instance.iconPanel.setPreferredSize(new Dimension(instance.iconLabel.getWidth() + 40, 50));

    instance.messageArea.setText("\n\n" + message);

    // Height is 19 px per text line plus six. The two leading breaks count as lines, so a one-line
    // message gives (3 + 6) * 19 = 171. Wrapped lines are not counted.
    instance.setPreferredSize(new Dimension(baseWidth, (instance.messageArea.getLineCount() + 6) * 19));

    instance.pack();
    instance.setLocationRelativeTo(parent);

    instance.result = -1;
    int count = 0;
    MessageDialog dialog = instance;

    // Yes and OK share the primary button, and No and Cancel share the secondary one. When both
    // flags of a pair are set, the later check, OK or Cancel, wins.
    int buttonsState = buttons;
    if ((buttonsState & 4) == 4) {
      dialog.primaryButton.setText(translate("btn_yes"));
      dialog.okResult = 4;
      count = 1;
    }
    if ((buttonsState & 1) == 1) {
      dialog.primaryButton.setText(translate("btn_ok"));
      dialog.okResult = 1;
      count = 1;
    }
    if ((buttonsState & 8) == 8) {
      dialog.secondaryButton.setText(translate("btn_no"));
      dialog.cancelResult = 8;
      count++;
    }
    if ((buttonsState & 2) == 2) {
      dialog.secondaryButton.setText(translate("btn_cancel"));
      dialog.cancelResult = 2;
      count++;
    }

    // The secondary button is hidden only when the count is exactly 1.
    if (count == 1)
      dialog.secondaryButton.setVisible(false);
    else
      dialog.secondaryButton.setVisible(true);

    // Any default other than 4 or 1 puts focus on the secondary button.
    if (defaultButton == 4 || defaultButton == 1)
      dialog.primaryButton.requestFocus();
    else
      dialog.secondaryButton.requestFocus();

    if (compactMode) {
      // Relies on the pack() above, because getGraphics() returns null for a component that is not
      // yet displayable.
      FontMetrics metrics = dialog.primaryButton.getGraphics().getFontMetrics(dialog.primaryButton.getFont());
      // Each button is its text width plus 35, but at least 105. Both are right-aligned with a 10
      // px gap and a 20 px right margin, primary on the right. On a 497 px panel with two 105 px
      // buttons, secondary is at 257 and primary at 372.
      int width1 = metrics.stringWidth(dialog.primaryButton.getText()) + 35;
      int width2 = metrics.stringWidth(dialog.secondaryButton.getText()) + 35;
      if (width1 < 105)
        width1 = 105;
      if (width2 < 105)
        width2 = 105;
      int xPos2 = dialog.buttonPanel.getWidth() - (width1 + width2 + 10 + 20); // 10
      // margin
      int xPos1 = xPos2 + width2 + 10;

      dialog.primaryButton.setBounds(xPos1, 2, width1, 28);
      dialog.secondaryButton.setBounds(xPos2, 2, width2, 28);
    } else {
      // Without compact mode the positions are fixed: a lone button is centred, otherwise the
      // buttons sit at 300 and 395.
      if (count == 1)
        dialog.primaryButton.setBounds(dialog.buttonPanel.getWidth() / 2 - 44, 10, 88, 28);
      else
        dialog.primaryButton.setBounds(300, 10, 88, 28);
      dialog.secondaryButton.setBounds(395, 10, 88, 28);
    }

    // Modal: this call blocks until actionPerformed or the close box hides the dialog.
    instance.setVisible(true);

    return instance.result;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    // Only these branches set result, so closing with the close box leaves it at -1.
    if (e.getSource() == primaryButton) {
      result = okResult;
    } else if (e.getSource() == secondaryButton) {
      result = cancelResult;
    }
    this.setVisible(false);
    // In compact mode the window is also disposed. The instance is kept and shown again on the
    // next call.
    if (compactMode)
      this.dispose();
  }

}
