package cc.lrp.fwupdate1.util;

/**
 * Exception carrying a localized error message, which follows locale
 * changes, and an optional numeric code.
 */
public final class LocalizedException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * localized message
	 */
	private LocalizedMessage errorMessage;

	/**
	 * Stays 0 unless the (String, int) constructor is used.
	 */
	private int code;
	
	/**
	 * @return the errorMessage
	 */
	public final LocalizedMessage getErrorMessage() {
		return errorMessage;
	}

	
	/**
	 * @return the code
	 */
	public final int getCode() {
		return code;
	}
    
    public LocalizedException(LocalizedMessage errorMessage, Throwable cause) {
        // The message text is fixed in the current locale at construction, while getErrorMessage()
        // still follows later locale changes.
        super(errorMessage.getText(), cause);
        this.errorMessage = errorMessage;
    }
    
    public LocalizedException(String message, Throwable cause) {
        super(message, cause);
    }

    public LocalizedException(LocalizedMessage errorMessage) {
        super(errorMessage.getText());
        this.errorMessage = errorMessage;
    }
    
    public LocalizedException(String message) {
        super(message);
    }

    public LocalizedException(String message, int code) {
        super(message);
        this.code = code;
    }

    public LocalizedException(Throwable cause) {
        super(cause);
    }

}
