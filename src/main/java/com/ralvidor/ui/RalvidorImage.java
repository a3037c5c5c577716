package com.ralvidor.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image of the Ralvidor games, drawn whole or by region.
 */
public class RalvidorImage {

	private final Image image;

	private RalvidorImage(Image image) {
		this.image = image;
	}

	/**
	 * Creates a blank image to draw on.
	 */
	public RalvidorImage(int width, int height) {
		this(Image.createImage(width, height));
	}

	/**
	 * @return a graphics context that draws on this image
	 */
	public RalvidorGraphics getGraphics() {
		return new RalvidorGraphics(image.getGraphics());
	}

	/**
	 * Loads an image resource.
	 *
	 * @param name the resource name
	 * @return the image, or null if it could not be loaded
	 */
	public static RalvidorImage loadRalvidorImage(String name) {
		try {
			return new RalvidorImage(Image.createImage(name));
		} catch (java.io.IOException e) {
			return null;
		}
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/**
	 * Draws the whole image with its top left corner at (x, y).
	 */
	public void draw(RalvidorGraphics g, int x, int y) {
		g.getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the w x h region of the image at (srcX, srcY) with its top left
	 * corner at (x, y).
	 */
	public void drawRegion(RalvidorGraphics g, int x, int y, int w, int h,
			int srcX, int srcY) {
		g.getGraphics().drawRegion(image, srcX, srcY, w, h, 0, x, y,
				Graphics.TOP | Graphics.LEFT);
	}
}
