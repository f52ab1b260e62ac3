/*
 * IOException subtype that carries only a message, so stream failures can be told apart from other
 * I/O errors.
 */
package app.car.ui;

import java.io.IOException;

public final class StreamException extends IOException {
    public StreamException(String message) {
        super(message);
    }
}
