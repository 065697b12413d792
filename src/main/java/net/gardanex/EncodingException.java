/*
 * Unchecked wrapper that stores a given UnsupportedEncodingException in a final field.
 */
package net.gardanex;

import java.io.UnsupportedEncodingException;

public class EncodingException extends RuntimeException {
	private final UnsupportedEncodingException encodingException;

	public EncodingException(UnsupportedEncodingException e) {
		if (e == null) {
			// Rejects null, so the stored exception is never null.
			throw new IllegalArgumentException();
		}
		this.encodingException = e;
	}
}
