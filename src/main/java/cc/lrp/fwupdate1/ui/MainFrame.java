/*
 * Builds and drives the main window of a three-step firmware update: connect to a device, open a
 * firmware file, then start the update. The constructor lays out the panels at fixed pixel
 * positions, leaves only Connect enabled and subscribes this frame to its own buttons and to
 * property changes from the locale controller. actionPerformed turns clicks into calls on the
 * shared Updater and fills the device and file value labels, while propertyChange turns PERCENT,
 * STATUS, ERROR and PRPCHANGELOCALE events into progress, state and text updates. The static
 * helpers let other classes in the package end the session, toggle the buttons and report finished
 * workers, and a finished update chains straight into a verification.
 */
package cc.lrp.fwupdate1.ui;

import cc.lrp.fwupdate1.Main;
import cc.lrp.fwupdate1.Settings;
import cc.lrp.fwupdate1.core.Constants;
import cc.lrp.fwupdate1.core.DeviceFamily;
import cc.lrp.fwupdate1.core.FirmwareFile;
import cc.lrp.fwupdate1.core.FirmwareInfo;
import cc.lrp.fwupdate1.core.LocalizedMessages;
import cc.lrp.fwupdate1.core.MultiplePortsException;
import cc.lrp.fwupdate1.core.Updater;
import cc.lrp.fwupdate1.core.VersionException;
import cc.lrp.fwupdate1.util.ConnectionState;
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

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

/**
 * This is the controller part for the Firmware Update application. It provides
 * the interaction with the user. First displays the available versions then
 * asks user for starting the update. The update progress is displayed on a
 * progress bar, together with the estimated remaining time.
 */
