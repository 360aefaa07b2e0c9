/*
 * Loads a resource bundle and, when it is backed by property files, wraps it so every string
 * lookup is re-decoded through Utf8ResourceBundle; any other bundle type is returned unchanged.
 */
package cc.lrp.fwupdate1.util;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public abstract class BundleLoader 
{
	public static final ResourceBundle loadBundle ( String bundle, Locale locale )
	{
		final ResourceBundle result;
		
		result = ResourceBundle.getBundle ( bundle, locale );
		return ( result instanceof PropertyResourceBundle ? new Utf8ResourceBundle ( (PropertyResourceBundle) result ) : result );
	}
}
