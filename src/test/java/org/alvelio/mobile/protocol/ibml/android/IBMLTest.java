/*
 * Tests IBML's packet parser against packets built byte by byte. Each test writes a packet through
 * out into bytes, then parses it with Call, a subclass that keeps the method name and parameters
 * passed to parseFinished. Other tests feed the same bytes through streams that deliver only a few
 * bytes per read, end early, or fail.
 */
package org.alvelio.mobile.protocol.ibml.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class IBMLTest {
	/**
	 * name and params stay null unless the parser reaches parseFinished.
	 */
	static class Call extends IBML {
		String name;
		Vector params;

		protected void parseFinished(String name, Vector params) {
			this.name = name;
			this.params = params;
		}
	}

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	/**
	 * Header layout is four single bytes (prolog, device, OS, type support), then the UTF-8 method
	 * name with an int length prefix, then an int parameter count.
	 */
	private void header(String method, int typeSupport, int params) throws IOException {
		out.writeByte(IBML.PROLOG);
		out.writeByte(IBML.DEVICE_PHONE);
		out.writeByte(IBML.OS_J2ME);
		out.writeByte(typeSupport);
		byte[] name = method.getBytes("UTF-8");
		out.writeInt(name.length);
		out.write(name);
		out.writeInt(params);
	}

	/**
	 * The length is the UTF-8 byte count, not the char count: "홍길동" writes 1 tag byte, the int 9
	 * and 9 bytes, 14 in all.
	 */
	private void string(String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		out.writeByte(IBML.STRING_TYPE);
		out.writeInt(b.length);
		out.write(b);
	}

	private Call parse() throws Exception {
		return parse(new ByteArrayInputStream(bytes.toByteArray()));
	}

	private Call parse(InputStream in) throws Exception {
		Call call = new Call();
		call.parse(new DataInputStream(in));
		return call;
	}

	/** The first length bytes written so far, then the end of the stream. */
	private InputStream cut(int length) {
		return new ByteArrayInputStream(Arrays.copyOf(bytes.toByteArray(), length));
	}

	/**
	 * The exact class must match, so an EOFException does not satisfy IOException.class. fail
	 * throws AssertionError, which the IOException catch lets through.
	 */
	private void assertRefused(InputStream in, Class<? extends IOException> error) throws Exception {
		try {
			parse(in);
			fail();
		} catch (IOException e) {
			assertEquals(error, e.getClass());
		}
	}

	@Test
	public void methodCallGivesNameAndDecodedParameters() throws Exception {
		// The count 10 matches the ten values written below.
		header("buddy.add", IBML.TYPE_SUPPORT_ALL, 10);
		out.writeByte(IBML.INT_TYPE); out.writeInt(-42);
		string("홍길동");
		out.writeByte(IBML.BOOLEAN_TYPE); out.writeByte(1);
		out.writeByte(IBML.SHORT_TYPE); out.writeShort(7);
		// 1L << 40 is outside int range, so a Long must come back.
		out.writeByte(IBML.LONG_TYPE); out.writeLong(1L << 40);
		out.writeByte(IBML.DOUBLE_TYPE); out.writeDouble(2.5);
		out.writeByte(IBML.DATETIME_TYPE); out.writeLong(1000L);
		out.writeByte(IBML.NULL_TYPE);
		out.writeByte(IBML.BYTE_ARRAY_TYPE); out.writeInt(2); out.write(new byte[] { 9, 8 });
		// A vector is an int element count followed by elements that each carry their own type
		// tag.
		out.writeByte(IBML.VECTOR_TYPE); out.writeInt(2); string("a"); out.writeByte(IBML.FLOAT_TYPE); out.writeFloat(1.5f);

		Call call = parse();
		assertEquals("buddy.add", call.name);
		// get returns Object, so these checks also require the boxed type: Integer here, Short
		// below.
		assertEquals(-42, call.params.get(0));
		assertEquals("홍길동", call.params.get(1));
		assertEquals(Boolean.TRUE, call.params.get(2));
		assertEquals((short) 7, call.params.get(3));
		assertEquals(1L << 40, call.params.get(4));
		assertEquals(2.5, call.params.get(5));
		assertEquals(new Date(1000L), call.params.get(6));
		assertNull(call.params.get(7));
		assertArrayEquals(new byte[] { 9, 8 }, (byte[]) call.params.get(8));
		assertEquals("a", ((Vector) call.params.get(9)).get(0));
		assertEquals(1.5f, ((Vector) call.params.get(9)).get(1));
	}

	@Test
	public void minimumTypeSupportSendsLongsAsIntegersAndDoublesAsText() throws Exception {
		header("m", IBML.TYPE_SUPPORT_MINIMUM, 2);
		// Under minimum support a long is read as a 4-byte int, and a double arrives as
		// length-prefixed text and stays a String.
		out.writeByte(IBML.LONG_TYPE); out.writeInt(5);
		out.writeByte(IBML.DOUBLE_TYPE); out.writeInt(3); out.write("0.5".getBytes("UTF-8"));

		Call call = parse();
		assertEquals(5, call.params.get(0));
		assertEquals("0.5", call.params.get(1));
	}

	@Test
	public void errorValueBecomesIBMLError() throws Exception {
		header("m", IBML.TYPE_SUPPORT_ALL, 1);
		// An error value is an int code, then a length-prefixed UTF-8 message.
		out.writeByte(IBML.ERROR_TYPE); out.writeInt(404); out.writeInt(4); out.write("gone".getBytes("UTF-8"));

		IBMLError error = (IBMLError) parse().params.get(0);
		assertEquals(404, error.getCode());
		assertEquals("gone", error.getMessage());
	}

	@Test
	public void unknownTypeIsRefused() throws Exception {
		header("m", IBML.TYPE_SUPPORT_ALL, 1);
		// 99 matches no type tag, and the parser must reject it with code 5.
		out.writeByte(99);
		try {
			parse();
			fail();
		} catch (IBMLPacketException e) {
			assertEquals(5, e.getCode());
		}
	}

	@Test
	public void packetArrivingInSmallSegmentsParsesWhole() throws Exception {
		header("buddy.synchronize", IBML.TYPE_SUPPORT_ALL, 2);
		string("821012345678");
		out.writeByte(IBML.INT_TYPE); out.writeInt(3);

		// a network stream: each read gives at most three bytes
		Call call = parse(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			public int read(byte[] b, int off, int len) throws IOException {
				// With reads capped at 3 bytes, the parser has to keep reading to assemble each
				// 4-byte int and the 12-byte string.
				return super.read(b, off, Math.min(len, 3));
			}
		});
		assertEquals("buddy.synchronize", call.name);
		assertEquals("821012345678", call.params.get(0));
		assertEquals(3, call.params.get(1));
	}

	@Test
	public void packetCutShortOrFailingIsRefused() throws Exception {
		header("buddy.add", IBML.TYPE_SUPPORT_ALL, 1);
		string("홍길동");
		// whole is 35: a 21-byte header (4 + 4 + 9 + 4) plus the 14-byte string. cut(10) ends
		// inside the name, which spans bytes 8 to 16.
		int whole = bytes.size();

		assertRefused(cut(10), EOFException.class); // inside the method name
		assertRefused(cut(whole - 2), EOFException.class); // inside the parameter's text
		// This stream turns end of stream into a plain IOException, so that exact class is
		// expected rather than EOFException.
		InputStream failing = new FilterInputStream(cut(whole - 2)) {
			public int read(byte[] b, int off, int len) throws IOException {
				int got = super.read(b, off, len);
				if (got < 0) throw new IOException("connection reset");
				return got;
			}
		};
		assertRefused(failing, IOException.class);
		assertEquals(1, parse(cut(whole)).params.size());
	}
}