public final class MainFrame extends JFrame
    implements
        ActionListener, PropertyChangeListener
{
    /** The logger reference. */
    static Logger logger = Updater.LOG;

    /** The current connection status */
    ConnectionState state = ConnectionState.DISCONNECTED;

    /** The elapsed time. */
    String
        elapsedTime;

    /**
     * Caption for the device serial value; like the other LocalizedLabel fields it is created from
     * a message key rather than from fixed text.
     */
    private LocalizedLabel fwSerialLabel;

    private LocalizedLabel fwTypeLabel;

    private LocalizedLabel fwVersionLabel;

    /** The labels to display the values read from the device. */
    JLabel
        fwSerialValue,
        fwTypeValue,
        fwVersionValue;

    /**
     * Captions for the file values in the second panel, each at x 255 beside its value label at x
     * 375.
     */
    private LocalizedLabel fileSerialLabel;

    private LocalizedLabel fileTypeLabel;

    private LocalizedLabel fileVersionLabel;

    /** The labels to display the values read from the file. */
    JLabel
        fileSerialValue,
        fileTypeValue,
        fileVersionValue;

    /**
     * Step titles of the three panels, drawn in the accent colour with the title font.
     */
    private LocalizedLabel step1Label;

    private LocalizedLabel step2Label;

    private LocalizedLabel step3Label;

    /**
     * Headings placed above each panel's caption and value rows.
     */
    private LocalizedLabel header1Label;

    private LocalizedLabel header2Label;

    private LocalizedLabel header3Label;

    /**
     * Captions for the update info and update result rows of the third panel.
     */
    private LocalizedLabel updateInfoLabel;

    private LocalizedLabel updateResultLabel;

    /**
     * Shows the device and file versions once Start is clicked, and is set back to lbl_clear when
     * a new connection starts or the device is released.
     */
    private LocalizedLabel updateInfoValue;

    /**
     * Package-visible, unlike the other value labels. It is set to lbl_update_complete after an
     * update and again after a successful verification, and cleared on connect, on release and on
     * a failed verification.
     */
    LocalizedLabel updateResultValue;

    /** The label to display status information. */
    LocalizedLabel
        statusLabel,
        warningLabel;

    /** The connect, open and start buttons. */
    LocalizedButton
        connectButton,
        openButton,
        startButton;

    /**
     * Holds only the progress bar, whose background colour is fully transparent; the handlers
     * repaint this panel after every change to the bar.
     */
    JPanel
        progressPanel;

    /** The progress bar to display completion percentage. */
    JProgressBar
        progressBar;

    /** The file chooser to open a firmware file. */
    private JFileChooser
        fileChooser;

    /** Flag buttons, will be used to change the language. */
    private JToggleButton
        englishFlag,
        germanFlag,
        japaneseFlag;

    /** The firmware version read from the device */
    private String deviceVersion;

    /** The firmware version of the loaded file */
    private String fileVersion;

    /** Reference to the locale controller. */
    final LocalizedMessages controller;

    /** This is a reference to the singleton Settings object. */
    private final Settings settings;

    /** This is a reference to the singleton Updater core object. */
    final Updater updater;

    /**
     * Creates a new update controller object. Initializes and populates the main
     * window and sets variables from the given arguments.
     * @param controller Reference to the singleton resource bundle controller.
     */
    public MainFrame(LocalizedMessages controller)
    {
        // All three references are fixed here, and settings and updater are the shared INSTANCE
        // objects rather than objects owned by this frame.
        this.controller = controller;
        this.settings = Settings.INSTANCE;
        this.updater = Updater.INSTANCE;

        final MainFrame frame = this;
        final BackgroundPanel background;

        // The background panel has no layout manager, so every child added below needs explicit
        // bounds from setBounds or it is not shown.
        background = new BackgroundPanel();
        background.setBackground(Theme.buttonColor);
        background.setLayout(null);

        /* Receive key events for triggering About dialog */
        final KeyboardFocusManager manager = KeyboardFocusManager
            .getCurrentKeyboardFocusManager();
        // Registered on the global focus manager, so CTRL-A opens the About dialog whichever
        // component has the focus.
        manager.addKeyEventPostProcessor(new KeyHandler(frame));

        // The window icon, the background image and the look and feel are loaded in one block. Any
        // failure is only logged, construction goes on, and the steps after the failing one in
        // this block are skipped.
        try
        {
            frame.setIconImage(frame.loadIcon("icon16.png").getImage());
            background.setImage(ImageIO.read(frame.getClass().getResource(
                Main.basePath + "background.jpg")));

            // Set before any component below is created, so the buttons, labels and progress bar
            // pick up the system look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            /* Dark blue progress bar text */
            UIManager.put("ProgressBar.selectionForeground", new Color(0, 0, 64));
            // These UIManager keys take effect for progress bars created afterwards, which
            // includes the one built further down.
            UIManager.put("ProgressBar.selectionBackground", new Color(0, 0, 64));
        }
        catch (Exception e)
        {
            logger.error(e);
        }

        /* We provide our own close listener */
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Resizing is turned off because every child sits at a fixed pixel position inside the
        // background panel.
        frame.setLayout(new BorderLayout());
        frame.setResizable(false);
        frame.setBackground(Theme.linkColor);

        /*** Three flag buttons to select the language ***/
        final ButtonGroup flagGroup = new ButtonGroup();

        // The flags sit side by side at 60-pixel steps, at x 415, 475 and 535, each 45 by 30
        // pixels.
        frame.englishFlag = new JToggleButton(frame.loadIcon("flag_en.png"));
        frame.englishFlag.setBounds(415, 53, 45, 30);
        frame.germanFlag = new JToggleButton(frame.loadIcon("flag_de.png"));
        frame.germanFlag.setBounds(475, 53, 45, 30);
        frame.japaneseFlag = new JToggleButton(frame.loadIcon("flag_jp.png"));
        frame.japaneseFlag.setBounds(535, 53, 45, 30);

        frame.germanFlag.setBackground(Theme.buttonColor);
        frame.germanFlag.setOpaque(true);
        frame.germanFlag.setToolTipText("Deutsch");
        frame.englishFlag.setBackground(Theme.buttonColor);
        frame.englishFlag.setOpaque(true);
        frame.englishFlag.setToolTipText("English");
        frame.japaneseFlag.setBackground(Theme.buttonColor);
        frame.japaneseFlag.setOpaque(true);
        frame.japaneseFlag.setToolTipText("日本");

        /* Select the active language button */
        final String lang = frame.controller.getLocale().getLanguage();

        // Only the three supported language codes preselect a flag; any other locale leaves all
        // three flags unselected.
        if ("en".equals(lang))
        {
            frame.englishFlag.setSelected(true);
        }
        else if ("de".equals(lang))
        {
            frame.germanFlag.setSelected(true);
        }
        else if ("ja".equals(lang))
        {
            frame.japaneseFlag.setSelected(true);
        }

        // The ButtonGroup keeps at most one flag selected, so clicking a flag deselects the one
        // chosen before.
        flagGroup.add(frame.englishFlag);
        flagGroup.add(frame.germanFlag);
        flagGroup.add(frame.japaneseFlag);

        background.add(frame.englishFlag);
        background.add(frame.germanFlag);
        background.add(frame.japaneseFlag);

        /*** PANEL 1 with Connect Button ***/

        final JPanel step1Panel;

        // Each step panel also uses absolute positioning, so the bounds of its children are
        // relative to the panel and not to the window.
        step1Panel = new JPanel(null);
        step1Panel.setBackground(Theme.panelColor);

        final JPanel step2Panel;

        step2Panel = new JPanel(null);
        step2Panel.setBackground(Theme.panelColor);

        final JPanel step3Panel;

        step3Panel = new JPanel(null);
        step3Panel.setBackground(Theme.panelColor);

        // The NOSRAM family gets the theme's empty border, and every other family gets a one-pixel
        // dark blue line around each step panel.
        if (DeviceFamily.NOSRAM == frame.settings.getFamily())
        {
            step1Panel.setBorder(Theme.emptyBorder);
            step2Panel.setBorder(Theme.emptyBorder);
            step3Panel.setBorder(Theme.emptyBorder);
        }
        else
        {
            final Border border;
            border = BorderFactory.createLineBorder(new Color(0, 32, 70), 1);
            step1Panel.setBorder(border);
            step2Panel.setBorder(border);
            step3Panel.setBorder(border);
        }

        frame.step1Label = new LocalizedLabel(frame.controller, "lbl_step1");
        frame.step1Label.setHorizontalAlignment(SwingConstants.LEFT);
        frame.step1Label.setFont(Theme.titleFont);
        frame.step1Label.setForeground(Theme.accentColor);

        // Rows are laid out at 20-pixel steps. Captions sit at x 255 and are 120 wide, values sit
        // at x 375 and are 185 wide, so each pair spans x 255 to 560.
        frame.step1Label.setBounds(10, 5, 450, 20);

        frame.connectButton = new LocalizedButton(frame.controller, "btn_connect");
        frame.connectButton.setBounds(50, 50, 140, 35);
        frame.connectButton.setBackground(Theme.buttonFaceColor);
        frame.connectButton.setForeground(Color.black);
        frame.connectButton.setFont(Theme.titleFont);

        frame.header1Label = new LocalizedLabel(frame.controller, "lbl_header1");
        frame.header1Label.setForeground(Theme.dialogColor);
        frame.header1Label.setHorizontalAlignment(SwingConstants.LEFT);
        frame.header1Label.setFont(Theme.smallBoldFont);
        frame.header1Label.setBackground(Theme.highlightColor);

        frame.header1Label.setBounds(255, 33, 265, 15);

        frame.fwTypeLabel = new LocalizedLabel(frame.controller, "lbl_fwtype");
        frame.fwTypeLabel.setOpaque(true);
        frame.fwTypeLabel.setFont(Theme.smallBoldFont);
        frame.fwTypeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        frame.fwTypeLabel.setBackground(Theme.highlightColor);

        frame.fwTypeLabel.setBounds(255, 50, 120, 19);

        frame.fwSerialLabel = new LocalizedLabel(frame.controller, "lbl_fwserial");
        frame.fwSerialLabel.setOpaque(true);
        frame.fwSerialLabel.setFont(Theme.smallBoldFont);
        frame.fwSerialLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        frame.fwSerialLabel.setBackground(Theme.highlightColor);

        frame.fwSerialLabel.setBounds(255, 70, 120, 19);

        frame.fwVersionLabel = new LocalizedLabel(frame.controller, "lbl_fwversion");
        frame.fwVersionLabel.setOpaque(true);
        frame.fwVersionLabel.setFont(Theme.smallBoldFont);
        frame.fwVersionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        frame.fwVersionLabel.setBackground(Theme.highlightColor);

        frame.fwVersionLabel.setBounds(255, 90, 120, 19);

        frame.fwTypeValue = new JLabel();
        frame.fwTypeValue.setOpaque(true);
        // '  -' is the placeholder shown until real values arrive; the open handler writes the
        // same text back into the file values when loading fails.
        frame.fwTypeValue.setText("  -");
        frame.fwTypeValue.setFont(Theme.smallBoldFont);
        frame.fwTypeValue.setBackground(Theme.highlightColor);

        frame.fwTypeValue.setBounds(375, 50, 185, 19);

        frame.fwSerialValue = new JLabel();
        frame.fwSerialValue.setOpaque(true);
        frame.fwSerialValue.setText("  -");
        frame.fwSerialValue.setFont(Theme.smallBoldFont);
        frame.fwSerialValue.setBackground(Theme.highlightColor);

        frame.fwSerialValue.setBounds(375, 70, 185, 19);

        frame.fwVersionValue = new JLabel();
        frame.fwVersionValue.setOpaque(true);
        frame.fwVersionValue.setText("  -");
        frame.fwVersionValue.setFont(Theme.smallBoldFont);
        frame.fwVersionValue.setBackground(Theme.highlightColor);

        frame.fwVersionValue.setBounds(375, 90, 185, 19);

        // The panels are stacked at y 110, 250 and 380 with heights 125, 115 and 100, which leaves
        // a 15-pixel gap after each: 110 + 125 = 235, then 250 + 115 = 365, then 380.
        step1Panel.setBounds(20, 110, 575, 125);
        step1Panel.add(frame.step1Label);
        step1Panel.add(frame.connectButton);
        step1Panel.add(frame.header1Label);
        step1Panel.add(frame.fwTypeLabel);
        step1Panel.add(frame.fwTypeValue);
        step1Panel.add(frame.fwSerialLabel);
        step1Panel.add(frame.fwSerialValue);
        step1Panel.add(frame.fwVersionLabel);
        step1Panel.add(frame.fwVersionValue);

        /*** PANEL 2 with Open button ***/

        frame.step2Label = new LocalizedLabel(frame.controller, "lbl_step2");
        frame.step2Label.setHorizontalAlignment(SwingConstants.LEFT);
        frame.step2Label.setFont(Theme.titleFont);
        frame.step2Label.setForeground(Theme.accentColor);

        frame.step2Label.setBounds(10, 5, 450, 20);

        frame.openButton = new LocalizedButton(frame.controller, "btn_open");
        frame.openButton.setBounds(50, 45, 140, 35);
        frame.openButton.setBackground(Theme.buttonFaceColor);
        frame.openButton.setForeground(Color.black);
        frame.openButton.setFont(Theme.titleFont);

        frame.header2Label = new LocalizedLabel(frame.controller, "lbl_header2");
        frame.header2Label.setForeground(Theme.dialogColor);
        frame.header2Label.setHorizontalAlignment(SwingConstants.LEFT);
        frame.header2Label.setFont(Theme.smallBoldFont);
        frame.header2Label.setBackground(Theme.highlightColor);

        frame.header2Label.setBounds(255, 23, 265, 15);

        frame.fileTypeLabel = new LocalizedLabel(frame.controller, "lbl_filetype");
        frame.fileTypeLabel.setOpaque(true);
        frame.fileTypeLabel.setFont(Theme.smallBoldFont);
        frame.fileTypeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        frame.fileTypeLabel.setBackground(Theme.highlightColor);

        frame.fileTypeLabel.setBounds(255, 40, 120, 19);

        frame.fileSerialLabel = new LocalizedLabel(frame.controller, "lbl_fileserial");
        frame.fileSerialLabel.setOpaque(true);
        frame.fileSerialLabel.setFont(Theme.smallBoldFont);
        frame.fileSerialLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        frame.fileSerialLabel.setBackground(Theme.highlightColor);

        frame.fileSerialLabel.setBounds(255, 60, 120, 19);

        frame.fileVersionLabel = new LocalizedLabel(frame.controller, "lbl_fileversion");
        frame.fileVersionLabel.setOpaque(true);
        frame.fileVersionLabel.setFont(Theme.smallBoldFont);
        frame.fileVersionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        frame.fileVersionLabel.setBackground(Theme.highlightColor);

        frame.fileVersionLabel.setBounds(255, 80, 120, 19);

        frame.fileTypeValue = new JLabel();
        frame.fileTypeValue.setOpaque(true);
        frame.fileTypeValue.setText("  -");
        frame.fileTypeValue.setFont(Theme.smallBoldFont);
        frame.fileTypeValue.setBackground(Theme.highlightColor);

        frame.fileTypeValue.setBounds(375, 40, 185, 19);

        frame.fileSerialValue = new JLabel();
        frame.fileSerialValue.setOpaque(true);
        frame.fileSerialValue.setText("  -");
        frame.fileSerialValue.setFont(Theme.smallBoldFont);
        frame.fileSerialValue.setBackground(Theme.highlightColor);

        frame.fileSerialValue.setBounds(375, 60, 185, 19);

        frame.fileVersionValue = new JLabel();
        frame.fileVersionValue.setOpaque(true);
        frame.fileVersionValue.setText("  -");
        frame.fileVersionValue.setFont(Theme.smallBoldFont);
        frame.fileVersionValue.setBackground(Theme.highlightColor);
        frame.fileVersionValue.setBounds(375, 80, 185, 19);

        step2Panel.setBounds(20, 250, 575, 115);
        step2Panel.add(frame.step2Label);
        step2Panel.add(frame.openButton);
        step2Panel.add(frame.header2Label);
        step2Panel.add(frame.fileTypeLabel);
        step2Panel.add(frame.fileTypeValue);
        step2Panel.add(frame.fileSerialLabel);
        step2Panel.add(frame.fileSerialValue);
        step2Panel.add(frame.fileVersionLabel);
        step2Panel.add(frame.fileVersionValue);

        /*** PANEL 3 with Start button ***/

        frame.step3Label = new LocalizedLabel(frame.controller, "lbl_step3");
        frame.step3Label.setHorizontalAlignment(SwingConstants.LEFT);
        frame.step3Label.setFont(Theme.titleFont);
        frame.step3Label.setForeground(Theme.accentColor);

        frame.step3Label.setBounds(new Rectangle(10, 5, 450, 20));

        frame.startButton = new LocalizedButton(frame.controller, "btn_start");
        frame.startButton.setBounds(50, 43, 140, 35);
        frame.startButton.setBackground(Theme.buttonFaceColor);
        frame.startButton.setForeground(Color.black);
        frame.startButton.setFont(Theme.titleFont);

        frame.header3Label = new LocalizedLabel(frame.controller, "lbl_header3");
        frame.header3Label.setForeground(Theme.dialogColor);
        frame.header3Label.setHorizontalAlignment(SwingConstants.LEFT);
        frame.header3Label.setFont(Theme.smallBoldFont);
        frame.header3Label.setBackground(Theme.highlightColor);

        frame.header3Label.setBounds(255, 33, 265, 15);

        frame.updateInfoLabel = new LocalizedLabel(frame.controller, "lbl_updateinfo");
        frame.updateInfoLabel.setOpaque(true);
        frame.updateInfoLabel.setFont(Theme.smallBoldFont);
        frame.updateInfoLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        frame.updateInfoLabel.setBackground(Theme.highlightColor);

        frame.updateInfoLabel.setBounds(255, 50, 120, 19);

        frame.updateResultLabel = new LocalizedLabel(frame.controller, "lbl_updateresult");
        frame.updateResultLabel.setOpaque(true);
        frame.updateResultLabel.setFont(Theme.smallBoldFont);
        frame.updateResultLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        frame.updateResultLabel.setBackground(Theme.highlightColor);

        frame.updateResultLabel.setBounds(255, 70, 120, 19);

        // Both update rows start with the lbl_clear key, the same key the handlers use later to
        // blank them.
        frame.updateInfoValue = new LocalizedLabel(frame.controller, "lbl_clear");
        frame.updateInfoValue.setOpaque(true);
        frame.updateInfoValue.setFont(Theme.smallBoldFont);
        frame.updateInfoValue.setBackground(Theme.highlightColor);

        frame.updateInfoValue.setBounds(375, 50, 185, 19);

        frame.updateResultValue = new LocalizedLabel(frame.controller, "lbl_clear");
        frame.updateResultValue.setOpaque(true);
        frame.updateResultValue.setFont(Theme.smallBoldFont);
        frame.updateResultValue.setBackground(Theme.highlightColor);

        frame.updateResultValue.setBounds(375, 70, 185, 19);

        step3Panel.setBounds(20, 380, 575, 100);
        step3Panel.add(frame.step3Label);
        step3Panel.add(frame.startButton);
        step3Panel.add(frame.header3Label);
        step3Panel.add(frame.updateInfoLabel);
        step3Panel.add(frame.updateInfoValue);
        step3Panel.add(frame.updateResultLabel);
        step3Panel.add(frame.updateResultValue);

        /*** "Don't interrupt the update" warning ***/

        frame.warningLabel = new LocalizedLabel(frame.controller, "msg_dont_interrupt");
        // Starts hidden, and nothing in this class makes it visible; it sits in the gap between
        // the third panel, which ends at y 480, and the progress panel at y 525.
        frame.warningLabel.setVisible(false);
        frame.warningLabel.setOpaque(true);
        frame.warningLabel.setHorizontalAlignment(SwingConstants.CENTER);
        frame.warningLabel.setBackground(new Color(192, 0, 0));
        frame.warningLabel.setForeground(Color.white);
        frame.warningLabel.setFont(Theme.largeBoldFont);

        frame.warningLabel.setBounds(70, 485, 480, 26);

        /*** PANEL 4 with the progress bar ***/

        frame.progressPanel = new JPanel(null);
        frame.progressPanel.setOpaque(false);
        frame.progressPanel.setBorder(Theme.emptyBorder);

        frame.progressPanel.setBounds(20, 525, 570, 25);
        frame.progressPanel.setDoubleBuffered(false);

        frame.progressBar = new JProgressBar();
        // With an alpha of 0 the unfilled part of the bar shows the background image, while the
        // green foreground marks the filled part and the painted string is drawn on top.
        frame.progressBar.setBackground(new Color(0, 0, 0, 0));
        frame.progressBar.setForeground(new Color(0x30, 0xF8, 0x00));
        frame.progressBar.setStringPainted(true);
        frame.progressBar.setFont(Theme.titleFont);

        frame.progressBar.setBounds(0, 0, 570, 25);
        frame.progressBar.setBorderPainted(false);

        frame.progressPanel.add(frame.progressBar);

        /*** Status label ***/

        frame.statusLabel = new LocalizedLabel(frame.controller, "msg_status_begin",
            Constants.VERSION.toString());
        frame.statusLabel.setFont(Theme.smallBoldFont);
        frame.statusLabel.setForeground(Color.WHITE);

        frame.statusLabel.setBounds(23, 574, 570, 18);

        /*** Add all the panels to the window ***/

        background.add(step1Panel);
        background.add(step2Panel);
        background.add(step3Panel);
        background.add(frame.warningLabel);
        background.add(frame.progressPanel);
        background.add(frame.statusLabel);

        // pack() runs only after all children have been added, so the window is sized from the
        // finished content.
        frame.getContentPane().add(background, BorderLayout.CENTER);
        frame.pack();

        /*** Create a file chooser prepopulated with the default path ***/

        frame.fileChooser = new JFileChooser();

        // Opens in the last remembered directory when Settings has one; otherwise JFileChooser
        // starts in its own default directory.
        if (frame.settings.getLastPath() != null)
        {
            frame.fileChooser.setCurrentDirectory(new File(frame.settings
                .getLastPath()));
        }

        frame.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        /*** Subscribe to events ***/

        frame.addWindowListener(new WindowCloseHandler(frame));

        /* Disable until connected and a file gets loaded */
        frame.startButton.setEnabled(false);
        // Open and Start begin disabled. Within this class Start is enabled once a file is loaded,
        // and Open only through setControlsEnabled(true), which is reached via enableControls.
        frame.openButton.setEnabled(false);

        // This frame is the single listener for all six buttons, and actionPerformed tells them
        // apart by the event source.
        frame.connectButton.addActionListener(frame);
        frame.openButton.addActionListener(frame);
        frame.startButton.addActionListener(frame);

        frame.englishFlag.addActionListener(frame);
        frame.germanFlag.addActionListener(frame);
        frame.japaneseFlag.addActionListener(frame);

        /*** Update labels with locale specific strings ***/

        frame.updateTexts();

        /*
         * Subscribe to receive locale change events, as well as updater events
         */
        controller.addPropertyChangeListener(this);
    }

    /**
     * Resolves the name under Main.basePath through this class's resource lookup; it is used for
     * the window icon and for the three flags.
     */
    private ImageIcon loadIcon(String name)
    {
        final ImageIcon result;
        final URL imgURL = getClass().getResource(
            Main.basePath + name);
        result = new ImageIcon(imgURL);
        return result;
    }

    /**
     * Sets the texts held by the frame and the file chooser: the window title with the version,
     * and the chooser's title and filter description. The filter accepts only the extension given
     * by the current device family's firmware tag. Runs once during construction and again on
     * every PRPCHANGELOCALE event.
     */
    private void updateTexts()
    {
        setTitle(controller.formatMessage("lbl_title", Constants.VERSION.toString()));
        fileChooser.setFileFilter(new FileNameExtensionFilter(controller
            .getMessage("dialog_fileopen"), settings.getFamily()
            .getFirmwareTag()));
        fileChooser.setDialogTitle(controller.getMessage("menu_file_open"));
    }

    /** Handles clicks on the step buttons and the language flags. */
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // Connect works as a toggle. In CONNECTED, READY or ERROR it releases the device, and in
        // DISCONNECTED it asks for confirmation and then connects. Any other state, such as
        // ACTIVE, enters the first branch but matches neither action, so the click does nothing.
        if (e.getSource() == connectButton)
        {
            /* Connect button clicked */
            final MainFrame frame = this;

            if (state != ConnectionState.CONNECTED
                && frame.state != ConnectionState.READY
                && frame.state != ConnectionState.ERROR)
            {
                // Only a dialog result of 1 goes on; any other answer leaves the state and the
                // buttons as they were.
                if (frame.state == ConnectionState.DISCONNECTED)
                {
                    /*
                     * About to wait for a connection. First ask confirmation.
                     */
                    if (1 == MessageDialog.showMessageWithDefault(frame,
                        frame.controller.getMessage("msg_about_to_connect"),
                        frame.getTitle(), 3, 3, 2))
                    {
                        /* Disable the button and wait for the device. */
                        frame.connectButton.setEnabled(false);
                        // The old update info and result are cleared before the new attempt, and
                        // all three step buttons stay disabled while connect() runs.
                        frame.updateInfoValue.setKey("lbl_clear");
                        frame.updateResultValue.setKey("lbl_clear");
                        frame.setControlsEnabled(false);
                        frame.setCursor(Cursor
                            .getPredefinedCursor(Cursor.WAIT_CURSOR));

                        /*
                         * Let the core connect logic wait for the connection
                         * and read the versions.
                         */
                        FirmwareInfo info = null;

                        // connect() runs on the thread that delivered the click, so the handler
                        // waits for it. The finally block resets the wait cursor on every exit,
                        // including the early returns below.
                        try
                        {
                            info = frame.updater.connect();
                        }
                        catch (MultiplePortsException ce)
                        {
                            // When more than one candidate port is found, the user picks one from
                            // the exception's list; the choice is stored in Settings and connect()
                            // is tried exactly once more.
                            final String port = ComPortDialog.selectComPort(
                                frame, ce.getPorts());

                            if (port != null)
                            {
                                Settings.INSTANCE.setPortName(port);

                                try
                                {
                                    info = frame.updater.connect();
                                }
                                catch (Exception ex)
                                {
                                    // A failed retry or a cancelled pick re-enables Connect and
                                    // returns before the version display, which leaves Open and
                                    // Start disabled.
                                    LocalizedMessages.showError(ex, frame);
                                    frame.connectButton.setEnabled(true);
                                    return;
                                }
                            }
                            else
                            {
                                logger.warn("User has not selected a port from list");
                                frame.connectButton.setEnabled(true);
                                return;
                            }
                        }
                        catch (Exception ex)
                        {
                            /* Any other error: report it and allow a retry. */
                            LocalizedMessages.showError(ex, frame);
                            // info stays null on this path, so the code after the try block
                            // disables Open again.
                            frame.connectButton.setEnabled(true);
                        }
                        finally
                        {
                            frame.setCursor(Cursor
                                .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        }

                        /* Display the versions for the user. */
                        if (info != null)
                        {
                            // deviceVersion is kept for the versions text that is shown when Start
                            // is clicked.
                            frame.deviceVersion = info.getVersion().toString();
                            frame.fwTypeValue.setText(info.getTypeName());
                            frame.fwSerialValue.setText(Integer.toString(info
                                .getSerial()));
                            frame.fwVersionValue.setText(frame.deviceVersion);
                        }
                        else
                        {
                            /* Disable the open button. */
                            frame.openButton.setEnabled(false);
                        }
                    }
                }
            }
            else
            {
                /* Release the connection to the device. */
                frame.setControlsEnabled(false);

                /* The progress bar must be reset */
                frame.progressBar.setValue(0);
                // The string is reset as well as the value, because a painted string set through
                // setString replaces the bar's own percentage text.
                frame.progressBar.setString("0%");
                frame.progressPanel.repaint();

                /* We no longer know what the update process does */
                frame.updateInfoValue.setKey("lbl_clear");
                frame.updateResultValue.setKey("lbl_clear");

                // The device is released only after the display has been cleared.
                frame.updater.disconnect();
            }
        }
        else if (e.getSource() == openButton)
        {
            /* Open button clicked */
            final MainFrame frame = this;

            // Nothing happens if the chooser is cancelled or closed, and the chosen directory is
            // not written back to Settings here.
            if (JFileChooser.APPROVE_OPTION == frame.fileChooser
                .showOpenDialog(frame))
            {
                final File file = frame.fileChooser.getSelectedFile();
                // fileLoaded picks the display branch below. It is true after a clean load or an
                // accepted warning, and false after any other outcome.
                boolean fileLoaded = false;

                try
                {
                    frame.setCursor(Cursor
                        .getPredefinedCursor(Cursor.WAIT_CURSOR));
                    frame.updater.openFile(file);
                    fileLoaded = true;
                }
                catch (VersionException ex)
                {
                    /*
                     * A known problem with the file: warn and let the user
                     * decide whether to use it anyway.
                     */
                    fileLoaded = (4 == MessageDialog.showMessageWithDefault(frame,
                        ex.getMessage(),
                        frame.controller.getMessage("lbl_warning"),
                        3, 12, 8));
                }
                catch (Exception ex)
                {
                    // Other load errors are reported and leave fileLoaded false, which blanks the
                    // file values below.
                    LocalizedMessages.showError(ex, frame);
                }
                finally
                {
                    frame.setCursor(Cursor
                        .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                if (fileLoaded)
                {
                    frame.startButton.setEnabled(true);

                    // Also reached when the user accepted a VersionException warning, not only
                    // after a clean load.
                    final FirmwareFile ff = frame.updater.getFile();
                    // fileVersion is kept for the versions text shown on Start. The type name is
                    // looked up through the current device family using the file's type, not taken
                    // from the file directly.
                    frame.fileVersion = ff.getVersion().toString();
                    frame.fileTypeValue.setText(frame.settings.getFamily()
                        .getDeviceType(ff.getType()));

                    // The copied text is whatever fwSerialValue currently shows, which is still '
                    // -' if no device has been read.
                    if (ff.getSerial() == 1)
                    {
                        /* Serial 1 in the file: show the serial read from the device. */
                        frame.fileSerialValue.setText(frame.fwSerialValue
                            .getText());
                    }
                    else
                    {
                        frame.fileSerialValue.setText(Integer.toString(ff.getSerial()));
                    }

                    frame.fileVersionValue.setText(ff.getVersion().toString());
                }
                else
                {
                    /*
                     * File was not loaded correctly. Disable the update button.
                     */
                    frame.startButton.setEnabled(false);
                    // Placeholders bring back the look from before any file was loaded, so values
                    // from an earlier file never sit next to a disabled Start button.
                    frame.fileTypeValue.setText("  -");
                    frame.fileSerialValue.setText("  -");
                    frame.fileVersionValue.setText("  -");
                }
            }
        }
        else if (e.getSource() == startButton)
        {
            /* Start button clicked: shows the versions and starts the update */
            final MainFrame frame = this;

            // The version strings come from the last connect and the last file load; either one is
            // null if that step has not stored a value yet.
            updateInfoValue.setKeyAndArgs("lbl_update_versions",
                frame.deviceVersion, frame.fileVersion);

            // The update runs in an OperationWorker, and its result comes back through workerDone,
            // which then starts the verification.
            final OperationWorker worker = new OperationWorker(frame,
                WorkerOperation.UPDATE);
            worker.execute();
            return;
        }
        else if (e.getSource() == germanFlag)
        {
            // The flags only pass the locale on to the Updater; the texts held here are refreshed
            // when a PRPCHANGELOCALE event reaches propertyChange.
            updater.setLocale(Locale.GERMAN);
        }
        else if (e.getSource() == englishFlag)
        {
            updater.setLocale(Locale.ENGLISH);
        }
        else if (e.getSource() == japaneseFlag)
        {
            updater.setLocale(Locale.JAPANESE);
        }
    }

    /**
     * Enables or disables all three step buttons.
     * @param value The value to set the enabled flag for the buttons.
     */
    private void setControlsEnabled(boolean value)
    {
        // Used by the connect handler and by enableControls; Open and Start have no separate
        // enable rule inside this method.
        this.connectButton.setEnabled(value);
        this.openButton.setEnabled(value);
        this.startButton.setEnabled(value);
    }

    /**
     * This is the event handler to receive messages from the update process. Can
     * receive the following types: <em>"PERCENT"</em> for progress Integer 0-100
     * values; <em>"STATUS"</em> for state changes of the process;
     * <em>"ERROR"</em> for exceptions that prevent the update.
     */
    @Override
    public final void propertyChange(PropertyChangeEvent evt)
    {
        // PERCENT carries the progress percentage as the new value and the remaining time in
        // seconds as the old value. Unlike STATUS, it updates the components directly on the
        // thread that fired the event.
        if (evt.getPropertyName().equals("PERCENT"))
        {
            /* Update the progress bar and the remaining time. */
            final StringBuilder sb = new StringBuilder(8);
            // Both values are cast to Integer and unboxed, so a null value or a value of any other
            // type throws here.
            final Integer progress = (Integer) evt.getNewValue();
            progressBar.setValue(progress);
            progressBar.setString(sb.append(progress).append('%').toString());
            progressPanel.repaint();

            final Integer val = (Integer) evt.getOldValue();
            // The seconds are split into minutes and a remainder: an old value of 135 gives m = 2
            // and s = 15, which is shown as '2m 15s'.
            final int m = val / 60;
            final Integer s = val - (m * 60);

            // The builder is reused, and setLength(0) drops the percent text before the time
            // string is built.
            sb.setLength(0);
            statusLabel.setKeyAndArgs("msg_remaining_time",
                sb.append(m).append("m ").append(s).append('s').toString());
        }
        else if (evt.getPropertyName().equals("STATUS"))
        {
            // STATUS handling is queued on the event dispatch thread through a StateUpdater that
            // receives this frame and the event.
            SwingUtilities.invokeLater(new StateUpdater(this, evt));
        }
        else if (evt.getPropertyName().equals("ERROR"))
        {
            final Exception ex = (Exception) evt.getNewValue();
            // The exception's message becomes the argument of msg_error_restarting in the status
            // line.
            statusLabel.setKeyAndArgs("msg_error_restarting", ex.getMessage());

            /* Beep to attract attention */
            Toolkit.getDefaultToolkit().beep();
        }
        else if (evt.getPropertyName().equals("PRPCHANGELOCALE"))
        {
            // Only the frame title and the chooser texts are refreshed here; any other property
            // name falls through all branches and is ignored.
            this.updateTexts();
        }
    }

    /** Closes the window and shuts down the updater, unless an update is running. */
    static void requestExit(MainFrame frame)
    {
        // An active update cannot be quit: the user is warned and the window stays open. In any
        // other state the window is disposed first, and the Updater is shut down after that.
        if (frame.state == ConnectionState.ACTIVE)
        {
            MessageDialog.showMessage(frame,
                frame.controller.getMessage("msg_cannot_quit"),
                frame.controller.getMessage("lbl_warning"), 3, 1);
            return;
        }

        frame.dispose();
        frame.updater.shutdown();
    }

    static void enableControls(MainFrame frame, boolean value)
    {
        // Package-level entry point to the private setControlsEnabled, for callers that hold only
        // a frame reference.
        frame.setControlsEnabled(value);
    }

    /**
     * Called when a worker has finished. After an update a verification is
     * started; after the verification its result is reported.
     */
    static void workerDone(MainFrame frame, Object result, WorkerOperation type)
    {
        // The UPDATE result is the elapsed time as text. It is stored for the later verification
        // messages, the progress bar value is set to zero, and a VERIFY worker is started straight
        // away.
        if (type == WorkerOperation.UPDATE)
        {
            frame.elapsedTime = (String) result;
            logger.info("Update worker done in " + frame.elapsedTime + " seconds");
            frame.progressBar.setValue(0);
            frame.statusLabel.setKeyAndArgs("msg_completed", frame.elapsedTime);
            frame.updateResultValue.setKey("lbl_update_complete");

            final OperationWorker worker = new OperationWorker(frame,
                WorkerOperation.VERIFY);
            worker.execute();
            return;
        }

        if (type == WorkerOperation.VERIFY)
        {
            // The VERIFY result is a string. A null and anything other than 'true' in any letter
            // case count as a failure, because Boolean.parseBoolean returns false for both.
            final String verified = (String) result;

            if (verified == null)
            {
                logger.warn("Verification returned null");
                // The status text is built first and then reused as the message of the error
                // dialog, so both show the same words.
                frame.statusLabel.setKeyAndArgs("msg_verification_failed",
                    frame.elapsedTime);
                frame.updateResultValue.setKey("lbl_clear");
                LocalizedMessages.showError(new LocalizedMessageException(
                    frame.statusLabel.getText()), frame);
                return;
            }

            if (!Boolean.parseBoolean(verified))
            {
                frame.statusLabel.setKeyAndArgs("msg_verification_failed",
                    frame.elapsedTime);
                frame.updateResultValue.setKey("lbl_clear");
                LocalizedMessages.showError(new LocalizedMessageException(
                    frame.statusLabel.getText()), frame);
                return;
            }

            // Only a verified update releases the device here; on a failed verification the
            // connection is left as it is.
            frame.updater.disconnect();
            // The success dialog reports the elapsed time that the UPDATE step stored.
            MessageDialog.showMessage(frame,
                frame.controller.formatMessage("msg_verification_ok", frame.elapsedTime),
                frame.controller.getMessage("lbl_update_complete"), 1, 1);
            frame.updateResultValue.setKey("lbl_update_complete");
        }
    }
}
