package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;

import com.ralvidor.RalvidorIO;
import com.ralvidor.RalvidorStringBuffer;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StringTableTest {

	@Test
	public void decodesStringsThroughTheCharacterTable() throws java.io.IOException {
		// character table: 0 is the terminator, 1 the wait code followed by a u16 parameter
		char[] chars = {0, StringTable.CHAR_WAIT, 'h', 'i', '!'};
		byte[] strings = {2, 3, 0, 3, 1, 7, 0, 4, 0};
		byte[] table = new byte[64];
		RalvidorIO io = new RalvidorIO();
		io.bind(table, 0, table.length);
		io.write_u8((short) 1);
		io.write_u32(2);
		io.write_u16(chars.length);
		io.write_u32(strings.length);
		for (int i = 0; i < chars.length; i++) {
			io.write_u16(chars[i]);
		}
		io.write_u32(0);
		io.write_u32(3);
		io.write(strings, 0, strings.length);

		StringTable st = new StringTable();
		st.init(new ByteArrayInputStream(table, 0, io.pointer));
		RalvidorStringBuffer buffer = new RalvidorStringBuffer(16);
		buffer.append('>');
		st.append_string(0, buffer);
		assertEquals(">hi", new String(buffer.chars, 0, buffer.length));
		assertEquals(2, st.get_length(0));
		assertEquals(4, st.get_length(1));
		assertEquals('i', st.get_char(1, 0));
		assertEquals(7, st.get_param_u16(1, 2));
		assertEquals("i\u0001\u0007!", st.get_string_object(1));
	}
}
