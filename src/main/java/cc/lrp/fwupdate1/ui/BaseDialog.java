/*
 * Modal message dialog laid out with absolute pixel bounds: a content panel holding an icon and a
 * wrapped read-only text area, with OK and Cancel buttons underneath. The constructor fills the
 * shared icon table, builds the widgets through the overridable initComponents, then packs. Both
 * buttons report to actionPerformed, which stores 0 for OK or 1 for Cancel in result and hides the
 * dialog, so a caller that shows it modally reads result once setVisible returns.
 */
package cc.lrp.fwupdate1.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class BaseDialog extends JDialog implements ActionListener {

  // dialog components
  protected JPanel contentPanel;
  protected JTextArea messageArea;
  protected JButton okButton;
  protected JButton cancelButton;
  private JLabel iconLabel;

  private static final Rectangle belowOkButton = new Rectangle(291, 201, 88, 28);
  private static final Rectangle bottomRightAligned = new Rectangle(198, 201, 88, 28);

  // return codes
  protected int result;

  /**
   * Shared by all instances and refilled by each constructor; index 0 is an empty icon meaning
   * none.
   */
  private static Icon[] icons = new Icon[5];

  public BaseDialog(Window parent) {
    super(parent, Dialog.ModalityType.APPLICATION_MODAL);
    setIconImage(null);
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    icons[0] = new ImageIcon();
    icons[1] = UIManager.getIcon("OptionPane.informationIcon");
    icons[2] = UIManager.getIcon("OptionPane.questionIcon");
    icons[3] = UIManager.getIcon("OptionPane.warningIcon");
    icons[4] = UIManager.getIcon("OptionPane.errorIcon");

    // A subclass override runs here before the subclass constructor body, so the subclass's own
    // field initializers have not run yet.
    initComponents();
    // Packing resizes the window to its 500x271 preferred size, replacing the 261-pixel height
    // given to setSize.
    pack();
  }

  protected void initComponents() {
    setLayout(null);
    setSize(500, 261);
    setPreferredSize(new Dimension(500, 271));
    setResizable(false);

    contentPanel = new JPanel(null);
    contentPanel.setBorder(BorderFactory.createEmptyBorder());
    contentPanel.setBounds(1, 1, 490, 189);
    contentPanel.setBackground(SystemColor.window);
    contentPanel.setForeground(SystemColor.text);

    messageArea = new JTextArea();
    messageArea.setFont(Theme.defaultFont);
    messageArea.setBackground(SystemColor.window);

    messageArea.setEditable(false);
    messageArea.setAlignmentX(Component.LEFT_ALIGNMENT);
    messageArea.setLineWrap(true);

    messageArea.setBounds(78, 30, 400, 160);

    iconLabel = new JLabel();
    iconLabel.setBounds(22, 28, 36, 36);
    contentPanel.add(iconLabel);
    contentPanel.add(messageArea);

    okButton = new JButton();
    cancelButton = new JButton();
    okButton.setBounds(291, 201, 88, 28);
    cancelButton.setBounds(386, 201, 88, 28);

    add(contentPanel);
    add(okButton);
    add(cancelButton);

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
  }

  public final void setMessage(String message) {
    messageArea.setText(message);
  }

  /**
   * Shows the icon of the type: 0 none, 1 information, 2 question, 3 warning, 4 error.
   */
  public final void setIconType(int icon) {
    // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
    iconLabel.setIcon(icons[icon]);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The window close box hides the dialog without reaching this method, so result keeps whatever
    // value the caller set before showing it.
    if (e.getSource() == okButton) {
      this.result = 0;
      this.setVisible(false);
    } else if (e.getSource() == cancelButton) {
      this.result = 1;
      this.setVisible(false);
    }
  }

}
