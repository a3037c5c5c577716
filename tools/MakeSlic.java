import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Makes the Slic sprite files of the game in src/main/resources: the index
 * /main.spk, two image sheets, one ResInfo per sheet and one SprInfo per
 * sprite of com.ralvidor.slic.data.main (sprite id N is entry N of the index).
 * The formats are those Slic, ResInfo and SprInfo read (big-endian
 * DataInputStream). Run from the project's root: java tools/MakeSlic.java
 *
 * Each sheet has exactly one ResInfo holding all its cut rectangles, so an
 * image is referenced by one ResInfo only and Slic.cleanup() releases it once.
 */
public class MakeSlic {

	static final File OUT = new File("src/main/resources");

	// Spr program opcodes (Spr.java)
	static final int WAIT = 0;
	static final int NEXT_FRAME = 2;
	static final int GOTO_CODE = 4;
	static final int SHOW = 7;
	static final int HIDE = 8;

	// index ids (1-based)
	static final int IMAGE_FISH = 1;
	static final int IMAGE_FX = 2;
	static final int RES_FISH = 1;
	static final int RES_FX = 2;

	/** The sprites, in the order of their ids in com.ralvidor.slic.data.main (1..34). */
	static final String[] SPRITES = {
		"BUBBLE", "YELLOW", "ACHILLESTANG", "BABYHAMMERHEAD", "BLUEGOLDDAMSEL",
		"BUBBLE2", "CARDINALFISH", "CLOWNFISH", "CURSOR", "DIADEMDOTTYBACK",
		"EEL", "FIREDARTGOBY", "HONEYCOMBEDTRUNKFISH", "HUMPBACKWHALE", "IMPERATORANGLE",
		"LARVALSURGEONFISH", "LONGSNOUTBUTTERFLY", "MANDARINFISH", "MOLAMOLA", "PACIFICBLUETANG",
		"PIKEBLENNY", "PSEUDOCHROMA", "QUEENANGEL", "QUEENTRIGGER", "REDSNAPPER",
		"SEADRAGON", "SEAHORSE", "SEATURTLE", "STARKIIDAMSEL", "STRIPEDDRUM",
		"STRIPPEDBUTTERFLY", "TOADFISH", "UNICORNTANG", "WRASSE"
	};

	/** The fish: name, width, height, colour. One row of the fish sheet each, in this order. */
	static final Object[][] FISH = {
		{"ACHILLESTANG", 32, 18, 0x303060},
		{"BABYHAMMERHEAD", 40, 16, 0x8090a0},
		{"BLUEGOLDDAMSEL", 24, 14, 0x2050e0},
		{"CARDINALFISH", 26, 16, 0xe03030},
		{"CLOWNFISH", 26, 14, 0xff8000},
		{"DIADEMDOTTYBACK", 28, 12, 0x9040c0},
		{"EEL", 40, 12, 0x607030},
		{"FIREDARTGOBY", 28, 12, 0xff4060},
		{"HONEYCOMBEDTRUNKFISH", 30, 18, 0xc0a060},
		{"HUMPBACKWHALE", 40, 24, 0x405070},
		{"IMPERATORANGLE", 32, 24, 0x2030a0},
		{"LARVALSURGEONFISH", 24, 14, 0xe0e0f0},
		{"LONGSNOUTBUTTERFLY", 30, 20, 0xffe000},
		{"MANDARINFISH", 26, 16, 0x00a0a0},
		{"MOLAMOLA", 36, 24, 0xa0a0a0},
		{"PACIFICBLUETANG", 32, 18, 0x0080ff},
		{"PIKEBLENNY", 36, 12, 0x80c040},
		{"PSEUDOCHROMA", 26, 12, 0xe000e0},
		{"QUEENANGEL", 34, 24, 0x40c0e0},
		{"QUEENTRIGGER", 34, 20, 0x6080c0},
		{"REDSNAPPER", 36, 18, 0xc02020},
		{"SEADRAGON", 38, 20, 0xc08020},
		{"SEAHORSE", 24, 24, 0xffb060},
		{"SEATURTLE", 40, 22, 0x308030},
		{"STARKIIDAMSEL", 24, 14, 0x4040ff},
		{"STRIPEDDRUM", 34, 20, 0x404040},
		{"STRIPPEDBUTTERFLY", 30, 20, 0xf0f080},
		{"TOADFISH", 32, 16, 0x806040},
		{"UNICORNTANG", 34, 18, 0x7070a0},
		{"WRASSE", 30, 14, 0x00e080}
	};

	/** A cell of the fish sheet: the biggest fish. */
	static final int FISH_CELL_W = 40;
	static final int FISH_CELL_H = 24;

	/** A cell of the effects sheet. */
	static final int FX_CELL = 20;

	// cuts of the effects sheet, one cell each, in this order
	static final int CUT_BUBBLE = 0;
	static final int CUT_BUBBLE2 = 1;
	static final int CUT_EXPLODE = 2; // four frames: 2..5
	static final int CUT_CURSOR = 6; // two frames: 6, 7
	static final int BUBBLE_SIZE = 6;
	static final int BUBBLE2_SIZE = 10;
	static final int[] EXPLODE_SIZES = {8, 12, 16, 20};
	static final int CURSOR_SIZE = 20;

