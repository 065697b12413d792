/*
 * Close-code exception fixed at code 1009 that also records a size limit.
 */
package net.gardanex;

public class MessageTooBigException extends CloseCodeException {
	private static final long serialVersionUID = 6908339749836826785L;

	private final int limit;

	public MessageTooBigException(int limit) {
		super(1009);
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}

	public MessageTooBigException(String s, int limit) {
		super(1009, s);
		this.limit = limit;
	}

	public MessageTooBigException(String s) {
		// With no limit given, Integer.MAX_VALUE is stored.
		this(s, Integer.MAX_VALUE);
	}
}
