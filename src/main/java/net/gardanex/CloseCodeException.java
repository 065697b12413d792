/*
 * Checked exception that carries an integer close code, read through getCloseCode; subclasses fix
 * the code, for example 1009 or 1002.
 */
package net.gardanex;

public class CloseCodeException extends Exception {
	private static final long serialVersionUID = 3731842424390998726L;

	private final int closecode;

	public CloseCodeException(int closecode) {
		this.closecode = closecode;
	}

	public int getCloseCode() {
		return this.closecode;
	}

	public CloseCodeException(int closecode, String s) {
		super(s);
		this.closecode = closecode;
	}

	public CloseCodeException(int closecode, Throwable t) {
		super(t);
		this.closecode = closecode;
	}
}
