package com.zentatra.myfile.preview;

/**
 * Thrown when a consumption exceeds the quota of a limitation aspect.
 */
public class LimitationExceededException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LimitationExceededException(String message) {
		super(message);
	}
}
