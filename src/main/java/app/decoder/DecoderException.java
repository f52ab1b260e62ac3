/*
 * Checked and abstract, so only subclasses can be thrown and callers must handle or declare them.
 * Each constructor passes its message and cause unchanged to Exception.
 */
package app.decoder;

/**
 * Exception thrown when a media decoder error occurs.
 */
public abstract class DecoderException extends Exception {

    /**
     * @param message The detail message for this exception.
     */
    public DecoderException(String message) {
        super(message);
    }

    /**
     * @param message The detail message for this exception.
     * @param cause The cause of this exception.
     */
    public DecoderException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause The cause of this exception.
     */
    public DecoderException(Throwable cause) {
        super(cause);
    }

}
