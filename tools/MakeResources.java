import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Makes the game's placeholder art and data files in src/main/resources.
 * Run from the project's root: java tools/MakeResources.java
 */
public class MakeResources {

	static final File OUT = new File("src/main/resources");

	public static void main(String[] args) throws IOException {
		OUT.mkdirs();
		soundPrompt();
		String[] texts = texts();
		stringTable(texts);
		fonts(texts);
		mainMenu();
		splash();
		icons();
		silentMidi("title.mid");
		silentMidi("game.mid");
		board();
		String[] sounds = {"swap", "word", "stone1", "stone2", "fish_freed", "fish_waiting",
			"bomb1", "bomb2", "bomb3", "bomb4", "bomb5", "bomb6"};
		for (int i = 0; i < sounds.length; i++) {
			silentWav(sounds[i] + ".wav");
		}
	}

	/** The sheet and the words of the sound prompt (RalvidorSoundPrompt). */
	static void soundPrompt() throws IOException {
		BufferedImage sheet = new BufferedImage(140, 41, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(sheet);
		g.setStroke(new BasicStroke(3));
		g.setColor(new Color(0x66ccff));
		for (int i = 0; i < 3; i++) { // waves 1-3: one more arc each
			int x = new int[] {0, 17, 36}[i];
			for (int a = 0; a <= i; a++) {
				g.drawArc(x - 10 + 5 * a, 4, 20, 33, -60, 120);
			}
		}
		g.setColor(Color.RED);
		g.drawOval(57, 8, 28, 28);
		g.setColor(Color.YELLOW);
		g.drawOval(88, 7, 32, 32);
		g.setColor(Color.GRAY);
		g.fillRect(122, 4, 18, 14);
		g.setColor(Color.YELLOW);
		g.fillRect(122, 24, 18, 14);
		save(sheet, "sound_prompt.png");
		save(word("Sound:"), "sound.png");
		save(word(" On"), "on.png");
		save(word(" Off"), "off.png");
		save(word("OK"), "ok.png");
	}

	// ---------------------------------------------------------------- strings

	/** The first string ids of the fish names and of the fish descriptions (K.fishNames, K.fishDescriptions). */
	static final int FISH_NAMES = 200;
	static final int FISH_DESCRIPTIONS = 230;

	/**
	 * The texts of /strtab.bin by string id, with the code that uses them.
	 * Ids that are not listed, up to the fish, are empty strings.
	 * '\n' starts a new line; MainMenuLayer replaces "$X" in 101 with "Right".
	 */
	static final Object[][] TEXTS = {
		// About (MainMenuLayer item 33, RalvidorGame.showSystemMessage): 0, MIDlet-Version, 1
		{0, "Ralvidor\nVersion "},
		{1, "\n(c) Ralvidor\n\nLink letters into words, break the stones and free the fish!"},

		// help texts of the board menu (BoardLayer, right soft key on an item)
		{2, "Replace all the letters with new ones; locked letters stay. You can shuffle once a minute. In a timed game a shuffle costs 30 seconds."},
		{3, "Start this level again from the beginning."}, // item 32: no menu shows it
		{4, "Close this menu and go back to the game."},
		{5, "Close this menu and watch your fish."}, // MyFishLayer item 30
		{6, "Trace controls: select the first letter, then just move the cursor to add letters to the word. Move back to take the last one off. Select this item to change the controls."},
		{7, "Keypad controls: type the word with the number keys (2 = ABC, 3 = DEF ...). The arrows choose between the matching letters on the board. Select this item to change the controls."},
		{8, "Cursor controls: move the cursor and press Fire on each letter of the word. Select this item to change the controls."},
		{9, "Leave for the main menu."}, // BoardLayer and MyFishLayer item 26

		// help texts of the main menu (MainMenuLayer)
		{10, "Close the game."},
		{11, "Go on with your saved game."},
		{12, "The version of the game."},
		{13, "Your fish tank and the sound settings."},
		{14, "Learn how to play."},
		{15, "Race the clock: break all the stones before the time runs out."},
		{16, "Play at your own pace, with no time limit."},
		{17, "Go back to the previous menu."},
		{18, "Choose what you hear: music, sound effects or both."},
		{19, "Change the volume of the music."},
		{20, "Visit your fish tank and watch the fish you have freed."},
		{21, "Choose a fish to swim across the tank."}, // MyFishLayer item 60
		{24, "Show the goal of this level again."}, // BoardLayer item 78
		{25, "Buy more games: this opens the web browser and closes the game."}, // item 89

		// menu items and titles
		{26, "Exit"}, // main menu: exit the game; board and fish tank: back to the main menu
		{27, "Back"},
		{28, "Paused"}, // title of the board menu
		{30, "Continue"}, // main menu: saved game; board and fish tank: close the menu
		{31, "Shuffle"},
		{32, "Restart Level"},
		{33, "About"},
		{34, "My Fish"},
		{35, "Classic Game"},
		{36, "Timed Game"},
		{37, "Extras"},
		{41, "How to Play"},

		// confirmations (RalvidorGame.showSystemConfirmation): options 42 and 43
		{42, "Yes"},
		{43, "No"},
		{44, "Start a new game? Your saved game will be lost."},
		{45, "Exit the game?"},

		// board menu: controls, by RalvidorGame.inputMode 0, 1, 2
		{46, "Controls: Cursor"},
		{47, "Controls: Trace"},
		{48, "Controls: Keypad"},

		// extras menu: volume (getVolumeLabelId, K.volumes 0, 30, 50, 70, 100)
		{49, "Volume: Off"},
		{50, "Volume: Low"},
		{51, "Volume: Medium"},
		{52, "Volume: High"},
		{53, "Volume: Max"},

		// after the results (BoardLayer): 54 + a fish name; 55 + the count of levels + " more level(s)"
		{54, "Congratulations! A new fish is free to join your tank:\n"},
		{55, "The next fish will be freed after "},
		{56, "You can't shuffle yet: wait a minute between shuffles. In a timed game you also need more than a minute left."},

		// extras menu: audio mode (getAudioModeLabelId, audioMode 1, 2, 3)
		{57, "Audio: Music"},
		{58, "Audio: Sounds"},
		{59, "Audio: Music+Sounds"},

		{60, "Release a Fish"}, // MyFishLayer item, and title of the fish list
		{61, "Trace controls: select the first letter, then move the cursor to add letters. Move back to take the last one off. Select the last letter again to play the word."},

		{76, "Press any key"}, // MainMenuLayer, over the text plate
		{77, "Controls"},
		{78, "Level Goal"}, // board menu item, and title of the level texts 91-97

		// results (ScoreWindow): window titles, then the lines of its pages
		{79, "Game Over"},
		{80, "Level Complete"},
		{81, "Time"},
		{82, "Tiki Rise"},
		{83, "Bonus Word"},
		{84, "Score"},
		{85, "Time Bonus"},
		{86, "Final Score"},
		{87, "Time's up!"},
		{88, "Better luck next time."},

		{89, "More Games"}, // main menu, when C2M-BuySetup asks for it

		// level texts, for levels 0-6 (BoardLayer, titled 78)
		{91, "Break all the stones!\nLink touching letters, in any direction, into words of 3 letters or more. Each word cracks the stones behind its letters."},
		{92, "Break all the stones!\nStuck? Swap two neighbouring letters to make a better word. The swap stays only if your next word uses it."},
		{93, "Break all the stones!\nLong words leave a bomb behind: a wild letter that explodes when you use it, breaking the stones around it."},
		{94, "Break all the stones!\nLocked letters stay put and can't be swapped. Start a word on one to break a lock."},
		{95, "Break all the stones!\nFill the tiki gauge with long words: each time it passes 100%, three letters turn wild."},
		{96, "Break all the stones!\nThick stones need several words. Look for the bonus word too: it is worth 400 points."},
		{97, "The last level! Break all the stones.\nIf you run out of words, shuffle the board from the menu."},

		// MessageWindow: more pages follow (bottom right), previous page (bottom left)
		{98, "Next >"},
		{100, "< Prev"},

		// How to Play (MainMenuLayer): the controls, then topics (title id) and pages (id - 1)
		{101, "Arrows or 2, 4, 6, 8: move the cursor.\n1, 3, 7, 9: move diagonally.\nFire or 5: select a letter, then its neighbours to spell a word. Select the last letter again to play the word.\nSelect two letters, then one of them again, to swap them.\nBack: take the last letter off, or undo a swap.\n$X soft key: the game menu, where you can change the controls."},
		{102, "Each level is a board of letters, with stones behind some of them. Break every stone to complete the level.\nA stone cracks when you use the letter in front of it in a word. Thick stones need more than one word.\nComplete levels to open the next ones and to free new fish for your tank."},
		{103, "The Goal"},
		{104, "Link letters that touch, across or diagonally, to spell a word of 3 letters or more. Each letter can be used once in a word.\nThe sign beside the word shows if it is a real word.\nSelect the last letter again to play the word: its letters vanish and new ones fall into place.\nThe Q tile counts as QU."},
		{105, "Making Words"},
		{106, "Select two neighbouring letters, then one of them again, to swap them.\nThe swap stays only if your next word uses one of the two letters; otherwise they swap back. Press Back to undo a swap.\nLocked letters can't be swapped."},
		{107, "Swapping"},
		{108, "Some letters are locked in place. A locked letter doesn't fall, can't be swapped, and can only be the first letter of a word.\nEach word that starts on it, and each blast that reaches it, breaks one lock."},
		{109, "Locks"},
		{110, "A wild letter (?) stands for any letter.\nLong words leave a bomb in place of their last letter. A bomb is a wild letter that explodes when you use it, breaking the stones and locks around it. The longer the word, the bigger the bomb."},
		{111, "Wild Letters"},
		{112, "The tiki gauge beside the board rises with long words; short words can lower it.\nEach time it passes 100%, three letters turn wild, letters on stones first.\nSome levels keep your best tiki rise."},
		{113, "Tiki Gauge"},
		{114, "You score for each stone you break. Longer words score more for each stone.\nAt the end your score is multiplied by your average word length.\nSpell the bonus word shown at the bottom of the screen for 400 extra points."},
		{115, "Scoring"},
		{184, "In a timed game each level has a time limit: break all the stones before it runs out.\nYour points grow with the tiki gauge, and the gauge drops to zero if you wait too long.\nA shuffle costs 30 seconds. Each second left at the end is worth 5 points."},
		{185, "Timed Game"},
	};

	/** The fish of the tank in K.fishSprites order: name, description. */
	static final String[][] FISH = {
		{"Achilles Tang", "A black surgeonfish with a bright orange spot by its tail. It grazes on algae in the surf of Pacific reefs."},
		{"Baby Hammerhead", "A young shark with a wide, flat head. Its eyes sit at the ends of the hammer."},
		{"Blue-Gold Damsel", "A small damselfish, blue above and golden below. It guards its patch of reef fiercely."},
		{"Cardinalfish", "A big-eyed fish that hides in caves by day. The father carries the eggs in his mouth."},
		{"Clownfish", "An orange fish with white bands. It lives safely among the stinging arms of a sea anemone."},
		{"Diadem Dottyback", "A tiny purple and yellow fish. It darts in and out of cracks in the coral."},
		{"Moray Eel", "A long fish that lurks in reef holes. It opens and shuts its mouth to breathe."},
		{"Fire Dartfish", "A slender fish with a flame-red tail. It hovers over its burrow and dives in at any danger."},
		{"Honeycomb Trunkfish", "Its body is a hard box with a honeycomb pattern. It swims by fanning its small fins."},
		{"Humpback Whale", "A huge whale famous for its long songs. It can leap right out of the water."},
		{"Emperor Angelfish", "Blue and yellow stripes make it one of the reef's most striking fish. The young wear white rings."},
		{"Larval Surgeonfish", "A see-through baby surgeonfish. It drifts in open water before it settles on a reef."},
		{"Longnose Butterfly", "A yellow fish with a long, thin snout. It picks food from tiny gaps in the coral."},
		{"Mandarinfish", "A small fish patterned in orange, blue and green. It comes out to feed at dusk."},
		{"Mola Mola", "The ocean sunfish, the heaviest bony fish in the world. It likes to bask at the surface."},
		{"Pacific Blue Tang", "A royal blue fish with a yellow tail. It wedges itself into the coral when scared."},
		{"Pike Blenny", "A thin fish with a pointed snout. The males flash a bright fin to impress."},
		{"Pseudochromis", "A small, brightly colored fish. It never strays far from its shelter."},
		{"Queen Angelfish", "A blue and yellow angelfish with a blue crown on its head. It feeds mostly on sponges."},
		{"Queen Triggerfish", "A colorful triggerfish with blue lines on its face. It locks itself into cracks with its spine."},
		{"Red Snapper", "A pinkish red fish of the deeper reefs. It can live for more than fifty years."},
		{"Sea Dragon", "A cousin of the seahorse covered in leafy flaps. It looks just like drifting seaweed."},
		{"Seahorse", "A fish that swims upright and holds on with its tail. The father carries the young."},
		{"Sea Turtle", "An ancient reptile that glides on its flippers. It returns to the beach where it hatched to lay its eggs."},
		{"Starck's Damsel", "A bright blue damselfish with a yellow tail. It lives on deep reef slopes."},
		{"Striped Drum", "A black and white fish with a tall, striped back fin. It makes drumming sounds."},
		{"Striped Butterfly", "A pale fish with dark stripes. It swims in pairs around the coral."},
		{"Toadfish", "A lumpy fish of the sea floor with a wide mouth. It hums loudly to find a mate."},
		{"Unicorn Tang", "A grey surgeonfish with a horn on its forehead. It grazes on seaweed in big schools."},
		{"Wrasse", "A colorful, busy fish. Some wrasses clean other fish by eating their parasites."},
	};

	/** All the texts by id: TEXTS, then the fish names and descriptions; the rest empty. */
	static String[] texts() {
		String[] texts = new String[FISH_DESCRIPTIONS + FISH.length];
		Arrays.fill(texts, "");
		for (Object[] entry : TEXTS) {
			texts[(Integer) entry[0]] = (String) entry[1];
		}
		for (int i = 0; i < FISH.length; i++) {
			texts[FISH_NAMES + i] = FISH[i][0];
			texts[FISH_DESCRIPTIONS + i] = FISH[i][1];
		}
		return texts;
	}

	/**
	 * /strtab.bin for pykegame.StringTable.init, little-endian: u8 char width,
	 * u32 string count, u16 char-table size, u32 string-data size, the char
	 * table (u16 each, entry 0 is the terminator 0x0000), u32 offsets into the
	 * string data, then the strings as char-table indexes ending with index 0.
	 */
	static void stringTable(String[] texts) throws IOException {
		char[] table = charTable(texts);
		int width = table.length <= 256 ? 1 : 2;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] offsets = new int[texts.length];
		for (int i = 0; i < texts.length; i++) {
			offsets[i] = data.size();
			for (char c : (texts[i] + '\0').toCharArray()) {
				le(data, Arrays.binarySearch(table, c), width);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le(out, width, 1);
		le(out, texts.length, 4);
		le(out, table.length, 2);
		le(out, data.size(), 4);
		for (char c : table) {
			le(out, c, 2);
		}
		for (int offset : offsets) {
			le(out, offset, 4);
		}
		data.writeTo(out);
		write(out, "strtab.bin");
	}

	/** The sorted distinct chars of the texts, with the terminator 0 first; no control char but '\n'. */
	static char[] charTable(String[] texts) {
		TreeSet<Character> chars = new TreeSet<>();
		chars.add('\0');
		for (String text : texts) {
			for (char c : text.toCharArray()) {
				if (c < ' ' && c != '\n') {
					throw new IllegalArgumentException("control char " + (int) c + " in: " + text);
				}
				chars.add(c);
			}
		}
		char[] table = new char[chars.size()];
		int i = 0;
		for (char c : chars) {
			table[i++] = c;
		}
		return table;
	}

	// ---------------------------------------------------------------- fonts

	/** The glyph sheet's width, and the colours of font 0 (plain) and font 1 (selected). */
	static final int SHEET_WIDTH = 128;
	static final Color[] FONT_COLORS = {Color.WHITE, new Color(0xffe000)};

	/**
	 * /0.fnt with /smallfont.png and /1.fnt with /smallfontSelect.png
	 * (pykegame.FontData.init, GameData.fonts): a system sans-serif font drawn
	 * without smoothing, chars 32-126 as one range plus any other char of the
	 * texts as singles. Each glyph's cut is its ink width, line_height tall,
	 * with start 0, trail 0 and spacer_x 1 between glyphs.
	 */
	static void fonts(String[] texts) throws IOException {
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
		FontMetrics metrics = graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(font);
		int lineHeight = metrics.getAscent() + metrics.getDescent();
		int baseLine = metrics.getAscent();

		StringBuilder singles = new StringBuilder();
		for (char c : charTable(texts)) {
			if (c > '~') {
				singles.append(c);
			}
		}
		StringBuilder chars = new StringBuilder();
		for (char c = ' '; c <= '~'; c++) {
			chars.append(c);
		}
		chars.append(singles);

		// place the glyphs left to right in rows, 1 pixel apart
		int n = chars.length();
		int[] x = new int[n], y = new int[n], w = new int[n], left = new int[n];
		int penX = 0, penY = 0;
		for (int i = 0; i < n; i++) {
			int[] ink = ink(font, metrics, chars.charAt(i));
			left[i] = ink[0];
			w[i] = ink[1];
			if (penX + w[i] > SHEET_WIDTH) {
				penX = 0;
				penY += lineHeight;
			}
			x[i] = penX;
			y[i] = penY;
			penX += w[i] + 1;
		}
		int height = penY + lineHeight;

		String[] images = {"smallfont.png", "smallfontSelect.png"};
		for (int f = 0; f < images.length; f++) {
			BufferedImage sheet = new BufferedImage(SHEET_WIDTH, height, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < n; i++) {
				Graphics2D g = crisp(sheet);
				g.setClip(x[i], y[i], w[i], lineHeight);
				g.setFont(font);
				g.setColor(FONT_COLORS[f]);
				g.drawString(String.valueOf(chars.charAt(i)), x[i] - left[i], y[i] + baseLine);
				g.dispose();
			}
			save(sheet, images[f]);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			le(out, lineHeight, 2);
			le(out, baseLine, 2);
			le(out, 1, 1); // spacer_x
			le(out, 0, 1); // spacer_y
			le(out, 1, 2); // ranges
			le(out, singles.length(), 2);
			le(out, n, 2); // cuts
			le(out, 0, 2); // no cut indexes
			le(out, '?', 2); // default char
			le(out, ' ', 2);
			le(out, '~', 2);
			for (int i = 0; i < singles.length(); i++) {
				le(out, singles.charAt(i), 2);
			}
			for (int i = 0; i < n; i++) {
				le(out, x[i], 2);
				le(out, y[i], 2);
				le(out, w[i], 1);
				le(out, 0, 1); // start
				le(out, 0, 1); // trail
			}
			write(out, f + ".fnt");
		}
	}

	/**
	 * @return the x of a glyph's first inked column when drawn at x 0, and its
	 *         ink width; for a blank glyph 0 and its advance less the spacer
	 */
	static int[] ink(Font font, FontMetrics metrics, char c) {
		int pad = 8;
		int advance = metrics.charWidth(c);
		BufferedImage scratch = new BufferedImage(advance + 2 * pad, metrics.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = crisp(scratch);
		g.setFont(font);
		g.setColor(Color.WHITE);
		g.drawString(String.valueOf(c), pad, metrics.getAscent());
		int first = -1, last = -1;
		for (int px = 0; px < scratch.getWidth(); px++) {
			for (int py = 0; py < scratch.getHeight(); py++) {
				if ((scratch.getRGB(px, py) >>> 24) != 0) {
					if (first < 0) {
						first = px;
					}
					last = px;
				}
			}
		}
		if (first < 0) {
			return new int[] {0, Math.max(2, advance - 1)};
		}
		return new int[] {first - pad, last - first + 1};
	}

	// ---------------------------------------------------------------- images

	/** The main menu's title picture and the plate behind its texts (K.title, K.textPlate). */
	static void mainMenu() throws IOException {
		// the whole 176x220 screen, centred by MainMenuLayer.paintBackBuffer
		BufferedImage title = new BufferedImage(176, 220, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(title);
		g.setColor(new Color(0x0b3a66));
		g.fillRect(0, 0, 176, 220);
		drawCentered(g, "Ralvidor", new Font(Font.SANS_SERIF, Font.BOLD, 30), new Color(0xffd45a), 176, 44);
		save(title, "title.png");

		// three 8-pixel parts (left cap, middle tile, right cap), a little taller than a text line
		BufferedImage plate = new BufferedImage(24, 20, BufferedImage.TYPE_INT_ARGB);
		g = graphics(plate);
		g.setColor(new Color(0x10, 0x20, 0x40, 0xc0));
		g.fillRoundRect(0, 0, 24, 20, 14, 14);
		save(plate, "text_plate.png");
	}

	/** The logo of the loading splash (SplashScreen), on its black screen. */
	static void splash() throws IOException {
		BufferedImage logo = new BufferedImage(120, 60, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(logo);
		g.setColor(new Color(0x0b3a66));
		g.fillRect(0, 0, 120, 60);
		drawCentered(g, "Ralvidor", new Font(Font.SANS_SERIF, Font.BOLD, 22), Color.WHITE, 120, 38);
		save(logo, "corp_splash_associate.png");
	}

	/** A text's width centred in an image of the given width, on the baseline y. */
	static void drawCentered(Graphics2D g, String text, Font font, Color color, int width, int y) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, (width - g.getFontMetrics().stringWidth(text)) / 2, y);
	}

	/**
	 * The marks of the windows: the diamond beside a menu's selected option
	 * and the scroll arrows (MessageWindow), the level arrows (LevelSelectionWindow).
	 */
	static void icons() throws IOException {
		BufferedImage menu = new BufferedImage(7, 7, BufferedImage.TYPE_INT_ARGB);
		BufferedImage up = new BufferedImage(9, 5, BufferedImage.TYPE_INT_ARGB);
		BufferedImage down = new BufferedImage(9, 5, BufferedImage.TYPE_INT_ARGB);
		BufferedImage left = new BufferedImage(5, 9, BufferedImage.TYPE_INT_ARGB);
		BufferedImage right = new BufferedImage(5, 9, BufferedImage.TYPE_INT_ARGB);
		int yellow = 0xff000000 | FONT_COLORS[1].getRGB();
		int white = 0xffffffff;
		for (int a = 0; a < 7; a++) { // diamond: 3 - |a - 3| pixels each side of the centre
			int half = 3 - Math.abs(a - 3);
			for (int b = 3 - half; b <= 3 + half; b++) {
				menu.setRGB(b, a, yellow);
			}
		}
		for (int a = 0; a < 5; a++) { // triangles: row a of the tip is 2a + 1 pixels wide
			for (int b = 4 - a; b <= 4 + a; b++) {
				up.setRGB(b, a, white);
				down.setRGB(b, 4 - a, white);
				left.setRGB(a, b, white);
				right.setRGB(4 - a, b, white);
			}
		}
		save(menu, "menu_icon.png");
		save(up, "arrow_up.png");
		save(down, "arrow_down.png");
		save(left, "arrow_left.png");
		save(right, "arrow_right.png");
	}

	// ---------------------------------------------------------------- board

	/** The images of the board layer (K's board block): plain shapes of the sizes it draws. */
	static void board() throws IOException {
		save(box(20, 20, 0xffe8d8a8, 0xff806040, false), "tile.png");
		save(box(20, 20, 0xffb0a090, 0xff605040, false), "tile_stone1.png");
		save(box(20, 20, 0xff807060, 0xff403020, false), "tile_stone2.png");
		save(box(22, 22, 0, 0xffc0c0c0, false), "lock1.png");
		save(box(22, 22, 0, 0xff808080, true), "lock2.png");
		save(box(40, 20, 0, 0xffffe000, false), "swap_row.png");
		save(box(20, 40, 0, 0xffffe000, false), "swap_col.png");
		save(box(40, 40, 0, 0xffffe000, false), "swap_diag.png");
		save(box(40, 40, 0, 0xffffe000, false), "swap_antidiag.png");
		save(box(20, 20, 0x6040a0ff, 0xff40a0ff, false), "path_dot.png");
		save(box(8, 4, 0xff40a0ff, 0xff40a0ff, false), "link_row.png");
		save(box(4, 8, 0xff40a0ff, 0xff40a0ff, false), "link_col.png");
		save(box(6, 6, 0xff40a0ff, 0xff40a0ff, false), "link_diag.png");
		save(box(6, 6, 0xff40a0ff, 0xff40a0ff, false), "link_antidiag.png");
		save(box(45, 27, 0xff305070, 0xff80a0c0, false), "bar.png");
		save(box(9, 9, 0xffffe000, 0xffffe000, false), "bonus_found.png");
		save(box(9, 9, 0, 0xffffe000, false), "bonus_missing.png");
		save(box(9, 9, 0xff30c030, 0xff30c030, false), "word_valid.png");
		save(box(9, 9, 0xffd03030, 0xffd03030, false), "word_invalid.png");
		save(box(9, 9, 0xff909090, 0xff909090, false), "word_unknown.png");
		save(box(32, 20, 0xff204060, 0xff204060, false), "strip.png");
		save(box(28, 20, 0xff806040, 0xff403020, false), "tiki_base.png");
		save(box(16, 8, 0xffc08040, 0xff403020, false), "tiki_top.png");
		save(box(16, 8, 0xffe0a040, 0xffe0a040, false), "tiki_fill.png");
		save(box(30, 14, 0xff403020, 0xff403020, false), "tiki_label.png");
	}

	/** A w x h box: a fill (0 for none) inside a one-pixel border, crossed when asked. */
	static BufferedImage box(int w, int h, int fill, int border, boolean cross) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1
						|| (cross && (x * h == y * w || (w - 1 - x) * h == y * w));
				image.setRGB(x, y, edge ? border : fill);
			}
		}
		return image;
	}

