/*
 * Unchecked, so callers need not declare it; the single constructor passes the message to
 * IllegalStateException.
 */
package app.decoder;

/**
 * Thrown when a media decoder is in an illegal state for the operation it was called to perform.
 */
public final class IllegalDecoderStateException extends IllegalStateException {

    /**
     * @param message The detail message for this exception.
     */
    public IllegalDecoderStateException(String message) {
        super(message);
    }
}
