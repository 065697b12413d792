/*
 * Checked exception that carries a preferred size, read through getPreferredSize.
 */
package net.gardanex;

public class SizeException extends Exception {
	private static final long serialVersionUID = 7330519489840500997L;
	private final int preferredSize;

	public SizeException(int preferredSize) {
		this.preferredSize = preferredSize;
	}

	public int getPreferredSize() {
		return preferredSize;
	}

}