	// ---------------------------------------------------------------- music

	/** A silent Standard MIDI File: format 0, one track, end of track after a quarter note. */
	static void silentMidi(String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("MThd".getBytes("US-ASCII"));
		be(out, 6, 4);
		be(out, 0, 2); // format 0
		be(out, 1, 2); // one track
		be(out, 96, 2); // ticks per quarter note
		out.write("MTrk".getBytes("US-ASCII"));
		be(out, 4, 4);
		out.write(new byte[] {96, (byte) 0xff, 0x2f, 0}); // after 96 ticks: end of track
		write(out, name);
	}

	/** A silent WAV file: a tenth of a second of 8 kHz, 8-bit mono PCM. */
	static void silentWav(String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int samples = 800;
		out.write("RIFF".getBytes("US-ASCII"));
		le(out, 36 + samples, 4);
		out.write("WAVEfmt ".getBytes("US-ASCII"));
		le(out, 16, 4);
		le(out, 1, 2); // PCM
		le(out, 1, 2); // mono
		le(out, 8000, 4);
		le(out, 8000, 4); // bytes per second
		le(out, 1, 2); // bytes per sample
		le(out, 8, 2); // bits per sample
		out.write("data".getBytes("US-ASCII"));
		le(out, samples, 4);
		for (int i = 0; i < samples; i++) {
			out.write(0x80);
		}
		write(out, name);
	}

	// ---------------------------------------------------------------- helpers

	/** Writes the low bytes of a value, least significant first. */
	static void le(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((int) (value >>> (8 * i)));
		}
	}

	/** Writes the low bytes of a value, most significant first. */
	static void be(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = bytes - 1; i >= 0; i--) {
			out.write((int) (value >>> (8 * i)));
		}
	}

	static void write(ByteArrayOutputStream data, String name) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
			data.writeTo(out);
		}
	}

	/** A graphics without smoothing, for pixel-exact glyphs. */
	static Graphics2D crisp(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		return g;
	}

	/** A word in white on a transparent image just its size. */
	static BufferedImage word(String text) {
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, 14);
		Graphics2D m = graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		m.setFont(font);
		int w = m.getFontMetrics().stringWidth(text);
		int h = m.getFontMetrics().getHeight();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(image);
		g.setFont(font);
		g.setColor(Color.WHITE);
		g.drawString(text, 0, g.getFontMetrics().getAscent());
		return image;
	}

	static Graphics2D graphics(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return g;
	}

	static void save(BufferedImage image, String name) throws IOException {
		ImageIO.write(image, "png", new File(OUT, name));
	}
}
