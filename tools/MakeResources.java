import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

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
