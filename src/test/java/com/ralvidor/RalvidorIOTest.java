/*
 * Checks RalvidorIO's readers and writers against an array and a stream, covering little-endian
 * and big-endian values, and two failure styles. The typed readers (read_s32, read_s32_big) return
 * 0 and keep the error in io.exception. The DataInput-style readers (readInt) throw it.
 */
package com.ralvidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class RalvidorIOTest {

	@Test
	public void writesAndReadsBothByteOrders() throws IOException {
		byte[] data = new byte[32];
		RalvidorIO io = new RalvidorIO();
		io.bind(data, 0, data.length);
		io.write_u16(0x1234);
		io.write_s32(-2);
		io.writeInt(0x01020304);
		io.write_string_8("kahuna");
		// Traced: 0x1234 goes out low byte first as 0x34, 0x12, and -2 as FE FF FF FF. writeInt is
		// big-endian, giving 1, 2, 3, 4. The string begins with 6, 0, and the copy stops before
		// its letters.
		assertArrayEquals(new byte[] {0x34, 0x12, -2, -1, -1, -1, 1, 2, 3, 4, 6, 0},
				java.util.Arrays.copyOf(data, 12));

		io.bind(data, 0, data.length);
		assertEquals(0x1234, io.read_u16());
		assertEquals(-2, io.read_s32());
		assertEquals(0x01020304, io.readInt());
		assertEquals("kahuna", io.read_string_8());
		io.set_pointer(2);
		// Rereading from offset 2 takes the bytes of -2 without a sign, so the value is
		// 0xFFFFFFFE.
		assertEquals(0xFFFFFFFEL, io.read_u32());
		assertNull(io.exception);

		io.bind(new ByteArrayInputStream(new byte[] {1, 2, 0, (byte) 0x80}));
		assertEquals(0x0102, io.readShort());
		// The bytes 0x00, 0x80 read little-endian make 0x8000, which is -32768 as a signed short.
		assertEquals(-32768, io.read_s16());
	}

	@Test
	public void readingPastTheEndKeepsTheErrorOrThrowsIt() {
		RalvidorIO io = new RalvidorIO();
		io.bind(new byte[3], 0, 3);
		// Only three bytes are bound, so the four-byte read fails.
		assertEquals(0, io.read_s32());
		assertTrue(io.exception instanceof EOFException);

		io.bind(new byte[3], 0, 3);
		try {
			io.readInt();
			fail();
		} catch (IOException e) {
			assertTrue(e instanceof EOFException);
		}

		io.bind(new ByteArrayInputStream(new byte[3]));
		assertEquals(0, io.read_s32_big());
		assertTrue(io.exception instanceof EOFException);
	}

	@Test(timeout = 5000)
	public void readsAUtfStringFromAStream() throws IOException {
		RalvidorIO io = new RalvidorIO();
		// readUTF takes a big-endian length of 3 bytes, then UTF-8, where 0xC3 0xA9 is one
		// two-byte character.
		io.bind(new ByteArrayInputStream(new byte[] {0, 3, 'f', (byte) 0xC3, (byte) 0xA9}));
		assertEquals("f\u00e9", io.readUTF());
	}
}
