/*
 * Unchecked exception that wraps any Throwable as its cause.
 */
package net.gardanex;

public class WrappedRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -6468967874576651628L;

	public WrappedRuntimeException(Throwable t) {
		super(t);
	}
}
