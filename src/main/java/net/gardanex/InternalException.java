/*
 * Unchecked exception with no constructors or fields of its own.
 */
package net.gardanex;

public class InternalException extends RuntimeException {
	/** 私有版本ID */
	private static final long serialVersionUID = -785314021592982715L;
}
