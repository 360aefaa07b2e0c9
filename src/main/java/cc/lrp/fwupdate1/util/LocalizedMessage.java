package cc.lrp.fwupdate1.util;

import java.util.Locale;

/**
 * This class is used as holder for texts of message in all translations
 */
public final class LocalizedMessage {
    
    /**
     * Indexed in parallel with messages.locales, and null until a load call runs.
     */
    private String[] texts;
    
    private Messages messages;
    
    @SuppressWarnings("unused")
	private Messages owner;
    
    public LocalizedMessage(Messages messages) {
    	this.owner = this.messages = messages;
    }
    
    /**
     * Now serial number of text in texts[] is equal to serial number  
     * of the locale of the Locales list of messages object!
     * 
     * @param messages
     * @param key
     */
    public LocalizedMessage(Messages messages, String key) {
       this.owner = this.messages = messages;
       load(key);
    }
    
    public final void load(String key) {
        // Loads every translation at once, so a later locale switch picks another entry without
        // reloading.
        texts = messages.lookupAll(key);
    }

    public final void load(String key, Object ... params) {
        texts = messages.formatAll(key, params);
    }

    /**
     * Get locale string or default locale of the owner
     * 
     * @param locale
     * @return the string
     */
    public final String textFor(Locale locale) {
    	int index;
    	if ((index = Messages.indexOf(messages.locales, locale)) < 0) {
    		// An unknown locale falls back to the current translation.
    		index = messages.localeIndex; // load default one in selected translation!
    	}
    	return texts[index];
    }
    
    /**
     * Now return text in current locale
     * 
     * @return the string
     */
    public final String getText() {
   		// Returns null before load, which the exception constructors then pass on as their
   		// message.
   		if (this.texts == null) return null;
   		return texts[this.messages.localeIndex];
    }

    /**
     * Getter for default translation string to display it on the form 
     * 
     * @return the string
     */
    @Override
    public final String toString() {
    	return getText();
    }

    /**
     * Getter for owner messages object
     * 
     * @return the messages
     */
    public final Messages getMessages() {
    	return messages;
    }
}
