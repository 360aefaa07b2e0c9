package cc.lrp.fwupdate1.ui;

import cc.lrp.fwupdate1.Main;
import cc.lrp.fwupdate1.core.Brand;

import java.awt.Color;
import java.awt.Font;

/**
 * Colours depend on the brand and are fixed once, when the class loads, so Main.brand must be set
 * before Theme is first used.
 */
public final class Theme {
  public static Color panelColor;
  public static Color accentColor;
  public static Color secondaryColor;
  public static Color primaryColor;
  public static Color backgroundColor;
  public static Color lightBackground;
  public static Color buttonColor;

  /**
   * Not final: dialogs read whatever value it holds at the time they are built.
   */
  public static Font dialogFont = new Font(Font.DIALOG, Font.PLAIN, 12);
  public static final Font titleFont = new Font("SansSerif", Font.BOLD, 13); // $NON-NLS-1$
  public static final Font smallBoldFont = new Font("SansSerif", Font.BOLD, 11); // $NON-NLS-1$
  public static final Font largeBoldFont = new Font("SansSerif", Font.BOLD, 15); // $NON-NLS-1$

  static {
    if (Brand.NOSRAM == Main.brand) {
      panelColor = new Color(216, 224, 232);
      accentColor = new Color(0, 38, 61);
      secondaryColor = new Color(155, 157, 160);
      primaryColor = new Color(73, 136, 183);
      backgroundColor = new Color(240, 245, 250);
    } else {
      panelColor = new Color(216, 224, 232);
      accentColor = new Color(255, 196, 16);
      secondaryColor = new Color(1, 84, 136);
      primaryColor = new Color(73, 136, 183);
      backgroundColor = new Color(188, 212, 236);
    }
    Color warningColor = new Color(230, 213, 47);
    Color focusedLabelColor = new Color(42, 110, 153);
    lightBackground = new Color(240, 240, 255);

    buttonColor = new Color(68, 129, 184);
  }
}
