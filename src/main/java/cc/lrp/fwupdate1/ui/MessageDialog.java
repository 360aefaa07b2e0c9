/*
 * Shows modal message boxes with an icon, a wrapped text area and up to two buttons, all through
 * one shared lazily created dialog. showMessageWithDefault rebuilds the title, icon, text, size
 * and button labels on every call. It then blocks in setVisible until actionPerformed stores the
 * chosen button's flag, or until the window is closed, which leaves -1. Button captions come from
 * an optional resource bundle that falls back to the raw keys.
 */
package cc.lrp.fwupdate1.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class MessageDialog extends JDialog implements ActionListener {

	private static ResourceBundle bundle;

	/**
	 * Starts at 497 pixels and grows to 527 when the dialog is constructed with wideLayout set.
	 */
	private static int defaultWidth = 497;
	
	/**
	 * Indexed by messageType: 0 is an empty icon and 1 to 4 are the look-and-feel information,
	 * question, warning and error icons. Any other messageType throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final Icon[] icons;
	
	/**
	 * Read once in the constructor and again on each show. It must be set before the first
	 * message, or the text area width and default width keep the narrow values.
	 */
	public static boolean wideLayout = false;

	private JPanel iconPanel;
	
	private JLabel iconLabel;

	private JPanel buttonPanel;

	private JTextArea messageArea;

	private JButton  primaryButton;

	private JButton  secondaryButton;

	private static volatile MessageDialog instance;

	private int result;

	private int yesCode;

	private int noCode;

	static {
		icons = new Icon[5];
		icons[0] = new ImageIcon();
		icons[1] = UIManager.getIcon("OptionPane.informationIcon");
		icons[2] = UIManager.getIcon("OptionPane.questionIcon");
		icons[3] = UIManager.getIcon("OptionPane.warningIcon");
		icons[4] = UIManager.getIcon("OptionPane.errorIcon");
	}

	/**
	 * Creates a modal dialog
	 */
	private MessageDialog() {
		// A null owner with APPLICATION_MODAL blocks all application windows while the dialog is
		// shown, so setVisible(true) in showMessageWithDefault returns only after the dialog is
		// hidden.
		super((Window) null, ModalityType.APPLICATION_MODAL);
		this.setIconImage(null);
		this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		setResizable(false);
		this.messageArea = new JTextArea();
		messageArea.setBackground(SystemColor.window);
		messageArea.setFont(Theme.defaultFont);
		messageArea.setBorder(Theme.emptyBorder);
		messageArea.setEditable(false);
		messageArea.setAlignmentX(0f);
		messageArea.setLineWrap(true);
		if (wideLayout) {
			messageArea.setPreferredSize(new Dimension(430,140));
			defaultWidth += 30;
		} else {
			messageArea.setPreferredSize(new Dimension(400,140));
		}
		this.iconPanel = new JPanel(null);
		this.iconPanel.setBackground(SystemColor.window);
		this.iconLabel = new JLabel("");
		this.iconPanel.add(this.iconLabel);
		this.iconPanel.setPreferredSize(new Dimension(40, 40));
		this.buttonPanel = new JPanel(null);
		this.buttonPanel.setPreferredSize(new Dimension(100, 48));
		this.buttonPanel.setOpaque(true);
		this.primaryButton = new JButton();
		this.secondaryButton = new JButton();
		this.buttonPanel.add(this.primaryButton);
		this.buttonPanel.add(this.secondaryButton);
		getContentPane().add(this.iconPanel,     BorderLayout.WEST);
		getContentPane().add(this.buttonPanel,   BorderLayout.SOUTH);
		getContentPane().add(this.messageArea,   BorderLayout.CENTER);
		this.primaryButton.addActionListener(this);
		this.secondaryButton.addActionListener(this);
		pack();
	}

	private static MessageDialog getInstance() {
		// Double-checked locking. The volatile field ensures another thread never sees a partly
		// built dialog.
		if (instance == null) {
			synchronized (MessageDialog.class) {
				if (instance == null)
					instance = new MessageDialog();
			}
		}
		return instance;
	}

	/**
	 * @param bundle the bundle to set
	 */
	public static void setBundle(ResourceBundle bundle) {
		MessageDialog.bundle = bundle;
	}

	/**
	 * Get a translation value from bundle or return the original key if bundle
	 * is not yet set.
	 * 
	 * @param key
	 * @return translation or original key
	 */
	private static String translate (String key) {
		if (bundle == null) return key;
		String value;
		try {
			value = bundle.getString(key);
		} catch (MissingResourceException e) {
			value = key;
		}
		return value;
	}

	public static int showMessage(Window owner, String message, String title,
			int messageType, int buttons) {
		// always a single OK button, which gets the focus
		return showMessageWithDefault(owner, message, title, messageType, 1, 1);
	}

	public static int showMessageWithDefault(Window owner, String message,
			String title, int messageType, int buttons, int defaultButton) {
		// owner must be non-null, because its icon images are read below.
		instance = instance == null ? getInstance() : instance;
		// set icon and title
		instance.setTitle(title);
		if (owner.getIconImages() != null && !owner.getIconImages().isEmpty()) {
			instance.setIconImage(owner.getIconImages().get(0));
		}
		instance.iconLabel.setIcon(icons[messageType]);
		instance.iconLabel.setBounds(20, 30, icons[messageType].getIconWidth(), icons[messageType].getIconHeight());
		instance.iconPanel.setPreferredSize(new Dimension(instance.iconLabel.getWidth() + 40, 50));
		String msg = "\n\n"+message;
		instance.messageArea.setText(msg);
		// The two leading newlines count as lines. A one-line message gives getLineCount() 3, so
		// the height is (3 + 6) * 19 = 171 pixels.
		instance.setPreferredSize(new Dimension (defaultWidth, (instance.messageArea.getLineCount() + 6) * 19));
		instance.pack();
		instance.setLocationRelativeTo(owner);
		// closed without pressing a button
		instance.result = -1;
		// set button texts; button flags: 1 = OK, 2 = cancel, 4 = yes, 8 = no
		int buttonCount = 0;
		// OK is checked after Yes and Cancel after No. If both flags of a pair are set, the later
		// one decides the text and the returned code.
		if ((buttons & 4) == 4 ) {
			instance.primaryButton.setText(translate("btn_yes"));
			instance.yesCode = 4;
			buttonCount = 1;
		}
		if ((buttons & 1) == 1 ) {
			instance.primaryButton.setText(translate("btn_ok"));
			instance.yesCode = 1;
			buttonCount = 1;
		}
		if ((buttons & 8) == 8 ) {
			instance.secondaryButton.setText(translate("btn_no"));
			instance.noCode = 8;
			buttonCount++;
		}
		if ((buttons & 2) == 2 ) {
			instance.secondaryButton.setText(translate("btn_cancel"));
			instance.noCode = 2;
			buttonCount++;
		}
		if (buttonCount == 1) {
			// a lone No or Cancel takes the primary place
			if ((buttons & 5) == 0) {
				instance.primaryButton.setText(instance.secondaryButton.getText());
				instance.yesCode = instance.noCode;
			}
			instance.secondaryButton.setVisible(false);
		} else {
			instance.secondaryButton.setVisible(true);
		}
		// set default button
		if (defaultButton != 1 && defaultButton != 4) {
			instance.secondaryButton.requestFocus();
		} else {
			instance.primaryButton.requestFocus();
		}
		// set button size and position
		if (wideLayout) {
			// getGraphics works here because pack() above has already made the dialog displayable.
			FontMetrics metrics = instance.primaryButton.getGraphics().getFontMetrics(instance.primaryButton.getFont());
			int p = metrics.stringWidth(instance.primaryButton.getText())+35;
			int s = metrics.stringWidth(instance.secondaryButton.getText())+35;
			// Each button is its text width plus 35 pixels, but never narrower than 105. Two short
			// captions give p = s = 105, so the pair starts at panel width minus 240, with a
			// 10-pixel gap and a 20-pixel right margin.
			p = p < 105 ? 105 : p;
			s = s < 105 ? 105 : s;
			int space = instance.buttonPanel.getWidth() - (p+s+10+20);
			instance.secondaryButton.setBounds(space, 2, s, 28);
			instance.primaryButton.setBounds(space+s+10, 2, p, 28);
		} else {
			if (buttonCount == 1) {
				// A single button, 88 pixels wide, is centred by placing its left edge 44 pixels
				// left of the panel's middle.
				instance.primaryButton.setBounds((instance.buttonPanel.getWidth() / 2) - 44, 10, 88, 28);
			} else {
				instance.primaryButton.setBounds(300, 10, 88, 28);
			}
			instance.secondaryButton.setBounds(395, 10, 88, 28);
		}
		// show dialog
		instance.setVisible(true);
		return instance.result;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// The stored codes are the flags chosen in showMessageWithDefault, so the caller gets back
		// 1, 2, 4 or 8.
		if (event.getSource() == this.primaryButton) {
			result = this.yesCode;
		} else if (event.getSource() == this.secondaryButton) {
			result = this.noCode;
		}
		setVisible(false);
		// In wide layout the dialog also releases its native resources. The instance is kept and
		// shown again on the next call.
		if (wideLayout) dispose();
	}

}
