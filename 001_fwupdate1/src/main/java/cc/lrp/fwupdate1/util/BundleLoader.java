package cc.lrp.fwupdate1.util;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A static method to load a bundle for a given locale.
 * Property bundles are wrapped in LocalizedPropertyBundle,
 * other bundles are returned as loaded.
 */
public abstract class BundleLoader {
    /**
     * Loads the named bundle for the locale, wrapping property bundles.
     */
    public static final ResourceBundle loadBundle(String name, Locale locale) {
        // Throws MissingResourceException when no bundle is found; otherwise the standard locale
        // fallback applies.
        ResourceBundle bundle = ResourceBundle.getBundle(name, locale);
    	// Only property bundles are wrapped; other kinds are returned unchanged.
    	return !(bundle instanceof PropertyResourceBundle)
    			? bundle
    			: new LocalizedPropertyBundle((PropertyResourceBundle)bundle);
    }
}
