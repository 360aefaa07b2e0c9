/*
 * Builds and runs a three-step firmware update window: connect to a device, open a firmware file,
 * then start the update. Button clicks go through actionPerformed, which calls AppController to
 * connect, open files and close sessions, and starts an OperationWorker for the update. The
 * worker's done() passes its result to workerDone, which follows a finished UPDATE with a VERIFY
 * worker and then reports the outcome. Property change events from the localizer drive the
 * progress bar, the status line, connection-state updates and text reloads. connectionState,
 * updateDuration and the cached device and file versions are shared by these paths.
 */
package cc.lrp.fwupdate1.ui;

import cc.lrp.fwupdate1.Main;
import cc.lrp.fwupdate1.core.AppController;
import cc.lrp.fwupdate1.core.DeviceFamily;
import cc.lrp.fwupdate1.core.LocalizedMessages;
import cc.lrp.fwupdate1.core.FileVersionException;
import cc.lrp.fwupdate1.core.FirmwareFile;
import cc.lrp.fwupdate1.core.FirmwareInfo;
import cc.lrp.fwupdate1.core.MultiplePortsException;
import cc.lrp.fwupdate1.util.ConnectionState;
import cc.lrp.fwupdate1.util.LocalizedMessage;
import cc.lrp.fwupdate1.Settings;
import cc.lrp.fwupdate1.util.CatalogException;
import cc.lrp.fwupdate1.util.LocalizedException;
import cc.lrp.fwupdate1.util.LocalizedMessageException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

public final class MainWindow extends JFrame implements ActionListener, PropertyChangeListener {
// logger
	static Logger LOG = AppController.log;
// * INSTANCE FIELDS
// context
	ConnectionState connectionState = ConnectionState.DISCONNECTED;
	/**
	 * Whole seconds of the last update as a string, stored by workerDone after UPDATE and reused
	 * as the argument of the verification status messages.
	 */
	String updateDuration;
// components
	private JLabel step1Title;
	private JLabel step1Header;
	private JLabel fwSerialLabel;
	JLabel fwSerialValue;
	private JLabel fwTypeLabel;
	JLabel fwTypeValue;
	private JLabel fwVersionLabel;
	JLabel fwVersionValue;

	private JLabel step2Title;
	private JLabel step2Header;
	private JLabel fileSerialLabel;
	JLabel fileSerialValue;
	private JLabel fileTypeLabel;
	JLabel fileTypeValue;
	private JLabel fileVersionLabel;
	JLabel fileVersionValue;

	private LocalizedLabel step3Title;
	private LocalizedLabel step3Header;
	private LocalizedLabel updateInfoLabel;
	private LocalizedLabel updateResultLabel;
	private LocalizedLabel updateInfoValue;
	LocalizedLabel updateResultValue;

	/**
	 * Source of the connect button caption, read again by refreshTexts on each locale change.
	 */
	LocalizedMessage connectText;
	JButton connectButton;
	JButton openButton;
	JButton startButton;
	LocalizedLabel statusLabel;
	/**
	 * Starts hidden; only its text is set in this class.
	 */
	JLabel interruptWarning;

