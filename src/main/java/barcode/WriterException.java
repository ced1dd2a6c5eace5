/*
 * Checked exception carrying an optional message or cause; it adds no state of its own.
 */
package barcode;

@SuppressWarnings("serial")
public final class WriterException extends Exception {

    public WriterException() {
        super();
    }

    public WriterException(String message) {
        super(message);
    }

    public WriterException(Throwable cause) {
        super(cause);
    }
}
