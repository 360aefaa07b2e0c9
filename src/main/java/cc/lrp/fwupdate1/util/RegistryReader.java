package cc.lrp.fwupdate1.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * Reads the Windows registry through the private methods of the preferences implementation
 */
public final class RegistryReader {
	private Preferences userRoot;
	private Preferences systemRoot;
	private Class prefsClass;

	private Method openKeyMethod = null;
	private Method closeKeyMethod = null;
	private Method queryValueMethod = null;
	private Method queryInfoMethod = null;
	private Method enumKeyMethod = null;
	private Method enumValueMethod = null;

	private static RegistryReader instance;

	/**
	 * Registry Reader
	 */
	private RegistryReader() {
		userRoot = Preferences.userRoot();
		systemRoot = Preferences.systemRoot();
		// The methods are looked up on the runtime class of the preferences root, because they are
		// declared there and not on Preferences.
		prefsClass = userRoot.getClass();

		try {
			openKeyMethod = prefsClass.getDeclaredMethod("WindowsRegOpenKey",
					new Class[] { int.class, byte[].class, int.class });
			this.closeKeyMethod = prefsClass.getDeclaredMethod("WindowsRegCloseKey",
					new Class[] { int.class });
			queryValueMethod = prefsClass.getDeclaredMethod("WindowsRegQueryValueEx",
					new Class[] { int.class, byte[].class });
			queryInfoMethod = prefsClass.getDeclaredMethod("WindowsRegQueryInfoKey1",
					new Class[] { int.class });
			enumKeyMethod = prefsClass.getDeclaredMethod("WindowsRegEnumKeyEx",
					new Class[] { int.class, int.class, int.class });
			enumValueMethod = prefsClass.getDeclaredMethod("WindowsRegEnumValue",
					new Class[] { int.class, int.class, int.class });
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}

		// setAccessible is required because these methods are private.
		openKeyMethod.setAccessible(true);

		this.closeKeyMethod.setAccessible(true);
		queryValueMethod.setAccessible(true);
		queryInfoMethod.setAccessible(true);
		enumKeyMethod.setAccessible(true);
		enumValueMethod.setAccessible(true);
	}

	/**
	 * Read registry string value from HKEY_LOCAL_MACHINE
	 * 
	 * @param root not used, HKEY_LOCAL_MACHINE is always read
	 * @param subkey
	 * @param value
	 * @return the trimmed value or null
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static String readString(int root, String subkey, String value) throws IllegalAccessException, InvocationTargetException {
		// The instance is created lazily on first use.
		if (instance == null) instance = new RegistryReader();
		
		int[] ret;
		// 0x80000002 is HKEY_LOCAL_MACHINE, 0x20019 is KEY_READ
		if ((ret = (int[]) instance.openKeyMethod.invoke(instance.systemRoot, new Integer(0x80000002), toNullTerminated(subkey), new Integer(0x20019))) [1] == 0) {
			byte[] val = (byte[]) instance.queryValueMethod.invoke(instance.systemRoot, new Integer(ret[0]), toNullTerminated(value));
			// The key is closed before the value is converted.
			instance.closeKeyMethod.invoke(instance.systemRoot, new Integer(ret[0]));
			if (val != null) {
				// Bytes decode with the platform charset. trim also removes the trailing NUL,
				// since it strips characters up to U+0020.
				return new String(val).trim();
			}
		}
		return null;
	}

	/**
	 * List of subkeys of registry path in HKEY_LOCAL_MACHINE
	 * 
	 * @param root not used, HKEY_LOCAL_MACHINE is always read
	 * @param subkey
	 * @return the subkey names or null
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static String[] readSubkeys(int root, String subkey) throws IllegalAccessException, InvocationTargetException {
		if (instance == null) instance = new RegistryReader();
		
		int[] ret;
		// 0x80000002 is HKEY_LOCAL_MACHINE, 0x20019 is KEY_READ
		if ((ret = (int[]) instance.openKeyMethod.invoke(instance.systemRoot, new Integer(0x80000002), toNullTerminated(subkey), new Integer(0x20019)))[1] == 0) {
			Integer keyId = new Integer(ret[0]);
			ret = (int[]) instance.queryInfoMethod.invoke(instance.systemRoot, keyId);
			// Element 0 is the subkey count and element 3 the longest subkey name length; the +1
			// below leaves room for the terminator.
			int subKeysCount = ret[0];
			int subKeyLength = ret[3];
			// Zero subkeys gives an empty array, while null means only that the key did not open.
			String[] keySet = new String[subKeysCount];
			byte[] subKey;
			// Enumerate all childs
			for (int i = 0; i < subKeysCount; i++) {
				subKey = (byte[]) instance.enumKeyMethod.invoke(instance.systemRoot, keyId, new Integer(i), new Integer(subKeyLength+1));
				keySet[i] = new String(subKey).trim();
			}
			instance.closeKeyMethod.invoke(instance.systemRoot, keyId);
			return keySet;
		}
		return null;
	}
	
	/**
	 * Converts a string to a null-terminated byte array
	 * 
	 * @param s
	 * @return the bytes
	 */
	private static byte[] toNullTerminated(String s) {
		byte[] result = new byte[s.length() + 1];
		// Each char is cut to its low 8 bits and a 0 byte is appended, so "AB" becomes {65, 66,
		// 0}.
		for (int i = 0; i < s.length(); i++) result[i] = (byte) s.charAt(i);
		result[s.length()] = 0;
		return result;
	}
}