	JPanel progressPanel;
	JProgressBar progressBar;
// dialogs
	private JFileChooser fileChooser;
// language control
	private JToggleButton englishFlag, germanFlag, japaneseFlag;
// cache
	private String deviceVersion, fileVersion;
// localizer
	LocalizedMessages localizer = Main.messages;

///////////////
// CONSTRUCTOR
///////////////
	public MainWindow() {
		// Alias for this, used to set every field through one name.
		final MainWindow w = this;

		// The processor is registered with the current keyboard focus manager, so it sees key
		// events after they are dispatched, not only those of this frame.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventPostProcessor(new AboutKeyProcessor(w));

		BackgroundPanel background;
		(background = new BackgroundPanel())
				.setBackground(Theme.primaryColor);
		// With a null layout every child is placed only by its setBounds call, so each coordinate
		// below is an absolute pixel position inside the background.
		background.setLayout(null);

		// icon
		try {
			// A missing icon only skips setIconImage; the frame keeps its default icon.
			URL url = w.getClass().getResource(Main.basePath + "icon16.png");
			if (url != null) {
				w.setIconImage(new ImageIcon(url).getImage());
			}
			url = w.getClass().getResource(Main.basePath + "background2.jpg");
			// An exception anywhere in this block is logged and the remaining steps are skipped,
			// so the window is still built without the image or look and feel.
			background.setImage(ImageIO.read(url));

			UIManager.setLookAndFeel(
					UIManager.getSystemLookAndFeelClassName());
			// progress bar
			UIManager.put("ProgressBar.selectionForeground", new Color(0, 0, 64));
			UIManager.put("ProgressBar.selectionBackground", new Color(0, 0, 64));
		} catch (Exception ex) {
			LOG.error(ex);
		}
		// Closing the window does nothing by default; closing is left to the WindowCloseHandler
		// added below.
		w.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		w.setLayout(new BorderLayout());
		w.setResizable(false);
		w.setBackground(Theme.buttonColor);

		// language flags
		ButtonGroup flagGroup = new ButtonGroup();
		// loadIcon returns null for a missing resource, in which case the toggle button simply has
		// no icon.
		w.englishFlag = new JToggleButton(loadIcon("flag_en.png"));
		w.englishFlag.setBounds(415, 53, 45, 30);
		w.germanFlag = new JToggleButton(loadIcon("flag_de.png"));
		w.germanFlag.setBounds(475, 53, 45, 30);
		w.japaneseFlag = new JToggleButton(loadIcon("flag_jp.png"));
		w.japaneseFlag.setBounds(535, 53, 45, 30);
		w.germanFlag.setBackground(Theme.primaryColor);
		w.germanFlag.setOpaque(true);
		w.germanFlag.setToolTipText("Deutsch");
		w.englishFlag.setBackground(Theme.primaryColor);
		w.englishFlag.setOpaque(true);
		w.englishFlag.setToolTipText("English");
		w.japaneseFlag.setBackground(Theme.primaryColor);
		w.japaneseFlag.setOpaque(true);
		w.japaneseFlag.setToolTipText("\u65e5\u672c");
		// select localized language
		String lang = w.localizer.getLocale().getLanguage();
		// Only en, de and ja select a flag; any other locale language leaves all three unselected.
		if ("en".equals(lang))
			w.englishFlag.setSelected(true);
		else if ("de".equals(lang))
			w.germanFlag.setSelected(true);
		else if ("ja".equals(lang))
			w.japaneseFlag.setSelected(true);
		// The button group makes the flags mutually exclusive, so selecting one deselects the
		// others.
		flagGroup.add(w.englishFlag);
		flagGroup.add(w.germanFlag);
		flagGroup.add(w.japaneseFlag);
		background.add(w.englishFlag);
		background.add(w.germanFlag);
		background.add(w.japaneseFlag);

		// step 1
		JPanel step1Panel;
		(step1Panel = new JPanel(null)).setBackground(Theme.secondaryColor);
		// step 2
		JPanel step2Panel;
		(step2Panel = new JPanel(null)).setBackground(Theme.secondaryColor);
		// step 3
		JPanel step3Panel;
		(step3Panel = new JPanel(null)).setBackground(Theme.secondaryColor);
		// The NOSRAM family gets flat step panels; every other family gets raised bevel borders.
		if (DeviceFamily.NOSRAM == Settings.INSTANCE.getFamily()) {
			step1Panel.setBorder(BorderFactory.createEmptyBorder());
			step2Panel.setBorder(BorderFactory.createEmptyBorder());
			step3Panel.setBorder(BorderFactory.createEmptyBorder());
		} else {
			step1Panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			step2Panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			step3Panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		}

		w.step1Title = new JLabel();
		w.step1Title.setHorizontalAlignment(SwingConstants.LEFT);
		w.step1Title.setFont(Theme.titleFont);
		w.step1Title.setForeground(Theme.accentColor);
		w.step1Title.setBounds(10, 5, 450, 20);

		// The caption comes from btn_connect through the localizer, and refreshTexts copies it to
		// the button.
		w.connectText = new LocalizedMessage(w.localizer,
				"btn_connect");
		w.connectButton = new JButton();
		w.connectButton.setBounds(50, 50, 140, 35);
		w.connectButton.setBackground(Theme.panelColor);
		w.connectButton.setForeground(Color.black);
		w.connectButton.setFont(Theme.titleFont);

		w.step1Header = new JLabel();
		w.step1Header.setForeground(Theme.lightBackground);
		w.step1Header.setHorizontalAlignment(SwingConstants.LEFT);
		w.step1Header.setFont(Theme.smallBoldFont);
		w.step1Header.setBackground(Theme.backgroundColor);
		w.step1Header.setBounds(255, 33, 265, 15);

		// Each step row pairs a right-aligned caption at x 255 (120 wide) with a value label at x
		// 375 (185 wide); rows are 20 pixels apart.
		w.fwTypeLabel = new JLabel();
		w.fwTypeLabel.setOpaque(true);
		w.fwTypeLabel.setFont(Theme.smallBoldFont);
		w.fwTypeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		w.fwTypeLabel.setBackground(Theme.backgroundColor);
		w.fwTypeLabel.setBounds(255, 50, 120, 19);

		w.fwSerialLabel = new JLabel();
		w.fwSerialLabel.setOpaque(true);
		w.fwSerialLabel.setFont(Theme.smallBoldFont);
		w.fwSerialLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		w.fwSerialLabel.setBackground(Theme.backgroundColor);
		w.fwSerialLabel.setBounds(255, 70, 120, 19);

		w.fwVersionLabel = new JLabel();
		w.fwVersionLabel.setOpaque(true);
		w.fwVersionLabel.setFont(Theme.smallBoldFont);
		w.fwVersionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		w.fwVersionLabel.setBackground(Theme.backgroundColor);
		w.fwVersionLabel.setBounds(255, 90, 120, 19);

		// Value labels start as "  -" until a device or file supplies data.
		w.fwTypeValue = new JLabel();
		w.fwTypeValue.setOpaque(true);
		w.fwTypeValue.setText("  -");
		w.fwTypeValue.setFont(Theme.smallBoldFont);
		w.fwTypeValue.setBackground(Theme.backgroundColor);
		w.fwTypeValue.setBounds(375, 50, 185, 19);

		w.fwSerialValue = new JLabel();
		w.fwSerialValue.setOpaque(true);
		w.fwSerialValue.setText("  -");
		w.fwSerialValue.setFont(Theme.smallBoldFont);
		w.fwSerialValue.setBackground(Theme.backgroundColor);
		w.fwSerialValue.setBounds(375, 70, 185, 19);

		w.fwVersionValue = new JLabel();
		w.fwVersionValue.setOpaque(true);
		w.fwVersionValue.setText("  -");
		w.fwVersionValue.setFont(Theme.smallBoldFont);
		w.fwVersionValue.setBackground(Theme.backgroundColor);
		w.fwVersionValue.setBounds(375, 90, 185, 19);

		step1Panel.setBounds(20, 110, 575, 125);
		step1Panel.add(w.step1Title);
		step1Panel.add(w.connectButton);
		step1Panel.add(w.step1Header);
		step1Panel.add(w.fwTypeLabel);
		step1Panel.add(w.fwTypeValue);
		step1Panel.add(w.fwSerialLabel);
		step1Panel.add(w.fwSerialValue);
		step1Panel.add(w.fwVersionLabel);
		step1Panel.add(w.fwVersionValue);

		// step 2 ------------------------
		w.step2Title = new JLabel();
		// This fixed text is replaced by the lbl_step2 lookup when refreshTexts runs at the end of
		// the constructor.
		w.step2Title.setText("Step 2: Open firmware file");
		w.step2Title.setHorizontalAlignment(SwingConstants.LEFT);
		w.step2Title.setFont(Theme.titleFont);
		w.step2Title.setForeground(Theme.accentColor);
		w.step2Title.setBounds(10, 5, 450, 20);

		w.openButton = new JButton();
		w.openButton.setBounds(50, 45, 140, 35);
		w.openButton.setBackground(Theme.panelColor);
		w.openButton.setForeground(Color.black);
		w.openButton.setFont(Theme.titleFont);

		w.step2Header = new JLabel();
		w.step2Header.setForeground(Theme.lightBackground);
		w.step2Header.setHorizontalAlignment(SwingConstants.LEFT);
		w.step2Header.setFont(Theme.smallBoldFont);
		w.step2Header.setBackground(Theme.backgroundColor);
		w.step2Header.setBounds(255, 23, 265, 15);

		w.fileSerialLabel = new JLabel();
		w.fileSerialLabel.setOpaque(true);
		w.fileSerialLabel.setFont(Theme.smallBoldFont);
		w.fileSerialLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		w.fileSerialLabel.setBackground(Theme.backgroundColor);
		w.fileSerialLabel.setBounds(255, 60, 120, 19);

		w.fileTypeLabel = new JLabel();
		w.fileTypeLabel.setOpaque(true);
		w.fileTypeLabel.setFont(Theme.smallBoldFont);
		w.fileTypeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		w.fileTypeLabel.setBackground(Theme.backgroundColor);
		w.fileTypeLabel.setBounds(255, 40, 120, 19);

		w.fileVersionLabel = new JLabel();
		w.fileVersionLabel.setOpaque(true);
		w.fileVersionLabel.setFont(Theme.smallBoldFont);
		w.fileVersionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		w.fileVersionLabel.setBackground(Theme.backgroundColor);
		w.fileVersionLabel.setBounds(255, 80, 120, 19);

		w.fileTypeValue = new JLabel();
		w.fileTypeValue.setOpaque(true);
		w.fileTypeValue.setText("  -");
		w.fileTypeValue.setFont(Theme.smallBoldFont);
		w.fileTypeValue.setBackground(Theme.backgroundColor);
		w.fileTypeValue.setBounds(375, 40, 185, 19);

		w.fileSerialValue = new JLabel();
		w.fileSerialValue.setOpaque(true);
		w.fileSerialValue.setText("  -");
		w.fileSerialValue.setFont(Theme.smallBoldFont);
		w.fileSerialValue.setBackground(Theme.backgroundColor);
		w.fileSerialValue.setBounds(375, 60, 185, 19);

		w.fileVersionValue = new JLabel();
		w.fileVersionValue.setOpaque(true);
		w.fileVersionValue.setText("  -");
		w.fileVersionValue.setFont(Theme.smallBoldFont);
		w.fileVersionValue.setBackground(Theme.backgroundColor);
		w.fileVersionValue.setBounds(375, 80, 185, 19);

		step2Panel.setBounds(20, 250, 575, 115);
		step2Panel.add(w.step2Title);
		step2Panel.add(w.openButton);
		step2Panel.add(w.step2Header);
		step2Panel.add(w.fileTypeLabel);
		step2Panel.add(w.fileTypeValue);
		step2Panel.add(w.fileSerialLabel);
		step2Panel.add(w.fileSerialValue);
		step2Panel.add(w.fileVersionLabel);
		step2Panel.add(w.fileVersionValue);

		// step 3 --------------------------
		w.step3Title = new LocalizedLabel(w.localizer, "lbl_clear");
		w.step3Title.setKey("lbl_step3");
		w.step3Title.setHorizontalAlignment(SwingConstants.LEFT);
		w.step3Title.setFont(Theme.titleFont);
		w.step3Title.setForeground(Theme.accentColor);
		w.step3Title.setBounds(new Rectangle(10, 5, 450, 20));

		w.startButton = new JButton();
		w.startButton.setBounds(50, 43, 140, 35);
		w.startButton.setBackground(Theme.panelColor);
		w.startButton.setForeground(Color.black);
		w.startButton.setFont(Theme.titleFont);

		w.step3Header = new LocalizedLabel(w.localizer, "lbl_clear");
		w.step3Header.setKey("lbl_header3");
		w.step3Header.setForeground(Theme.lightBackground);
		w.step3Header.setHorizontalAlignment(SwingConstants.LEFT);
		w.step3Header.setFont(Theme.smallBoldFont);
		w.step3Header.setBackground(Theme.backgroundColor);
		w.step3Header.setBounds(255, 33, 265, 15);

		w.updateInfoLabel = new LocalizedLabel(w.localizer, "lbl_clear");
		w.updateInfoLabel.setKey("lbl_updateinfo");
		w.updateInfoLabel.setOpaque(true);
		w.updateInfoLabel.setFont(Theme.smallBoldFont);
		w.updateInfoLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		w.updateInfoLabel.setBackground(Theme.backgroundColor);
		w.updateInfoLabel.setBounds(255, 50, 120, 19);

		w.updateResultLabel = new LocalizedLabel(w.localizer, "lbl_clear");
		w.updateResultLabel.setKey("lbl_updateresult");
		w.updateResultLabel.setOpaque(true);
		w.updateResultLabel.setFont(Theme.smallBoldFont);
		w.updateResultLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		w.updateResultLabel.setBackground(Theme.backgroundColor);
		w.updateResultLabel.setBounds(255, 70, 120, 19);

		w.updateInfoValue = new LocalizedLabel(w.localizer, "lbl_clear");
		w.updateInfoValue.setOpaque(true);
		// setText here gives the value labels the same "  -" placeholder as the other steps.
		w.updateInfoValue.setText("  -");
		w.updateInfoValue.setFont(Theme.smallBoldFont);
		w.updateInfoValue.setBackground(Theme.backgroundColor);
		w.updateInfoValue.setBounds(375, 50, 185, 19);

		w.updateResultValue = new LocalizedLabel(w.localizer, "lbl_clear");
		w.updateResultValue.setOpaque(true);
		w.updateResultValue.setText("  -");
		w.updateResultValue.setFont(Theme.smallBoldFont);
		w.updateResultValue.setBackground(Theme.backgroundColor);
		w.updateResultValue.setBounds(375, 70, 185, 19);

		step3Panel.setBounds(20, 380, 575, 100);
		step3Panel.add(w.step3Title);
		step3Panel.add(w.startButton);
		step3Panel.add(w.step3Header);
		step3Panel.add(w.updateInfoLabel);
		step3Panel.add(w.updateInfoValue);
		step3Panel.add(w.updateResultLabel);
		step3Panel.add(w.updateResultValue);

		// interrupt warning
		w.interruptWarning = new JLabel();
		w.interruptWarning.setVisible(false);
		w.interruptWarning.setOpaque(true);
		w.interruptWarning.setHorizontalAlignment(SwingConstants.CENTER);
		w.interruptWarning.setBackground(new Color(192, 0, 0));
		w.interruptWarning.setForeground(Color.white);
		w.interruptWarning.setFont(Theme.largeBoldFont);
		// Placed between the step 3 panel (ending at y 480) and the progress bar (starting at y
		// 525).
		w.interruptWarning.setBounds(70, 485, 480, 26);

		w.progressPanel = new JPanel(null);
		// The panel is transparent and the bar's background alpha is zero, so only the filled part
		// and the text are drawn over the background image.
		w.progressPanel.setOpaque(false);
		w.progressPanel.setBorder(BorderFactory.createEmptyBorder());
		w.progressPanel.setBounds(20, 525, 570, 25);
		w.progressPanel.setDoubleBuffered(false);
		w.progressBar = new JProgressBar();
		// A fully transparent background lets the BackgroundPanel image show through the bar's unfilled
		// part.
		w.progressBar.setBackground(new Color(0, 0, 0, 0));
		w.progressBar.setForeground(new Color(48, 248, 0));
		w.progressBar.setStringPainted(true);
		w.progressBar.setFont(Theme.titleFont);
		w.progressBar.setBounds(0, 0, 570, 25);
		w.progressBar.setBorderPainted(false);
		w.progressPanel.add(w.progressBar);

		w.statusLabel = new LocalizedLabel(w.localizer, "lbl_clear");
		// The first status line carries the application version as its argument.
		w.statusLabel.setKeyAndArgs("msg_status_begin",
				"2.0.7");
		w.statusLabel.setFont(Theme.smallBoldFont);
		w.statusLabel.setForeground(Color.WHITE);
		w.statusLabel.setBounds(23, 574, 570, 18);

		background.add(step1Panel);
		background.add(step2Panel);
		background.add(step3Panel);
		background.add(w.interruptWarning);
		background.add(w.progressPanel);
		background.add(w.statusLabel);
		w.getContentPane().add(background, BorderLayout.CENTER);
		// pack sizes the frame from the content pane's preferred size after all children are
		// added.
		w.pack();

		// choosers
		w.fileChooser = new JFileChooser();
		// FILES_ONLY stops directories from being chosen as firmware files.
		w.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// close button
		w.addWindowListener(new WindowCloseHandler(w));

		// Open and start stay disabled until the connect and open steps succeed.
		w.startButton.setEnabled(false);
		w.openButton.setEnabled(false);

		// listeners
		w.connectButton.addActionListener(w);
		w.openButton.addActionListener(w);
		w.startButton.addActionListener(w);
		w.englishFlag.addActionListener(w);
		w.germanFlag.addActionListener(w);
		w.japaneseFlag.addActionListener(w);
		// text localization
		w.refreshTexts();
		// MESSAGE HANDLER LISTENER
		w.localizer.addListener(this);
	}// MW constructor

