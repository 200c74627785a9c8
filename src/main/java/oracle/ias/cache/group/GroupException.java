/*
 * Checked exception for group operations, optionally wrapping an underlying exception in its own
 * field instead of the standard cause.
 */
package oracle.ias.cache.group;

public class GroupException extends Exception {

	protected Exception base = null;

	public GroupException() {
		super();
	}

	public GroupException(String message) {
		super(message);
	}

	public GroupException(String message, Exception base) {
		super(message);
		this.base = base;
	}

	/**
	 * Null when built without a base exception.
	 */
	public Exception getBaseException() {
		return base;
	}

}
