/*
 * Unchecked exception that carries an Errors value next to its message; when no message is given,
 * the constant's name becomes the message.
 */
package kz.calverix.osgi;

import kz.calverix.osgi.dictionary.Errors;

public class SignException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Errors error;

	public SignException(Errors error) {
		this(error, error.name());
	}

	public SignException(Errors error, String message) {
		super(message);
		this.error = error;
	}

	public Errors getError() {
		return error;
	}

}
