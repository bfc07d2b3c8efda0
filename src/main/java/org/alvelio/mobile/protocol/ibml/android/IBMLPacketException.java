package org.alvelio.mobile.protocol.ibml.android;

/**
 * A packet IBML cannot read, with IBML's error code.
 */
public class IBMLPacketException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int code;

	public IBMLPacketException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
