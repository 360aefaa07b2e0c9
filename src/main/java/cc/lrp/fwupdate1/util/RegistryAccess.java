/*
 * Reads string values and subkey names from the Windows registry by calling private registry
 * methods of the JDK's Preferences implementation through reflection. The single instance looks
 * those methods up once on the class of the user root node and makes them accessible. If any of
 * them is missing, the constructor logs and throws, so the enum cannot initialise. Each read opens
 * a key, queries it, and closes the handle before returning.
 */
package cc.lrp.fwupdate1.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

public enum RegistryAccess
{
	INSTANCE;

	private final Preferences userRoot;
	private final Preferences systemRoot;
	private Method regOpenKey = null;
	private Method regCloseKey = null;
	private Method regQueryValue = null;
	private Method regQueryInfo = null;
	private Method regEnumKey = null;
	private Method regEnumValue = null;
	private final Logger logger;

	
	private RegistryAccess ()
	{
		logger = Logger.getLogger ( getClass () );
		userRoot = Preferences.userRoot ();
		systemRoot = Preferences.systemRoot ();
		try
		{
			Class <?> clazz;

			clazz = userRoot.getClass ();
			regOpenKey = clazz.getDeclaredMethod ( "WindowsRegOpenKey", Integer.TYPE, byte [].class, Integer.TYPE );
			regCloseKey = clazz.getDeclaredMethod ( "WindowsRegCloseKey", Integer.TYPE );
			regQueryValue = clazz.getDeclaredMethod ( "WindowsRegQueryValueEx", Integer.TYPE, byte [].class );
			regQueryInfo = clazz.getDeclaredMethod ( "WindowsRegQueryInfoKey1", Integer.TYPE );
			regEnumKey = clazz.getDeclaredMethod ( "WindowsRegEnumKeyEx", Integer.TYPE, Integer.TYPE, Integer.TYPE );
			regEnumValue = clazz.getDeclaredMethod ( "WindowsRegEnumValue", Integer.TYPE, Integer.TYPE, Integer.TYPE );
			regOpenKey.setAccessible ( true );
			regCloseKey.setAccessible ( true );
			regQueryValue.setAccessible ( true );
			regQueryInfo.setAccessible ( true );
			regEnumKey.setAccessible ( true );
			regEnumValue.setAccessible ( true );
		}
		catch ( final NoSuchMethodException exc ) 
		{
			logger.error ( exc );
			// Wrapping the exception in RuntimeException lets the enum constructor fail without
			// declaring a checked exception. The first access to INSTANCE then ends in an
			// ExceptionInInitializerError.
			throw new RuntimeException ( exc );
		}
	}

	
	// hkey is not used; the key is always opened under HKEY_LOCAL_MACHINE
	public final String readString ( final int hkey, final String key, final String value )
	throws IllegalAccessException, InvocationTargetException
	{
		int [ ] handles;
		byte [ ] valb;
		
		// The open call returns an int array with the handle at index 0 and the status at index 1.
		handles = (int [ ]) regOpenKey.invoke ( systemRoot, KEY_MACHINE_ROOT, toNullTerminated ( key ), KEY_READ );
		if ( handles [ 1 ] != ERROR_SUCCESS )
			return null;
		
		valb = (byte [ ]) regQueryValue.invoke ( systemRoot, handles [ 0 ], toNullTerminated ( value ) );
		regCloseKey.invoke ( systemRoot, handles [ 0 ] );
		// Bytes are decoded with the platform charset. trim strips the trailing NUL, because it
		// removes every character up to U+0020.
		return (valb != null ? new String ( valb ).trim () : null);
	}

	
	// hkey is not used; the key is always opened under HKEY_LOCAL_MACHINE
	public final String [] readStringArray ( final int hkey, final String key )
	throws IllegalAccessException, InvocationTargetException
	{
		final int [] handles;

		handles = (int [ ]) regOpenKey.invoke ( systemRoot, KEY_MACHINE_ROOT, toNullTerminated ( key ), KEY_READ );
		if ( handles [ 1 ] != ERROR_SUCCESS )
			return (null);
		
		final int [] info;
		final int handle;

		handle = handles [ 0 ];
		// From the info array, index 0 is used as the subkey count and index 3 as the length of
		// the longest subkey name.
		info = (int [] ) regQueryInfo.invoke ( systemRoot, handle );
		
		final int count;
		final int maxLen;
		
		count = info [ 0 ];
		maxLen = info [ 3 ];
		
		final String [] result;
		
		result = new String [ count ];
		
		for ( int i = 0; i < count; i++ )
		{
			final byte [ ] name;
			
			// Each call reads a subkey name, not a value, with one extra byte for the terminating
			// NUL. A key with no subkeys yields an empty array.
			name = (byte []) regEnumKey.invoke ( systemRoot, handle, i, maxLen + 1 );
			result [ i ] = new String ( name ).trim ();
		}
		regCloseKey.invoke ( systemRoot, handle );

		return ( result );
	}

	
	/**
	 * Keeps only the low 8 bits of each char and appends a zero, so "ab" becomes {97, 98, 0}.
	 */
	private static byte [ ] toNullTerminated ( final String str )
	{
		final byte [] result;

		result = new byte [ str.length () + 1 ];

		for ( int i = 0; i < str.length (); i++ )
			result [ i ] = (byte) str.charAt ( i );

		result [ str.length () ] = 0;
		return ( result );
	}
	
	
	private static final int KEY_READ = 0x20019;
	private static final int KEY_MACHINE_ROOT = 0x80000002;	// HKEY_LOCAL_MACHINE
	private static final int ERROR_SUCCESS = 0;	// status code at index 1 of the open result
}
