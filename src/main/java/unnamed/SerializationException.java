package unnamed;

/**
 * Thrown when a model can't be read, written or copied.
 */
public class SerializationException extends RuntimeException {
	public SerializationException(String message) {
		super(message);
	}

	public SerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