	/**
	 * Loads an icon image
	 *
	 * @param path - file path relative to Main.basePath dir
	 * @return the icon, or null if the resource is missing
	 */
	private ImageIcon loadIcon(String path) {
		URL url;
		ImageIcon icon = null;
		// The path is resolved against Main.basePath through this class's resource lookup.
		if ((url = this.getClass().getResource(Main.basePath + path)) != null) {
			icon = new ImageIcon(url);
		}
		return icon;
	}

	/**
	 * Loads text elements' localized text
	 */
	private void refreshTexts() {
		final MainWindow w = this;
		// The title is formatted with the application version as its argument.
		w.setTitle(w.localizer.format("lbl_title",
				"2.0.7"));
		// The filter is rebuilt on every locale change. Its description comes from dialog_fileopen
		// and its extension is the family's firmware tag.
		w.fileChooser.setFileFilter(new FileNameExtensionFilter(
				w.localizer.lookup("dialog_fileopen"),
				Settings.INSTANCE.getFamily().getFirmwareTag()));
		w.fileChooser.setDialogTitle(w.localizer.lookup("menu_file_open"));

		w.step1Title.setText(w.localizer.lookup("lbl_step1"));
		// Reads the current text of connectText instead of a fixed key, so the caption follows
		// that message.
		w.connectButton.setText(w.connectText.getText());
		w.step1Header.setText(w.localizer.lookup("lbl_header1"));
		w.fwTypeLabel.setText(w.localizer.lookup("lbl_fwtype"));
		w.fwSerialLabel.setText(w.localizer.lookup("lbl_fwserial"));
		w.fwVersionLabel.setText(w.localizer.lookup("lbl_fwversion"));

		w.step2Title.setText(w.localizer.lookup("lbl_step2"));
		w.openButton.setText(w.localizer.lookup("btn_open"));
		w.step2Header.setText(w.localizer.lookup("lbl_header2"));
		w.fileTypeLabel.setText(w.localizer.lookup("lbl_filetype"));
		w.fileSerialLabel.setText(w.localizer.lookup("lbl_fileserial"));
		w.fileVersionLabel.setText(w.localizer.lookup("lbl_fileversion"));
		w.startButton.setText(w.localizer.lookup("btn_start"));

		// Only the text is updated; the warning's visibility is not changed here.
		w.interruptWarning.setText(w.localizer.lookup("msg_dont_interrupt"));
	}// refreshTexts

