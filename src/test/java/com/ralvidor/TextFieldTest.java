package com.ralvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The keypad text entry: multi-tap letters through RalvidorGame.get_key_letters,
 * cycling with up and down, and the keys that end a letter or the editing.
 * Game keys (RalvidorGame.get_game_key): 1 back, 2 left, 3 right, 4 up, 5 down, 6 fire.
 */
public class TextFieldTest {

	/**
	 * Room for four characters.
	 */
	TextField field = new TextField(4);

	{
		// The field starts out editing, so keys type at once.
		field.selected = true;
	}

	String text() {
		return new String(field.value, 0, field.length);
	}

	void tap(char key) {
		assertTrue(field.keyDown(0, key));
	}

	@Test
	public void aKeyPressedAgainInTimeCyclesItsLettersThenItsDigit() {
		tap('2');
		tap('2');
		assertEquals("B", text());
		tap('2');
		tap('2');
		// After A, B and C, a fourth tap on 2 gives its digit.
		assertEquals("2", text());
		tap('2'); // wraps round
		assertEquals("A", text());
		tap('3'); // another key starts the next letter
		assertEquals("AD", text());
		field.lastChangeTime -= field.selectionTimeThreshold + 1; // too late: a new letter
		tap('3');
		assertEquals("ADD", text());
		tap('0'); // a key of one character starts the next letter at once
		tap('0');
		assertEquals("ADD0", text());
		tap('1'); // full: no room for another letter
		assertEquals("ADD0", text());
		// Left deletes the last character, which makes room again.
		field.keyDown(2, -1);
		tap('1');
		tap('1');
		// Two taps on 1 give its second character, the full stop.
		assertEquals("ADD.", text());
	}

	@Test
	public void upAndDownCycleTheValidCharactersAndLeftAndRightEndOrDelete() {
		assertTrue(field.keyDown(4, -1)); // up starts a letter at the first valid character
		assertEquals("A", text());
		field.keyDown(5, -1); // down, past the start, to the last
		assertEquals("9", text());
		field.keyDown(4, -1);
		field.keyDown(4, -1);
		assertEquals("B", text());
		field.keyDown(3, -1); // right ends the letter
		field.keyDown(5, -1); // down starts one at the last valid character
		assertEquals("B9", text());
		field.keyDown(2, -1); // left deletes
		assertEquals("B", text());
		tap('2'); // the letter ended with right is not cycled
		assertEquals("BA", text());
	}

	@Test
	public void fireStartsAndEndsTheEditingAndKeysDoNothingOutsideIt() {
		// keyUp returns true when it handles the key.
		assertTrue(field.keyUp(1, -1)); // back ends it
		assertFalse(field.selected);
		assertFalse(field.keyDown(0, '2'));
		assertEquals("", text());
		assertTrue(field.keyUp(6, -1)); // fire
		assertTrue(field.selected);
		// Fire with a letter code is typed rather than ending the editing, and keyUp returns
		// false.
		assertFalse(field.keyUp(6, '2')); // a letter key mapped to fire keeps typing
		assertTrue(field.selected);
		assertTrue(field.keyUp(6, -1));
		assertFalse(field.selected);
	}
}
