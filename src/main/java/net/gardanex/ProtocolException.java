/*
 * Close-code exception fixed at 1002 that requires a message.
 */
package net.gardanex;

public class ProtocolException extends CloseCodeException {
	private static final long serialVersionUID = -9016496369828887591L;

	public ProtocolException(String s) {
		super(1002, s);
	}
}
