/*
 * Drives the example MIDlet in a headless MicroEmulator against a local OnlineService whose
 * request log the tests read. start runs once: it rewrites the JAD's server URL, launches the
 * emulator on its own thread, answers the sound prompt and waits until the game has its net
 * client. The tests share that one running MIDlet and the service log. Each test first puts the
 * game canvas back. The helpers find forms, commands and text fields through the emulator's
 * DisplayAccess and poll with waitFor until the screen shows what is expected.
 */
package com.ralvidor.example;

import static com.ralvidor.GamePlayer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.net.OnlineService;
import com.ralvidor.ui.RalvidorGraphics;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The example played in MicroEmulator, with the stand-in online service: the
 * online menu's account jobs and its input check, typing on the keypad, and
 * the tile map and meta sprite drawn.
 */
public class PartsExampleTest {

	static OnlineService service;

	static PartsExample example;

	@BeforeClass
	public static void start() throws Exception {
		service = new OnlineService();
		String jad = new String(Files.readAllBytes(Paths.get("target/example.jad")), "UTF-8");
		final File testJad = new File("target/example-test.jad"); // the same, at the stand-in's port
		// Every localhost URL with any port is pointed at this service's own url, so the client's
		// requests land in service.log.
		Files.write(testJad.toPath(), jad.replaceAll("http://localhost:\\d+/", service.url).getBytes("UTF-8"));
		// Headless.main runs on a separate thread so that start can go on and poll the MIDlet's
		// state.
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", testJad.getPath(),
						"com.ralvidor.example.PartsExample"});
			}
		}).start();
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(Maglet.getState() == Maglet.STATE_SOUNDPROMPT);
			}
		});
		// These two keys answer the sound prompt, and the game then goes on to create its net
		// client.
		press(RIGHT);
		press(FIRE);
		waitFor(new Callable() {
			public Object call() {
				// The instance is fetched inside the poll because Maglet.getInstance only has it
				// once the MIDlet is running.
				example = (PartsExample) Maglet.getInstance();
				return Boolean.valueOf(example.netClient != null);
			}
		});
	}

	@AfterClass
	public static void stop() {
		service.stop();
	}

	@Before
	public void showTheCanvas() throws Exception {
		// A test may end with a form shown, so each one starts again from the canvas.
		display().setCurrent(example.getMagletGameCanvas());
		waitForText(null);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until a form with the text is shown, or the canvas for null. */
	static void waitForText(final String text) throws Exception {
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(text == null ? display().getCurrent() == example.getMagletGameCanvas()
						: text().indexOf(text) >= 0);
			}
		});
	}

	static String text() {
		Displayable current = display().getCurrent();
		StringBuffer text = new StringBuffer();
		// A screen that is not a Form gives empty text. Only StringItems count, so typed TextField
		// contents never match.
		for (int i = 0; current instanceof Form && i < ((Form) current).size(); i++) {
			if (((Form) current).get(i) instanceof StringItem) {
				text.append(((StringItem) ((Form) current).get(i)).getText());
			}
		}
		return text.toString();
	}

	/** Chooses a command of the shown screen, as its soft key does. */
	static void command(final String label) throws Exception {
		waitFor(new Callable() {
			public Object call() {
				for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
					Command command = ((CommandUI) e.nextElement()).getCommand();
					if (command.getLabel().equals(label)) {
						// The command goes through the display as a soft key press would. FALSE
						// keeps the poll going until the screen carrying that label is shown.
						display().commandAction(command, display().getCurrent());
						return Boolean.TRUE;
					}
				}
				return Boolean.FALSE;
			}
		});
		// The pause gives the MIDlet time to act on the command before the next step reads the
		// screen.
		Thread.sleep(100);
	}

	/** Types into the login form's fields. */
	static void type(String user, String pass) {
		// This assumes the login form is current: item 0 is the name, item 1 the password, and
		// item 2 (used by Create) the e-mail.
		Form form = (Form) display().getCurrent();
		((TextField) form.get(0)).setString(user);
		((TextField) form.get(1)).setString(pass);
	}

	static void openLoginForm() throws Exception {
		press(SOFT_RIGHT);
		waitForText("logged out");
		command("Proceed");
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(display().getCurrent() instanceof Form
						&& ((Form) display().getCurrent()).get(0) instanceof TextField);
			}
		});
	}

	@Test
	public void createsAnAccountLogsOutLogsInAndIsRefusedAWrongPasswordAndName() throws Exception {
		// Only log entries added after this point are checked below.
		int first = service.log.size();
		openLoginForm();
		type("Dora", "pw1");
		((TextField) ((Form) display().getCurrent()).get(2)).setString("dora@example.org");
		command("Create");
		waitForText("logged in");
		command("Logout");
		waitForText("logged out");
		assertFalse(example.netClient.isLoggedIn());
		command("Proceed");
		// The name was typed with a capital, and the form gives it back in lower case.
		assertEquals("dora", ((TextField) ((Form) display().getCurrent()).get(0)).getString());
		command("Login");
		waitForText("logged in");
		assertTrue(example.netClient.isLoggedIn());
		command("Logout");
		command("Proceed");
		type("dora", "pw2");
		command("Login");
		waitForText("Error: Wrong username or password.");
		command("Back");
		type("do!ra", "pw1");
		command("Login");
		// The "!" makes the input invalid, so it is refused before any request is sent.
		waitForText("Error: Invalid username or password input.");
		command("Back");
		command("Cancel");
		command("Back");
		waitForText(null);
		// Runs of 36 hex digits and dashes are replaced by S, so the pattern does not depend on
		// the ids the service hands out.
		String answers = service.log.subList(first, service.log.size()).toString()
				.replaceAll("[-0-9a-f]{36}", "S");
		// The closing "\\]" requires the wrong-password login, answered 102, to be the last entry;
		// the invalid name never reached the log.
		assertTrue(answers, answers.matches(".*create dora -> 100 S.*login dora -> 100 S.*login dora -> 102\\]"));
		waitFor(new Callable() {
			public Object call() {
				// This counts over the whole log, not just from first, and it is polled, so the
				// logouts may arrive after the screens have already changed.
				return Boolean.valueOf(Collections.frequency(service.log, "logout  -> 100") == 2);
			}
		});
	}

	@Test
	public void theOnlineMenuTakesLettersDigitsAndSomeSignsOnly() throws Exception {
		openLoginForm();
		// Refused: "!", "+" or a non-ASCII letter in the name, and "/" or a non-ASCII letter in
		// the password.
		String[][] refused = {{"a!b", "pw"}, {"a+b", "pw"}, {"\u00e4b", "pw"}, {"ab", "p/w"}, {"ab", "p\u00df"}};
		int requests = service.log.size();
		for (int i = 0; i < refused.length; i++) {
			type(refused[i][0], refused[i][1]);
			command("Create");
			waitForText("Error: Invalid username");
			command("Back");
		}
		// Accepted: mixed case, "-", "_", ",", ".", "@", spaces and digits. Both values are kept
		// in lower case.
		type("Ab-c_d,e.f@g 9", "P w-1");
		command("Login");
		waitForText("Error: Wrong username");
		assertEquals("ab-c_d,e.f@g 9", example.netClient.getUsername());
		assertEquals("p w-1", example.netClient.getPassword());
		// The five refused attempts sent nothing; only this login did.
		assertEquals(requests + 1, service.log.size()); // only the last one was sent
	}

	@Test
	public void typesANameOnTheKeypad() throws Exception {
		example.name.length = 0;
		char[] keys = {'2', '2', '6'};
		for (int i = 0; i < keys.length; i++) {
			// Traced: two taps of 2 in a row give B, and then 6, a different key, starts M.
			press(keys[i]);
		}
		assertEquals("BM", new String(example.name.value, 0, example.name.length));
		// LEFT deletes the M. Three taps of 6 cycle on to O, RIGHT ends that letter, and 2 then
		// starts a fresh A.
		press(LEFT);
		press('6');
		press('6');
		press('6');
		press(RIGHT);
		press('2');
		assertEquals("BOA", new String(example.name.value, 0, example.name.length));
		press(FIRE);
		assertFalse(example.name.selected);
		press(FIRE);
		assertTrue(example.name.selected);
	}

	@Test
	public void drawsTheTileMapWrappedAndTheMetaSprite() throws Exception {
		int w = example.getWidth();
		int h = example.getHeight();
		Image image = Image.createImage(w, h);
		// The frame is painted into an offscreen image so its pixels can be read back with getRGB.
		example.paint(new RalvidorGraphics(image.getGraphics()));
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		int water = 0x2070c0, deep = 0x104f90, sand = 0xd8c070, rock = 0x807060;
		// The sampled row lies 12 pixels into the 16-pixel tile row that begins at h / 2 - 16.
		// Each column is sampled at col * 16 + 12.
		int sandRow = h / 2 - 16 + 12;
		int[] columns = {sand, rock, sand, rock, sand, rock}; // the map's 4 columns, then 2, 3 again
		for (int col = 0; col < columns.length; col++) {
			assertEquals("column " + col, columns[col], rgb[sandRow * w + col * 16 + 12] & 0xffffff);
		}
		// This sample lies 48 pixels, three tile rows, above the row that begins at h / 2 - 16.
		int above = h / 2 - 48 - 16 + 12; // the top row again
		assertEquals(water, rgb[above * w + 12] & 0xffffff);
		assertEquals(deep, rgb[above * w + 16 + 12] & 0xffffff);
		assertTrue(example.fish.loaded);
		int orange = 0;
		for (int y = h / 4 - 20; y < h / 4 + 20; y++) {
			for (int x = w / 2 - 40; x < w / 2 + 40; x++) {
				// Counts pure orange pixels in an 80 by 40 box centred on (w / 2, h / 4). Any
				// count over 100 is taken to mean the sprite was drawn.
				orange += (rgb[y * w + x] & 0xffffff) == 0xff8000 ? 1 : 0; // the clownfish
			}
		}
		assertTrue("clownfish pixels: " + orange, orange > 100);
	}
}
