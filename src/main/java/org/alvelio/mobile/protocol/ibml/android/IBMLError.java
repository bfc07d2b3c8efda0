package org.alvelio.mobile.protocol.ibml.android;

/**
 * An ERROR_TYPE value of a packet: the sender's error code and message.
 */
public class IBMLError {
	private final int code;
	private final String message;

	public IBMLError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