	/**
	 * Action event handler.
	 *
	 * @param event triggered event
	 */
	@Override
	public final void actionPerformed(ActionEvent event) {
		MainWindow w;
		// connection related buttons
		if (event.getSource() == connectButton) {
			w = this;
			// connected or error
			if (w.connectionState == ConnectionState.CONNECTED ||
					w.connectionState == ConnectionState.READY ||
					w.connectionState == ConnectionState.ERROR) {
				// Disables all actions and resets the progress bar to 0% before the session is
				// closed.
				w.setActionsEnabled(false);
				w.progressBar.setValue(0);
				w.progressBar.setString("0%");
				w.progressPanel.repaint();
				w.updateInfoValue.setKey("  -");
				w.updateResultValue.setKey("  -");
				// device communication break
				AppController.closeSession();
			}// disconnect
			else// not connected?
			if (w.connectionState == ConnectionState.DISCONNECTED) {
				// Connection starts only after the user confirms; a result other than 1 leaves the
				// window unchanged.
				int result = MessageDialog.showMessageWithDefault(w,
						w.localizer.lookup("msg_about_to_connect"),
						w.getTitle(),
						3,
						3,
						2);
				if (1 == result) {
					// connect
					w.connectButton.setEnabled(false);
					w.updateInfoValue.setKey("  -");
					w.updateResultValue.setKey("  -");
					w.setActionsEnabled(false);
					w.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					FirmwareInfo info = null;
					try {
						info = AppController.connectDevice();
					} catch (MultiplePortsException err) {
						// The chosen port is stored in AppController.portName before the retry.
						String portName = PortSelectDialog.selectPort(w, err.getPorts());
						if (portName != null) {
							AppController.portName = portName;
							try {
								info = AppController.connectDevice();
							} catch (Exception ex) {
								LocalizedMessages.showError(ex, w);
								w.connectButton.setEnabled(true);
								// The return still runs the finally block below, so the wait
								// cursor is reset on every path out.
								return;
							}
						} else {
							// A null port means the dialog was closed without a choice; the
							// connect button is re-enabled and nothing else changes.
							LOG.warn("User has not selected a port from list");
							w.connectButton.setEnabled(true);
							return;
						}
					} catch (Exception ex) {
						// Unlike the port paths there is no return here, so info stays null and
						// the code below disables the open button.
						LocalizedMessages.showError(ex, w);
						w.connectButton.setEnabled(true);
					} finally {
						w.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
					// On success the type, serial and version rows show the device's data; the
					// connect button is not re-enabled in this branch.
					if (info != null) {
						// Shown in the version row and kept for lbl_update_versions.
						this.deviceVersion = info.getVersion().toString();
						w.fwTypeValue.setText(info.getTypeName());
						w.fwSerialValue.setText(Integer.toString(info.getSerial()));
						w.fwVersionValue.setText(this.deviceVersion);
					} else {
						w.openButton.setEnabled(false);
					}
				}// if OK
			}
		}// connect button
		else if (event.getSource() == openButton) {
			w = this;
			// Cancelling the chooser leaves both the file rows and the start button as they were.
			if (JFileChooser.APPROVE_OPTION == w.fileChooser.showOpenDialog(w)) {
				File file = w.fileChooser.getSelectedFile();
				boolean proceed = false;
				try {
					w.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					AppController.openFile(file);
					proceed = true;
				} catch (FileVersionException ex) {
					int result = MessageDialog.showMessageWithDefault(w,
							ex.getMessage(),
							w.localizer.lookup("lbl_warning"),
							3,
							12,
							8);
					if (4 == result) {
						proceed = true;
					}
				} catch (Exception ex) {
					LocalizedMessages.showError(ex, w);
				} finally {
					w.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				if (proceed) {
					w.startButton.setEnabled(true);
					// Reads the image that openFile loaded, which is valid either after a clean
					// open or an accepted version warning.
					FirmwareFile i = AppController.getImage();
					this.fileVersion = i.getVersion().toString();
					// The type number from the file is turned into a name by the configured device
					// family.
					w.fileTypeValue.setText(Settings.INSTANCE.getFamily().getDeviceType(i.getType()));
					// A file serial of 1 copies whatever the device serial row shows. If the
					// device row reads 42, the file row reads 42; if no device is connected it
					// copies "  -".
					if (i.getSerial() == 1) {
						w.fileSerialValue.setText(w.fwSerialValue.getText());
					} else {
						w.fileSerialValue.setText(Integer.toString(i.getSerial()));
					}
					w.fileVersionValue.setText(i.getVersion().toString());
				} else {
					w.startButton.setEnabled(false);
					w.fileTypeValue.setText("  -");
					w.fileSerialValue.setText("  -");
					w.fileVersionValue.setText("  -");
				}
			}
		} else if (event.getSource() == startButton) {
			w = this;
			// The info row shows the cached device and file versions before the update worker
			// starts.
			w.updateInfoValue.setKeyAndArgs("lbl_update_versions", w.deviceVersion, w.fileVersion);
			// The update runs off the event thread; its result comes back through
			// OperationWorker.done and workerDone.
			new OperationWorker(w, WorkerOperation.UPDATE).execute();
		} else if (event.getSource() == germanFlag) {
			// Texts are not changed here; they change when a PRPCHANGELOCALE event reaches
			// propertyChange.
			AppController.setLocale(Locale.GERMAN);
		} else if (event.getSource() == englishFlag) {
			AppController.setLocale(Locale.ENGLISH);
		} else if (event.getSource() == japaneseFlag) {
			AppController.setLocale(Locale.JAPANESE);
		}
	}

	/**
	 * Sets actions' states
	 *
	 * @param enabled whether the connect, open and start buttons are enabled
	 */
	void setActionsEnabled(boolean enabled) {
		// Toggles all three step buttons together, so partial states come from calling setEnabled
		// on single buttons.
		connectButton.setEnabled(enabled);
		openButton.setEnabled(enabled);
		startButton.setEnabled(enabled);
	}

	/**
	 * Event receiver interface method.
	 *
	 * @param event event type & value
	 */
	@Override
	public final void propertyChange(PropertyChangeEvent event) {
		// progress bar
		if (event.getPropertyName().equals("PERCENT")) {
			StringBuilder sb = new StringBuilder(8);
			Integer completed = (Integer) event.getNewValue();
			progressBar.setValue(completed);
			progressBar.setString(sb.append(completed).append('%').toString());
			progressPanel.repaint();
			final Integer secRemain = (Integer) event.getOldValue();
			// Splits seconds into minutes and seconds: 125 gives min 2 and sec 5, shown as "2m
			// 5s".
			int min = secRemain / 60;
			int sec = secRemain - min * 60;
			// Clears the builder so it can be reused for the remaining-time text.
			sb.setLength(0);
			statusLabel.setKeyAndArgs("msg_remaining_time", sb.append(min).append("m ").append(sec).append('s').toString());
		} else if (event.getPropertyName().equals("STATUS")) {
			// The state change is posted to the event thread to run later instead of being applied
			// inside this call.
			SwingUtilities.invokeLater(new ConnectionStateUpdate(this, event));
		} else if (event.getPropertyName().equals("ERROR")) {
			Exception e = (Exception) event.getNewValue();
			// The error's message is shown in the status line, followed by a system beep.
			statusLabel.setKeyAndArgs("msg_error_restarting", e.getMessage());
			Toolkit.getDefaultToolkit().beep();
		} else if (event.getPropertyName().equals("PRPCHANGELOCALE")) {
			this.refreshTexts();
		}
	}

	/**
	 * Closes the window and exits, unless an update is in progress.
	 */
	void exitApplication() {
		// Exit is refused while the state is ACTIVE; the user gets a warning and the window stays
		// open.
		if (connectionState == ConnectionState.ACTIVE) {
			MessageDialog.showMessage(this,
					localizer.lookup("msg_cannot_quit"),
					localizer.lookup("lbl_warning"),
					3,
					1);
			return;
		}
		// The frame is disposed before AppController.exit is called.
		dispose();
		AppController.exit();
	}

	/**
	 * Handles the result of a finished worker: an update is followed by
	 * a verification, a verification reports its outcome.
	 *
	 * @param result worker result
	 * @param operation finished operation
	 */
	void workerDone(Object result, WorkerOperation operation) {
		// UPDATE returns whole seconds as a string, which is stored, shown as completed, and
		// followed at once by a VERIFY worker.
		if (operation == WorkerOperation.UPDATE) {
			updateDuration = (String) result;
			LOG.info("Update worker done in " + updateDuration + " seconds");
			progressBar.setValue(0);
			statusLabel.setKeyAndArgs("msg_completed", updateDuration);
			updateResultValue.setKey("lbl_update_complete");
			new OperationWorker(this, WorkerOperation.VERIFY).execute();
			return;
		}
		if (operation == WorkerOperation.VERIFY) {
			String verified = (String) result;
			// A null result and a false result get the same failure status, cleared result row and
			// error dialog.
			if (verified == null) {
				LOG.warn("Verification returned null");
				statusLabel.setKeyAndArgs("msg_verification_failed", updateDuration);
				updateResultValue.setKey("lbl_clear");
				// The error dialog reuses the status label's text, so the status must be set
				// first.
				LocalizedMessages.showError(new LocalizedMessageException(statusLabel.getText()), this);
				return;
			}
			// parseBoolean is true only for "true" in any case; any other string counts as a
			// failed verification.
			if (!Boolean.parseBoolean(verified)) {
				statusLabel.setKeyAndArgs("msg_verification_failed", updateDuration);
				updateResultValue.setKey("lbl_clear");
				LocalizedMessages.showError(new LocalizedMessageException(statusLabel.getText()), this);
				return;
			}
			String message = localizer.format("msg_verification_ok", updateDuration);
			// The session is closed only after a successful verification and before the success
			// dialog is shown.
			AppController.closeSession();
			MessageDialog.showMessage(this,
					message,
					localizer.lookup("lbl_update_complete"),
					1,
					1);
			updateResultValue.setKey("lbl_update_complete");
		}
	}

	/**
	 * Runs one CONNECT, UPDATE or VERIFY operation in the background and hands the result back to
	 * the window on completion.
	 */
	final class OperationWorker extends SwingWorker {
	  private WorkerOperation operation;
	  private MainWindow frame;

	  public OperationWorker(MainWindow frame, WorkerOperation operation) {
	    this.frame = frame;
	    this.operation = operation;
	  }

	  @Override
	  protected final void done() {
	    try {
	      // get rethrows failures from doInBackground: an ExecutionException wraps the thrown
	      // exception, whose cause is shown to the user.
	      frame.workerDone(this.get(), operation);
	    } catch (InterruptedException e1) {
	      MainWindow.LOG.error("Worker" + operation + " interrupted.", e1);
	      AppController.closeSession();
	    } catch (ExecutionException e1) {
	      MainWindow.LOG.error("Worker" + operation + " error.", e1);
	      // A failed operation sets the state to ERROR, clears the result row, shows the cause and
	      // closes the session.
	      frame.connectionState = ConnectionState.ERROR;
	      frame.updateResultValue.setKey("lbl_clear");
	      LocalizedMessages.showError(e1.getCause(), frame);
	      AppController.closeSession();
	    } catch (CancellationException e1) {
	      // Cancellation is only logged; the session and state are left as they are.
	      MainWindow.LOG.error("Worker" + operation + " canceled.", e1);
	    }
	  }

	  @Override
	  protected final Object doInBackground() throws LocalizedException, LocalizedMessageException, CatalogException {
	    switch (operation) {
	      case CONNECT:
	        FirmwareInfo devInfo = AppController.connectDevice();
	        return devInfo.toString();
	      case UPDATE:
	        long elapsedTime = AppController.runUpdate();
	        // Elapsed milliseconds are truncated to whole seconds: 83750 ms gives "83".
	        return Integer.toString((int) (elapsedTime / 1000));
	      case VERIFY:
	        boolean result = AppController.verify();
	        return Boolean.toString(result);
	    }
	    // Reached for any operation not handled above, giving a null result.
	    return null;
	  }
	}
}
