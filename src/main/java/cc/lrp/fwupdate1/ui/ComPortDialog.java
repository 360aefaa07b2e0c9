/*
 * Asks the user to choose one serial port from a given list, using a single dialog that is built
 * once and reused. selectComPort loads the list into the combo box and shows the dialog. After
 * setVisible returns, it reads the selection and turns the inherited result into either that port
 * or null.
 */
package cc.lrp.fwupdate1.ui;

import cc.lrp.fwupdate1.Main;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public final class ComPortDialog extends BaseDialog implements ActionListener {
	
	private static ComPortDialog instance;

	private String selectedPort;

	private JComboBox portCombo;

	private ComPortDialog(Window parent) {
		super(parent);
	}

	public static String selectComPort(Window parent, String[] comPorts) {
		// The dialog is created on the first call only. Later calls use parent just to position
		// the reused dialog.
		instance = instance == null ? new ComPortDialog(parent) : instance;
		// Resetting the result means a dialog closed without a result of 0 returns null rather
		// than an earlier answer.
		instance.result = -1;
		instance.cancelButton.requestFocusInWindow();
		instance.portCombo.setModel(new DefaultComboBoxModel<String>(comPorts));
		instance.setLocationRelativeTo(parent);
		instance.setVisible(true);
		instance.selectedPort = (String) instance.portCombo.getSelectedItem();
		return instance.result == 0 ? instance.selectedPort : null;
	}

	@Override
	protected final void initComponents() {
		super.initComponents();
		setTitle(Main.messages.getMessage("lbl_warning"));
		setMessage(Main.messages.getMessage("msg_select_comport"));
		setIconType(2);
		// Shrinks the message area by 45 pixels. The label and combo box row is then placed
		// directly under its new bottom edge: a right-aligned label 180 pixels wide, with the
		// 200-pixel combo box starting right after it.
		messageArea.setSize(messageArea.getSize().width, messageArea.getSize().height-45);
		Rectangle messageBounds = messageArea.getBounds();
		JLabel labelLbl = new JLabel();
		labelLbl.setHorizontalAlignment(JLabel.TRAILING);
		labelLbl.setBounds(messageBounds.x, messageBounds.y+messageBounds.height, 180, 20);
		labelLbl.setText(Main.messages.getMessage("lbl_select_comport"));
		portCombo = new JComboBox();
		portCombo.setBounds(messageBounds.x+180, messageBounds.y+messageBounds.height, 200, 20);
		okButton.setText(Main.messages.getMessage("btn_ok"));
		cancelButton.setText(Main.messages.getMessage("btn_cancel"));
		contentPanel.add(labelLbl);
		contentPanel.add(portCombo);
	}
}
