package com.ralvidor;

import static com.ralvidor.GamePlayer.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The buy item of the main menu, offered when the JAD asks for it.
 */
public class BuyItemTest {

	@Test
	public void theMainMenuOffersTheBuyItemWhenTheJadAsksForIt() throws Exception {
		RalvidorGame game = start("src/test/resources/buy.jad", RIGHT);
		press(FIRE);
		waitForTop(MessageWindow.class);
		// With buy.jad the third menu item, index 2, is the buy item, and choosing it opens the
		// system window.
		assertEquals(89, game.menuWindow.optionsId[2]);
		choose(89);
		waitForTop(MessageWindow.class);
		assertEquals("Buy more games", game.systemWindow.titleString);
		assertEquals(43, game.systemWindow.selectedOptionId);
	}
}