	public static void main(String[] args) throws IOException {
		OUT.mkdirs();
		fishSheet();
		fxSheet();
		index();
		for (int i = 0; i < FISH.length; i++) {
			fishSprite(i);
		}
		bubbleSprite("BUBBLE", CUT_BUBBLE, BUBBLE_SIZE);
		bubbleSprite("BUBBLE2", CUT_BUBBLE2, BUBBLE2_SIZE);
		yellowSprite();
		cursorSprite();
	}

	/** The index: image names, ResInfo names, SprInfo names (sprite id N = entry N). */
	static void index() throws IOException {
		DataOutputStream out = open("main.spk");
		out.writeShort(2);
		out.writeUTF("/spr_fish.png"); // IMAGE_FISH
		out.writeUTF("/spr_fx.png"); // IMAGE_FX
		out.writeShort(2);
		out.writeUTF("/spr_fish.res"); // RES_FISH
		out.writeUTF("/spr_fx.res"); // RES_FX
		out.writeShort(SPRITES.length);
		for (int i = 0; i < SPRITES.length; i++) {
			out.writeUTF("/" + sprFile(SPRITES[i]));
		}
		out.close();
	}

	static String sprFile(String name) {
		return "spr_" + name.toLowerCase() + ".spr";
	}

	/**
	 * The fish sheet: a row per fish, four cells: left frame 0, left frame 1,
	 * right frame 0, right frame 1. Its ResInfo cuts are in the same order
	 * (cut 4 * fish + cell), each the fish's own size.
	 */
	static void fishSheet() throws IOException {
		BufferedImage sheet = new BufferedImage(4 * FISH_CELL_W, FISH.length * FISH_CELL_H,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		DataOutputStream res = open("spr_fish.res");
		res.writeShort(IMAGE_FISH);
		res.writeShort(4 * FISH.length);
		for (int i = 0; i < FISH.length; i++) {
			int w = (Integer) FISH[i][1];
			int h = (Integer) FISH[i][2];
			g.setColor(new Color((Integer) FISH[i][3]));
			for (int cell = 0; cell < 4; cell++) {
				int x = cell * FISH_CELL_W;
				int y = i * FISH_CELL_H;
				boolean left = cell < 2;
				boolean flap = cell % 2 == 1;
				drawFish(g, x, y, w, h, left, flap);
				writeCut(res, x, y, w, h);
			}
		}
		g.dispose();
		res.close();
		ImageIO.write(sheet, "png", new File(OUT, "spr_fish.png"));
	}

	/**
	 * A fish silhouette in a w x h box: an ellipse body on the head's side and
	 * a triangle tail on the other; the flap frame has a shorter tail.
	 */
	static void drawFish(Graphics2D g, int x, int y, int w, int h, boolean left, boolean flap) {
		int tailW = w / 4;
		int bodyW = w - tailW + 2; // the body overlaps the tail's base
		int tailH = flap ? h / 2 : h;
		int ty = y + (h - tailH) / 2;
		Color body = g.getColor();
		if (left) {
			g.fillOval(x, y, bodyW, h);
			int bx = x + bodyW - 3;
			g.fillPolygon(new int[] {bx, x + w, x + w}, new int[] {y + h / 2, ty, ty + tailH}, 3);
			g.setColor(Color.BLACK);
			g.fillRect(x + bodyW / 5, y + h / 3, 2, 2);
		} else {
			int bx = x + tailW - 2;
			g.fillOval(bx, y, bodyW, h);
			g.fillPolygon(new int[] {bx + 3, x, x}, new int[] {y + h / 2, ty, ty + tailH}, 3);
			g.setColor(Color.BLACK);
			g.fillRect(x + w - bodyW / 5 - 2, y + h / 3, 2, 2);
		}
		g.setColor(body);
	}

	/**
	 * The effects sheet: a row of 20 x 20 cells (bubble, bubble 2, four
	 * explosion frames, two cursor frames), and its ResInfo, one cut per
	 * cell at the cell's top left, as big as the drawing.
	 */
	static void fxSheet() throws IOException {
		BufferedImage sheet = new BufferedImage(8 * FX_CELL, FX_CELL, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		DataOutputStream res = open("spr_fx.res");
		res.writeShort(IMAGE_FX);
		res.writeShort(8);

		Color bubble = new Color(0xa0e0ff);
		g.setColor(bubble);
		g.drawOval(CUT_BUBBLE * FX_CELL, 0, BUBBLE_SIZE - 1, BUBBLE_SIZE - 1);
		writeCut(res, CUT_BUBBLE * FX_CELL, 0, BUBBLE_SIZE, BUBBLE_SIZE);
		g.drawOval(CUT_BUBBLE2 * FX_CELL, 0, BUBBLE2_SIZE - 1, BUBBLE2_SIZE - 1);
		g.setColor(Color.WHITE); // a highlight
		g.fillRect(CUT_BUBBLE2 * FX_CELL + 3, 3, 2, 2);
		writeCut(res, CUT_BUBBLE2 * FX_CELL, 0, BUBBLE2_SIZE, BUBBLE2_SIZE);

		for (int i = 0; i < EXPLODE_SIZES.length; i++) {
			int x = (CUT_EXPLODE + i) * FX_CELL;
			int s = EXPLODE_SIZES[i];
			g.setColor(new Color(0xffff40));
			g.fillOval(x, 0, s, s);
			if (s > 8) { // an orange ring as it grows
				g.setColor(new Color(0xff9000));
				g.drawOval(x, 0, s - 1, s - 1);
				g.setColor(new Color(0, 0, 0, 0));
				g.setComposite(java.awt.AlphaComposite.Src);
				g.fillOval(x + s / 4, s / 4, s / 2, s / 2); // hollow middle
				g.setComposite(java.awt.AlphaComposite.SrcOver);
			}
			writeCut(res, x, 0, s, s);
		}

		int[] cursorColours = {0xffff00, 0x806000};
		for (int i = 0; i < 2; i++) {
			int x = (CUT_CURSOR + i) * FX_CELL;
			g.setColor(new Color(cursorColours[i]));
			g.drawRect(x, 0, CURSOR_SIZE - 1, CURSOR_SIZE - 1);
			g.drawRect(x + 1, 1, CURSOR_SIZE - 3, CURSOR_SIZE - 3);
			writeCut(res, x, 0, CURSOR_SIZE, CURSOR_SIZE);
		}

		g.dispose();
		res.close();
		ImageIO.write(sheet, "png", new File(OUT, "spr_fx.png"));
	}

	/**
	 * A fish: sequence 0 swims left, 1 swims right; two frames each, anchored
	 * at the fish's centre, looping every 200 ms.
	 */
	static void fishSprite(int i) throws IOException {
		int w = (Integer) FISH[i][1];
		int h = (Integer) FISH[i][2];
		short[] loop = {WAIT, 200, NEXT_FRAME, GOTO_CODE, 0};
		DataOutputStream out = open(sprFile((String) FISH[i][0]));
		out.writeShort(2);
		for (int seq = 0; seq < 2; seq++) {
			out.writeShort(2);
			for (int frame = 0; frame < 2; frame++) {
				writeFrame(out, w / 2, h / 2, RES_FISH, 4 * i + 2 * seq + frame);
			}
			writeProgram(out, loop);
		}
		out.close();
	}

	/** A bubble: one sequence of one frame anchored at its centre, no program. */
	static void bubbleSprite(String name, int cut, int size) throws IOException {
		DataOutputStream out = open(sprFile(name));
		out.writeShort(1);
		out.writeShort(1);
		writeFrame(out, size / 2, size / 2, RES_FX, cut);
		writeProgram(out, new short[0]);
		out.close();
	}

	/**
	 * The explosion: one sequence of four growing frames anchored at their
	 * centre, 100 ms each, then hidden; the program then ends (isProgramDone).
	 * It starts with SHOW because setSeq does not undo an earlier HIDE.
	 */
	static void yellowSprite() throws IOException {
		DataOutputStream out = open(sprFile("YELLOW"));
		out.writeShort(1);
		out.writeShort(EXPLODE_SIZES.length);
		for (int i = 0; i < EXPLODE_SIZES.length; i++) {
			int s = EXPLODE_SIZES[i];
			writeFrame(out, s / 2, s / 2, RES_FX, CUT_EXPLODE + i);
		}
		writeProgram(out, new short[] {
			SHOW,
			WAIT, 100, NEXT_FRAME,
			WAIT, 100, NEXT_FRAME,
			WAIT, 100, NEXT_FRAME,
			WAIT, 100, HIDE
		});
		out.close();
	}

	/**
	 * The board cursor: one sequence of two frames (bright, dim) anchored at
	 * the top left, as the board draws it at a tile's corner; 300 ms each, looping.
	 */
	static void cursorSprite() throws IOException {
		DataOutputStream out = open(sprFile("CURSOR"));
		out.writeShort(1);
		out.writeShort(2);
		writeFrame(out, 0, 0, RES_FX, CUT_CURSOR);
		writeFrame(out, 0, 0, RES_FX, CUT_CURSOR + 1);
		writeProgram(out, new short[] {WAIT, 300, NEXT_FRAME, GOTO_CODE, 0});
		out.close();
	}

	static void writeCut(DataOutputStream out, int x, int y, int w, int h) throws IOException {
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(w);
		out.writeShort(h);
	}

	static void writeFrame(DataOutputStream out, int offX, int offY, int resID, int cutID) throws IOException {
		out.writeShort(offX);
		out.writeShort(offY);
		out.writeShort(resID);
		out.writeShort(cutID);
	}

	static void writeProgram(DataOutputStream out, short[] program) throws IOException {
		out.writeShort(program.length);
		for (int i = 0; i < program.length; i++) {
			out.writeShort(program[i]);
		}
	}

	static DataOutputStream open(String name) throws IOException {
		return new DataOutputStream(new FileOutputStream(new File(OUT, name)));
	}
}
