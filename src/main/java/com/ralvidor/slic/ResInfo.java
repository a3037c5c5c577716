package com.ralvidor.slic;

import com.ralvidor.maglet.Maglet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resources are required for sprite rendering. Internally frames reference Res
 * objects, and Res objects contain one or several cut commands, that determine
 * which part of an image to draw.
 * 
 * With resource sharing across sprite frames becomes possible, for example to
 * animate a running character a sprite with multiple frames might be used. Each
 * frame has an associated resource ID into which only the cut parameters into
 * the image are stored.
 * 
 * Resource contexts know which image atlas to draw from as a result of the
 * image ID.
 * 
 */
public class ResInfo {

	public boolean initialized = false;

	public int imageID;

	/**
	 * Source cutting rectangles.
	 */
	public short[] cuts;

	private String filename;

	ResInfo(String filePath) {
		filename = filePath;
	}

	/**
	 * Reads a big-endian short imageID, a short count, then count groups of four shorts into cuts.
	 * A negative count throws when the array is allocated.
	 */
	void create(Slic parent) throws IOException {
		InputStream in = Maglet.getInstance()
				.getResourceInputStream(filename);
		DataInputStream input = new DataInputStream(in);
		imageID = input.readShort();

		parent.getImage(imageID);

		short count = input.readShort();

		cuts = new short[count * 4];

		for (int i = 0; i < count; i++) {
			cuts[i * 4 + 0] = input.readShort();
			cuts[i * 4 + 1] = input.readShort();
			cuts[i * 4 + 2] = input.readShort();
			cuts[i * 4 + 3] = input.readShort();
		}

		in.close();

		// Set only after every cut is read, so a failed read leaves it false.
		initialized = true;
	}

	/**
	 * imageID is kept, but cuts is null until create runs again.
	 */
	void destroy() {
		cuts = null;
		initialized = false;
	}

}
