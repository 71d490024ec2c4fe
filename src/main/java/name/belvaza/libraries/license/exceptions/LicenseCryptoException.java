package name.belvaza.libraries.license.exceptions;

/**
 * Thrown when a cryptographic operation fails, or when data does not pass its cryptographic check.
 */
public class LicenseCryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseCryptoException(String message) {
		super(message);
	}

	public LicenseCryptoException(Throwable cause) {
		super(cause);
	}
}
