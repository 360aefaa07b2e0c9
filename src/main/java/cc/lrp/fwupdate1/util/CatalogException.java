/*
 * Exception whose message can come from a LocalizedMessages catalog by key. With a null catalog
 * the key itself becomes the message, and localize gives the English text only when both a catalog
 * and a key were supplied.
 */
package cc.lrp.fwupdate1.util;

import java.util.Locale;

import cc.lrp.fwupdate1.core.LocalizedMessages;

public class CatalogException extends Exception 
{
	private LocalizedMessages catalog;
	private String key;

	
	public CatalogException ( Throwable t )
	{
		super ( t );
	}
	
	
	public CatalogException ( String msg, Throwable t )
	{
		super ( msg, t );
	}

	
	public CatalogException ( LocalizedMessages catalog, String msgKey, Throwable t )
	{
		this ( catalog, msgKey, t, 0 );
	}

	
	/**
	 * The int argument only gives this constructor its own signature; its value is never read.
	 */
	private CatalogException ( LocalizedMessages catalog, String msgKey, Throwable t, int dummy )
	{
		super ( catalog == null ? msgKey : catalog.getMessage ( msgKey ), t );
		this.catalog = catalog;
		key = msgKey;
	}
	
	
	public CatalogException ( LocalizedMessages catalog, String msgKey )
	{
		super ( catalog == null ? msgKey : catalog.getMessage ( msgKey ) );
		this.catalog = catalog;
		key = msgKey;
	}
	
	
	public CatalogException ( String msg )
	{
		super ( msg );
	}

	
	public final String localize ()
	{
		return ( catalog == null || key == null ? getMessage () : catalog.getMessage ( key, Locale.ENGLISH ) );
	}
}
