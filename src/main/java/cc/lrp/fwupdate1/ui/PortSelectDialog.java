/*
 * Modal question dialog that asks the user to pick one port name from a combo box, reusing a
 * single shared instance across calls to selectPort.
 */
package cc.lrp.fwupdate1.ui;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public final class PortSelectDialog extends BaseDialog implements ActionListener {
  private static PortSelectDialog instance;

  private String selectedPort;

  // dialog components
  private JLabel portLabel;
  private JComboBox portCombo;

  private PortSelectDialog(Window parent) {
    super(parent);
  }

  @Override
  protected final void initComponents() {
    super.initComponents();
    setTitle("lbl_warning"); // $NON-NLS-1$
    setMessage("msg_select_comport"); // $NON-NLS-1$
    setIconType(2);

    // Shrinks the message area by 45 pixels to free a row below it: from bounds 78,30,400,160 the
    // label lands at x 78, y 145 and the combo at x 258.
    messageArea.setSize(messageArea.getSize().width, messageArea.getSize().height - 45);
    Rectangle rc = messageArea.getBounds();
    portLabel = new JLabel();
    portLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    portLabel.setBounds(rc.x, rc.y + rc.height, 180, 20);
    portLabel.setText("lbl_select_comport");
    portCombo = new JComboBox();
    portCombo.setBounds(rc.x + 180, rc.y + rc.height, 200, 20);

    okButton.setText("btn_ok"); // $NON-NLS-1$
    cancelButton.setText("btn_cancel"); // $NON-NLS-1$

    contentPanel.add(portLabel);
    contentPanel.add(portCombo);
  }

  public static String selectPort(Window parent, String[] portNames) {
    // Created once, so later calls use parent only for placement, not as the owner.
    if (PortSelectDialog.instance == null) {
      PortSelectDialog.instance = new PortSelectDialog(parent);
    }
    // Resetting to -1 makes a close-box dismissal return null, since only OK sets result to 0.
    PortSelectDialog.instance.result = -1;
    PortSelectDialog.instance.cancelButton.requestFocusInWindow();

    PortSelectDialog.instance.portCombo.setModel(new DefaultComboBoxModel(portNames));

    PortSelectDialog.instance.setLocationRelativeTo(parent);
    // Blocks until a button or the close box hides the modal dialog.
    PortSelectDialog.instance.setVisible(true);
    // With an empty portNames array nothing is selected, so even OK returns null.
    PortSelectDialog.instance.selectedPort = (String) PortSelectDialog.instance.portCombo
        .getSelectedItem();

    if (PortSelectDialog.instance.result == 0) {
      return PortSelectDialog.instance.selectedPort;
    } else {
      return null;
    }

  }
}
