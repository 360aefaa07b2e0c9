/*
 * Holds the shared fonts, an empty border and the colour palette used across the user interface.
 * The palette is chosen once, when the class is loaded, from the device family in Settings.
 * Because of this, the family must be known before any code first touches Theme.
 */
package cc.lrp.fwupdate1.ui;

import cc.lrp.fwupdate1.Settings;
import cc.lrp.fwupdate1.core.DeviceFamily;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class Theme {

	/**
	 * Not final, unlike the other fonts. MessageDialog reads it when it builds its text area, so
	 * replacing it affects only dialogs created afterwards.
	 */
	public static Font defaultFont = new Font("Dialog", Font.PLAIN, 12);
	public static final Font titleFont = new Font("SansSerif", Font.BOLD, 13);
	public static final Font smallBoldFont = new Font("SansSerif", Font.BOLD, 11);
	public static final Font largeBoldFont = new Font("SansSerif", Font.BOLD, 15);
	
	public static final Border emptyBorder = BorderFactory.createEmptyBorder();

	public static Color panelColor;
	public static Color accentColor;
	public static Color textColor;
	public static Color buttonColor;
	public static Color highlightColor;
	public static Color dialogColor;
	public static Color linkColor;
	/** Face of the step buttons. */
	public static Color buttonFaceColor = new Color(216, 224, 232);
	public static Color secondaryColor;
	public static Color primaryColor;
	public static Color backgroundColor;
	public static Color lightBackground = new Color(240, 240, 255);
	
	static {
		// Only the NOSRAM family gets this palette; every other family falls through to the else
		// branch. The two palettes share the panel, button, dialog, link and primary colours. They
		// differ in the accent, text, highlight, secondary and background colours, and in each
		// palette the background matches the highlight colour.
		if (DeviceFamily.NOSRAM == Settings.INSTANCE.getFamily()) {
			//noSRAM colors
			panelColor      = new Color(216,224,232);   // lighter grey blue
			accentColor     = new Color(0,38,61);       // dark blue
			textColor       = new Color(155,157,160);   // blue-green-grey
			buttonColor     = new Color(73,136,183);    // blue-grey
			highlightColor = new Color(240,245,250); // blue-light grey
			dialogColor = new Color(240,240,255);    // grey blue
			linkColor = new Color(68,129,184);       // blue
			secondaryColor = new Color(155, 157, 160);
			primaryColor = new Color(73, 136, 183);
			backgroundColor = new Color(240, 245, 250);
		} else {
			// CC colors
			panelColor      = new Color(216,224,232);   // lighter grey blue
			accentColor     = new Color(255,196,16);    // yellow
			textColor       = new Color(0,76,127);      // light blue
			buttonColor     = new Color(73,136,183);    // blue-grey
			highlightColor = new Color(188,212,236); // light blue
			dialogColor = new Color(240,240,255);    // grey blue
			linkColor = new Color(68,129,184);       // blue
			secondaryColor = new Color(1, 84, 136);
			primaryColor = new Color(73, 136, 183);
			backgroundColor = new Color(188, 212, 236);
		}
	}
}
