/*
 * Close-code exception fixed at 1002, with an optional message.
 */
package net.gardanex;

public class ProtocolErrorException extends CloseCodeException {

	private static final long serialVersionUID = -1426533877490484964L;

	public ProtocolErrorException() {
		super(1002);
	}

	public ProtocolErrorException(String s) {
		super(1002, s);
	}
}
