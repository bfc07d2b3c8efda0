/*
 * Decodes the raw bytes of IBML values into Java objects. Each number method wraps the array and
 * reads from its start in ByteBuffer's default big-endian order, so trailing bytes are ignored and
 * too few bytes throw BufferUnderflowException.
 */
package org.alvelio.mobile.protocol.ibml.android;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The TypeFactory IBML uses: big-endian numbers, UTF-8 strings, dates as epoch milliseconds and
 * booleans as a non-zero byte.
 */
public class DefaultTypeFactory implements TypeFactory {

	public Integer createInteger(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getInt();
	}

	public Short createShort(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getShort();
	}

	public Long createLong(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getLong();
	}

	public Float createFloat(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getFloat();
	}

	public Double createDouble(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getDouble();
	}

	public Boolean createBoolean(byte value) {
		// Negative bytes such as 0xFF also give true.
		return value != 0;
	}

	public String createString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public Date createDate(byte[] bytes) {
		// Reuses createLong, so the array needs at least eight bytes.
		return new Date(createLong(bytes));
	}
}
