package org.alvelio.mobile.protocol.ibml.android;

import java.util.Date;

/**
 * Turns the raw bytes of an IBML value into its Java object. Numbers are big-endian, as
 * DataOutputStream writes them.
 */
public interface TypeFactory {
	Integer createInteger(byte[] bytes);

	Short createShort(byte[] bytes);

	Long createLong(byte[] bytes);

	Float createFloat(byte[] bytes);

	Double createDouble(byte[] bytes);

	Boolean createBoolean(byte value);

	String createString(byte[] bytes);

	Date createDate(byte[] bytes);
}
