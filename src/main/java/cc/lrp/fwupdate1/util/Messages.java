package cc.lrp.fwupdate1.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Central control class for all message manipulations
 */
public class Messages {
	
	/**
	 * Parallel to bundles: index i in both arrays refers to the same locale.
	 */
	Locale[] locales;

	private ResourceBundle[] bundles;

	/**
	 * Current translation index; LocalizedMessage reads it directly.
	 */
	int localeIndex;
	
	private PropertyChangeSupport changeSupport;
		
	/**
	 * Set by the two-argument constructor, so it holds the most recently built instance, and null
	 * before one exists.
	 */
	private static Messages instance;
	
	/**
	 * List all COM ports of USB device
	 * 
	 * @param regPath
	 * @return the port names
	 * @throws LocalizedException
	 */
	public static ArrayList listUsbComPorts(String regPath) throws LocalizedException {
		StringBuilder s = new StringBuilder(127);
		// Base path. Its length is saved as leadlen so each subkey path can be rebuilt on the same
		// builder.
		s.append("SYSTEM\\CurrentControlSet\\Enum\\USB\\").append(regPath);
		try {
			// 0x80000002 is HKEY_LOCAL_MACHINE
			String[] subkeys = RegistryAccess.INSTANCE.readStringArray(0x80000002, s.toString());
			// A missing or empty device key is reported as a driver that is not installed.
			if (subkeys == null || subkeys.length == 0) {
				throw new LocalizedException(new LocalizedMessage(getInstance(), "msg_driver_not_installed"));
			}
			ArrayList portNames = new ArrayList(subkeys.length);
			final int leadlen = s.length();
			String portName;
			for (String subkey : subkeys) {
				// Cut back to the base path first, otherwise each subkey's path would be appended
				// to the previous one.
				s.setLength(leadlen);
				s.append("\\").append(subkey).append("\\Device Parameters");
				portName = RegistryAccess.INSTANCE.readString(0x80000002, s.toString(), "PortName");
				// Null, empty and repeated port names are skipped, so the list can be empty even
				// when subkeys exist.
				if (portName != null && !portName.isEmpty() && !portNames.contains(portName)) {
					portNames.add(portName);
				}
			}
			return portNames;
		} catch (Exception e) {
			// Our own exception is rethrown unchanged so it is not wrapped twice; any other
			// failure, including reflection errors, becomes the cause.
			if (e instanceof LocalizedException) {
				throw (LocalizedException) e;
			}
			throw new LocalizedException(e);
		}
	}
	
    /**
     * Collection of all messages in all locales
     * 
     */
    public Messages() {
    	
    }

    /**
     * Getter for instance
     * 
     * @return the last created instance
     */
    public static Messages getInstance() {
    	return instance;
    }
    
    /**
     * Base locale search routine 
     * 
     * @param key 
     * @return translated key for given locale
     */
    public static String translate(String key) {
    	// Requires an instance to exist, because getInstance() returns null until one is
    	// constructed.
    	return getInstance().lookup(key);
    }
    
    /**
     * Finds given object index in array of objects 
     * 
     * @param arr 
     * @param value 
     * @return index
     */
    static int indexOf(Object[] arr, Object value) {
    	for (int i = 0; i < arr.length; i++) {
    		// Calls equals on the array element, so a null element throws, while a null value just
    		// yields -1.
    		if (arr[i].equals(value)) return i;
    	}
    	return -1;
    }
    
    /**
     * Create Messages object and tie it with given resource bundle properties file
     *  
     * @param bundleName
     * @param locales
     */
    public Messages(String bundleName, Locale[] locales) {
    	
        this.locales = locales;
        this.bundles = new ResourceBundle[locales.length];
        // Falls back to the first locale when no language matches the system default.
        this.localeIndex = 0;
        // Set initial translation locale according to default system locale
        Locale defLoc = Locale.getDefault();
		for (int i = 0; i < this.bundles.length; i++) {
			bundles[i] = BundleLoader.loadBundle(bundleName, locales[i]);
			// Only the language is compared, and a later match overrides an earlier one. For
			// example, with en_US and en_GB listed and default en, index 1 is chosen.
			if (locales[i].getLanguage().equals(defLoc.getLanguage())) {
				this.localeIndex = i;
			}
		}
		changeSupport = new PropertyChangeSupport(this);
    	// save instance of class
		instance = this;
    }

    /**
     * Return translated message for given key in current default locale 
     * 
     * @param key
     * @return the string
     */ 
    public String lookup(String key) {
   		return lookup(key, locales[localeIndex]);
    }
    
    /**
     * Look the key message in the given resource bundle
     * 
     * @param key
     * @param bundle
     * @return the string
     */
    private static String lookupIn(String key, ResourceBundle bundle) {
    	String value;
    	try {
    		value = bundle.getString(key);
    	} catch (MissingResourceException e) {
    		// A missing key returns the key itself, so lookups always give a non-null string.
    		value = key;
    	}
    	return value;
    }
    
    /**
     * Lookup for key of message in specified locale
     * 
     * @param key
     * @param locale
     * @return the string
     */
    public String lookup(String key, Locale locale) {
    	// Set current locale by default
    	ResourceBundle bundle = bundles[localeIndex];
    	int index;
    	// See if the requested locale is one of the known ones
    	if ((index = indexOf(locales, locale)) >= 0) {
   			bundle = bundles[index];
    	}
   		// Now search in the bundle
   		return lookupIn(key, bundle);
    }

    public String format(String key, Object ... params) {
        try {
            // Uses the current locale's pattern. A missing key returns the bare key, with the
            // parameters not applied.
            return String.format(bundles[localeIndex].getString(key), params);
        } catch (MissingResourceException e) {
            return key;
        }
    }
    
    /**
     * Lookup for all text representations of given key
     * 
     * @param key
     * @return the string array
     */
    public String[] lookupAll(String key) {
        String[] resp = new String[locales.length];
        for (int i = 0; i < locales.length; i++) {
        	// The result order matches locales, which LocalizedMessage relies on to index by
        	// locale.
        	resp[i] = lookupIn(key, this.bundles[i]);
        }
        return resp;
    }

    public String[] formatAll(String key, Object ... params) {
        String[] resp = new String[locales.length];
        for (int i = 0; i < locales.length; i++) {
        	try {
				resp[i] = String.format(this.bundles[i].getString(key), params);
			} catch (MissingResourceException e) {
				resp[i] = key;
			}
        }
        return resp;
    }
    
    /**
     * @return the locale
     */
    public Locale getLocale() {
    	return locales[localeIndex];
    }

    /**
     * @return the bundle
     */
    public ResourceBundle getBundle() {
    	return bundles[localeIndex];
    }

    /**
     * @param locale the locale to set
     */
    public void setLocale(Locale locale) {
    	int index;
    	if ((index = indexOf(this.locales, locale)) >= 0) {
    		// The event fires only on a real change, and unknown locales are ignored.
    		if (index != this.localeIndex) {
    			Locale oldLoc = this.locales[this.localeIndex];
    			this.localeIndex = index;
    			changeSupport.firePropertyChange(new PropertyChangeEvent(this, 
    					"PRPCHANGELOCALE", oldLoc, this.locales[this.localeIndex]));
    		}
    	}
    }
    
    /**
     * Adds properties listener
     * @param listener object
     */
    public void addListener(PropertyChangeListener listener) {
    	changeSupport.addPropertyChangeListener(listener);
    }


}
