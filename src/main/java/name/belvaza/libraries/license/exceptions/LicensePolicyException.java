package name.belvaza.libraries.license.exceptions;

/**
 * Thrown when no usable license exists: none is stored, or it is for another product or another
 * machine, or it has expired.
 */
public class LicensePolicyException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicensePolicyException(String message) {
		super(message);
	}
}
