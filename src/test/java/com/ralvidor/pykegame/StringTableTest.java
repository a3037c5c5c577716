package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

	@Test
	public void fixedPointNumbersOfEitherSignAppendTheirDecimals() {
		RalvidorStringBuffer buffer = new RalvidorStringBuffer(32);
		buffer.append_fixed_point(1088, 8, 2);
		buffer.append(' ');
		buffer.append_fixed_point(-64, 8, 2);
		assertEquals("4.25 -0.25", new String(buffer.chars, 0, buffer.length));
	}

	@Test
	public void theGamesTableHoldsATextForEveryIdTheMenusUse() {
		StringTable st = new StringTable();
		st.init(getClass().getResourceAsStream("/strtab.bin"));
		int[] ids = {0, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 25, 26, 27, 30, 33, 34, 35,
			36, 37, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 57, 58, 59, 60, 76, 77, 89, 98, 100,
			101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 184, 185,
			com.ralvidor.K.fishNames[0], com.ralvidor.K.fishDescriptions[com.ralvidor.K.numberOfFish - 1]};
		for (int i = 0; i < ids.length; i++) {
			assertTrue("string " + ids[i], st.get_length(ids[i]) > 0);
		}
	}
}
