/*
 * Resource bundle that reads keys and strings from a property bundle and re-decodes each string
 * from one charset into another.
 */
package cc.lrp.fwupdate1.util;

import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

final class Utf8ResourceBundle extends ResourceBundle 
{
	private final PropertyResourceBundle delegate;
	
	
	Utf8ResourceBundle ( PropertyResourceBundle delegate )
	{
		this.delegate = delegate;
	}
	
	
	@SuppressWarnings("rawtypes")
	@Override
	public final Enumeration getKeys() 
	{
		return ( delegate.getKeys () );
	}

	
	/**
	 * Turns the delegate's text back into bytes with Charsets.propertiesCharset, then decodes
	 * those bytes with Charsets.charset.
	 */
	@Override
	protected final Object handleGetObject(String key) 
	{
		final String s;
		
		s = delegate.getString ( key );
		// re-decode the property text with the target charset
		return ( new String ( s.getBytes ( Charsets.propertiesCharset ), Charsets.charset ) );
	}
}
