package cc.lrp.fwupdate1.util;

public class LocalizedMessageException extends Exception {
 
	private static final long serialVersionUID = 1L;
	
	private LocalizedMessage errorMessage;
    
    public LocalizedMessageException() {
    	super();
    }
    
    public LocalizedMessageException(LocalizedMessage errorMessage) {
        super(errorMessage.getText());
        this.errorMessage = errorMessage;
    }
    
    @Override
	public String getMessage() {
    	// Re-reads the text on each call, so the message follows the current locale instead of the
    	// one at construction.
    	return errorMessage != null ? errorMessage.getText() : super.getMessage();
    }

    public LocalizedMessageException(String message, Throwable cause) {
        super(message, cause);
    }

    public LocalizedMessageException(LocalizedMessage errorMessage, Throwable cause) {
        super(errorMessage.getText(), cause);
        this.errorMessage = errorMessage;
    }

    public LocalizedMessageException(String message) {
        super(message);
    }

    /**
     * @return the errorMessage
     */
    public final LocalizedMessage getErrorMessage() {
    	return errorMessage;
    }

}
