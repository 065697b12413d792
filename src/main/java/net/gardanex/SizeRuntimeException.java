/*
 * Unchecked exception that carries a preferred size, read through getPreferredSize.
 */
package net.gardanex;

public class SizeRuntimeException extends RuntimeException {
	private final static long serialVersionUID = 7906596804233893092L;
	private final int preferredSize;

	public SizeRuntimeException(int preferredSize) {
		this.preferredSize = preferredSize;
	}

	public SizeRuntimeException() {
		// With no size given, the preferred size is 0.
		this.preferredSize = 0;
	}

	public int getPreferredSize() {
		return this.preferredSize;
	}
}
