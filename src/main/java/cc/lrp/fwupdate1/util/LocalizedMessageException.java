/*
 * Exception carrying plain text, a LocalizedMessage, or a LocalizedMessages catalog with a key.
 * getMessage prefers the LocalizedMessage, then a fresh catalog lookup, then the text given to the
 * superclass. localize asks the catalog for English and otherwise returns that superclass text.
 */
package cc.lrp.fwupdate1.util;

import java.util.Locale;

import cc.lrp.fwupdate1.core.LocalizedMessages;

public class LocalizedMessageException extends Exception 
{
	private static final long serialVersionUID = 1L;
	
	private LocalizedMessages catalog;
	private String key;
	/**
	 * Set only by the two LocalizedMessage constructors; when present it overrides catalog and key
	 * in getMessage.
	 */
	private LocalizedMessage errorMessage;
	
	
	public LocalizedMessageException ()
	{
		super ();
	}
	
	
	public LocalizedMessageException ( LocalizedMessage errorMessage )
	{
		super ( errorMessage.getText () );
		this.errorMessage = errorMessage;
	}
	
	
	public LocalizedMessageException ( LocalizedMessage errorMessage, Throwable cause )
	{
		super ( errorMessage.getText (), cause );
		this.errorMessage = errorMessage;
	}
	
	
	public LocalizedMessageException ( String message, Throwable cause )
	{
		super ( message, cause );
	}
	
	
	public LocalizedMessageException ( String msg )
	{
		super ( msg );
	}

	
	/**
	 * The catalog must be non-null here, since its lookup runs before the fields are stored.
	 */
	public LocalizedMessageException ( LocalizedMessages catalog, String key )
	{
		super ( catalog.getMessage ( key ) );
		this.catalog = catalog;
		this.key = key;
	}
	
	
	public LocalizedMessageException ( LocalizedMessages catalog, String key, Throwable t )
	{
		super ( catalog.getMessage ( key ), t );
		this.catalog = catalog;
		this.key = key;
	}
	
	
	/**
	 * Looks the key, or the localized message, up again on each call rather than returning the
	 * stored text.
	 */
	@Override
	public String getMessage ()
	{
		if ( errorMessage != null )
			return errorMessage.getText ();
		return ( catalog == null || key == null ? super.getMessage () : catalog.getMessage ( key ) );
	}
	
	
	public final LocalizedMessage getErrorMessage ()
	{
		return errorMessage;
	}
	
	
	/**
	 * Ignores errorMessage, so for an exception built from a LocalizedMessage this returns the
	 * text captured at construction.
	 */
	public final String localize ()
	{
		return ( catalog == null || key == null ? super.getMessage () : catalog.getMessage ( key, Locale.ENGLISH ) );
	}
}
