package app.connect.probe;

/**
 * No lookup stage is left that found a link. Unchecked, since some callers of
 * {@link ConnectionAttempt} catch it and others let it pass.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        // ConnectionAttempt passes a localized string resource as the message.
        super(message);
    }
}
