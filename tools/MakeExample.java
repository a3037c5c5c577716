import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Makes in src/main/resources the placeholder files of the parts the example
 * (com.ralvidor.example.PartsExample) shows: the online menu's buttons
 * login.png and create.png, the tile sheet tiles.png of the tile map, and the
 * meta sprite 1.meta.spr, in the format MetaSprite reads (little-endian s32).
 * Run from the project's root: java tools/MakeExample.java
 */
public class MakeExample {

	static final File OUT = new File("src/main/resources");

	/** Sprite ids and sequences of com.ralvidor.slic.data.main. */
	static final int SPR_BUBBLE = 1, SPR_BUBBLE2 = 6, SPR_CLOWNFISH = 8, SEQ_RIGHT = 1;

	public static void main(String[] args) throws IOException {
		button("Login", new Color(0x2060c0), "login.png");
		button("Create", new Color(0x20a040), "create.png");
		tiles();
		metaSprite();
	}

	/** A button: the word in white on a rounded plate of the colour. */
	static void button(String text, Color color, String name) throws IOException {
		BufferedImage image = new BufferedImage(64, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(color);
		g.fillRoundRect(0, 0, 64, 20, 8, 8);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		g.setColor(Color.WHITE);
		g.drawString(text, (64 - g.getFontMetrics().stringWidth(text)) / 2, 15);
		ImageIO.write(image, "png", new File(OUT, name));
	}

	/** Four 16x16 tiles side by side: water, deep water, sand, rock. */
	static void tiles() throws IOException {
		int[] colors = {0x2070c0, 0x104f90, 0xd8c070, 0x807060};
		BufferedImage image = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < colors.length; i++) {
			g.setColor(new Color(colors[i]));
			g.fillRect(i * 16, 0, 16, 16);
			g.setColor(new Color(colors[i]).brighter());
			g.drawLine(i * 16 + 3, 5, i * 16 + 7, 5); // a mark to see each tile by
		}
		ImageIO.write(image, "png", new File(OUT, "tiles.png"));
	}

	/**
	 * Meta sprite 1: version 1, one meta sequence of three layers, a clownfish
	 * swimming right with two bubbles rising in front of it. Each layer:
	 * sprite id, sequence, x anchor, y anchor.
	 */
	static void metaSprite() throws IOException {
		int[][] layers = {
			{SPR_CLOWNFISH, SEQ_RIGHT, 0, 0},
			{SPR_BUBBLE, 0, 30, -2},
			{SPR_BUBBLE2, 0, 34, -16},
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s32(out, 1); // version
		s32(out, 1); // meta sequences
		s32(out, layers.length); // layers in all
		s32(out, 0); // meta sequence 0
		s32(out, layers.length);
		for (int[] layer : layers) {
			for (int value : layer) {
				s32(out, value);
			}
		}
		try (FileOutputStream file = new FileOutputStream(new File(OUT, "1.meta.spr"))) {
			out.writeTo(file);
		}
	}

	static void s32(ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 4; i++) {
			out.write(value >> (8 * i));
		}
	}
}
