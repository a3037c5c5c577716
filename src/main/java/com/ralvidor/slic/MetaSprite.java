package com.ralvidor.slic;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.RalvidorGraphics;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Meta sprites are composed of other normal SLIC sprites.<br>
 * 
 * When paining meta sprites, the use can specify an (x, y) offset. This offset
 * will be added to each sprite in the meta sprite. The x and y anchor is read
 * from the meta sprite file.
 * 
 */
public class MetaSprite {
	
	/**
	 * Selectors for getDimension. WIDTH and MINX read the x axis, and HEIGHT and MINY read the y
	 * axis.
	 */
	private static final int MODE_WIDTH = 0;

	private static final int MODE_HEIGHT = 1;

	private static final int MODE_MINX = 2;

	private static final int MODE_MINY = 3;

	private static final String EXTENSION = ".meta.spr";

	/**
	 * Meta sprite file version
	 */
	public int version;

	/**
	 * Array of indexes into the various tables used by a metasprite.
	 */
	public int[] metaSeqOffsets;

	/**
	 * Number of layers in each meta sequence
	 */
	public int[] layerCount;

	/**
	 * Normal sprite number array
	 */
	public int[] sprites;

	/**
	 * Sequence number array
	 */
	public int[] spriteSeqs;

	/**
	 * X-axis anchor array
	 */
	public int[] xAnchors;

	/**
	 * Y-axis anchor array
	 */
	public int[] yAnchors;

	/**
	 * Normal sprite array
	 */
	public Spr[] slicSprites;

	/**
	 * Number of metaSeqs represented in the tables.
	 */
	public int numMetaSeqs;

	/**
	 * Total number of layers, useful for allocating arrays.
	 */
	public int totalNumLayers;

	/**
	 * Sequence currently playing
	 */
	public int currentSeq;

	/**
	 * The slic file that was loaded
	 */
	private Slic slic;

	/**
	 * Whether or not all sprites that we require have been loaded
	 */
	public boolean loaded;

	/**
	 * Sequence of the meta sequence currently being loaded
	 */
	private int loadSeq;

	/**
	 * Whether not the meta sprites are using timers per layer
	 */
	public boolean useTimers;

	/**
	 * Timer countdown for each layer in each meta frame
	 */
	public int[] timerDelays;

	/**
	 * Remaining timer countdown for each layer of the current meta sequence
	 */
	public int[] remainingTimers;

	/**
	 * Creates a Meta Sprite object to paint sprites.
	 * 
	 * Uses information loaded from the meta.spr file to know the location of
	 * the spr, sequence, x, y, offset.
	 * 
	 * @param resourceID
	 *            ID of the .meta.spr file
	 */
	public MetaSprite(Slic slic, int resourceID) {

		// The file holds little-endian 32-bit values: version, meta sequence count, total layer
		// count, then per meta sequence its index, its layer count and each layer's sprite,
		// sequence, x anchor, y anchor and, in version 2 only, timer delay. No Spr is created
		// here; loadSprites must run until it returns true before paint, calc or setSeq do
		// anything.
		this.slic = slic;

		loaded = false;

		loadSeq = 0;

		// For example, resource ID 12 opens "/12.meta.spr".
		String filename = "/" + Integer.toString(resourceID) + EXTENSION;
		InputStream in = Maglet.getInstance().getResourceInputStream(filename);

		try {
			version = readS32(in);

			numMetaSeqs = readS32(in);

			metaSeqOffsets = new int[numMetaSeqs];

			layerCount = new int[numMetaSeqs];

			totalNumLayers = readS32(in);

			sprites = new int[totalNumLayers];

			spriteSeqs = new int[totalNumLayers];

			xAnchors = new int[totalNumLayers];

			yAnchors = new int[totalNumLayers];

			// Only version 2 files carry a timer delay per layer.
			if (version == 2) {
				useTimers = true;
				timerDelays = new int[totalNumLayers];
			} else {
				useTimers = false;
			}

			slicSprites = new Spr[totalNumLayers];

			// Used to keep track of the index
			int framesSeen = 0;

			int layCount;
			int metaSeqIndex;

			// Parse out the array bytes into arrays
			for (int i = 0; i < numMetaSeqs; i++) {

				// Get the meta sequence number
				metaSeqIndex = readS32(in);

				// Get the layer count
				layCount = readS32(in);

				// Add this data to the relevant table
				layerCount[metaSeqIndex] = layCount;

				// Record the total layers seen
				metaSeqOffsets[metaSeqIndex] = framesSeen;

				// Add each frame of this meta sequence to the tables
				for (int j = 0; j < layCount; j++) {
					sprites[framesSeen + j] = readS32(in);
					spriteSeqs[framesSeen + j] = readS32(in);
					xAnchors[framesSeen + j] = readS32(in);
					yAnchors[framesSeen + j] = readS32(in);
					if (useTimers) {
						timerDelays[framesSeen + j] = readS32(in);
					}
				}

				// Layer rows are packed in file order across all sequences. For example, sequence
				// 0 with 3 layers followed by sequence 1 with 2 gives offsets 0 and 3, and
				// sequence 1 uses rows 3 and 4.
				framesSeen += layCount;
			}

		} catch (IOException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e1) {
			}
		}

		currentSeq = 0;
	}

	/**
	 * Each layer is drawn at the given point plus its anchor. Empty layer slots are skipped, and
	 * nothing is drawn before loading finishes.
	 */
	public void paint(RalvidorGraphics g, int x, int y) {
		if (!loaded) {
			return;
		}

		int layerCount = this.layerCount[currentSeq];
		int metaSeqOffset = metaSeqOffsets[currentSeq];

		// Paint every single layer to the current graphics, according to the
		// layer count, the meta sequence offest, and the x and y anchors.
		// This is the place to check for layers out of range.
		for (int i = 0; i < layerCount; i++) {
			if (slicSprites[metaSeqOffset + i] != null) {
				slicSprites[metaSeqOffset + i].paint(g, x
						+ xAnchors[metaSeqOffset + i], y
						+ yAnchors[metaSeqOffset + i]);
			}
		}
	}

	/**
	 * currentSeq is stored even before loading, so loadSprites can apply it once the last sequence
	 * is loaded.
	 */
	public void setSeq(int seq) {
		this.currentSeq = seq;

		if (!loaded) {
			return;
		}

		// Set all the layers to their corrent seqs - to be used internally with
		// the meta sequence offset table.
		// This is the place to check for layers out of range.
		int layCnt = layerCount[currentSeq];
		int offset = metaSeqOffsets[currentSeq];

		if (useTimers) {
			remainingTimers = null;
			// The timers are sized to this sequence's layer count and indexed by layer position,
			// not by table row.
			remainingTimers = new int[layCnt];
		}

		for (int i = 0; i < layCnt; i++) {

			if (useTimers) {
				remainingTimers[i] = timerDelays[offset + i];
			}

			slicSprites[offset + i].setSeq(spriteSeqs[offset + i]);
		}
	}

	public int getSeq() {
		return currentSeq;
	}

	public int getSeqCount() {
		return numMetaSeqs;
	}

	/**
	 * In version 2, a layer stays frozen until its delay counts down. The call that takes it to
	 * zero or below is used up, and the sprite advances from the next call. With delay 100 and dts
	 * 40: 100, 60, 20, -20, then the fourth call runs the sprite.
	 */
	public void calc(int slicDts) {

		if (!loaded) {
			return;
		}

		// Calculate all the layers of the meta sequence using the layer count
		// and the meta sequence offset. This is the place to check for layers
		// out of range.
		int layerCount = this.layerCount[currentSeq];
		int metaSeqOffest = metaSeqOffsets[currentSeq];

		for (int i = 0; i < layerCount; i++) {
			if (slicSprites[metaSeqOffest + i] != null) {

				if (useTimers && remainingTimers[i] > 0) {

					remainingTimers[i] -= slicDts;

				} else {

					slicSprites[metaSeqOffest + i].calc(slicDts);

				}
			}
		}
	}

	/**
	 * Get the width, x, y, height etc .... of the entire game object, not
	 * individual sprites! Dimension mode dictates which field of the meta
	 * sprite to look at and return.
	 * 
	 * @param mode
	 *            one of the MODE_ constants
	 * @return the requested value, or 0 if no layer sprite is present
	 */
	private final int getDimension(int mode) {
		// The result is the bounding box across layers, where each layer spans from its anchor
		// minus its frame origin to that plus its size. Layer A (anchor 0, origin 5, width 10)
		// spans -5..5 and layer B (anchor 8, origin 0, width 6) spans 8..14, giving width 19 and
		// minimum x -5. Zero-size frames do not widen the box.
		int minVal = Integer.MAX_VALUE;
		int maxVal = Integer.MIN_VALUE;
		short size = 0;
		int pos = 0;
		int layerCount = this.layerCount[currentSeq];
		int metaSeqOffest = this.metaSeqOffsets[currentSeq];
		Spr sprite;

		boolean isEmpty = true;

		for (int i = 0; i < layerCount; i++) {
			sprite = slicSprites[metaSeqOffest + i];

			if (sprite != null) {
				isEmpty = false;

				if (mode == MODE_WIDTH || mode == MODE_MINX) {
					size = sprite.get_curr_frame_w();
					pos = xAnchors[metaSeqOffest + i]
							- sprite.get_curr_frame_x();
				} else if (mode == MODE_HEIGHT || mode == MODE_MINY) {
					size = sprite.get_curr_frame_h();
					pos = yAnchors[metaSeqOffest + i]
							- sprite.get_curr_frame_y();
				}

				if (size > 0) {
					if (pos < minVal) {
						minVal = pos;
					}

					if (pos + size > maxVal) {
						maxVal = pos + size;
					}
				}
			}
		}

		if (isEmpty) {
			return 0;
		}

		if (mode == MODE_WIDTH || mode == MODE_HEIGHT) {
			return maxVal - minVal;
		} else if (mode == MODE_MINX || mode == MODE_MINY) {
			return minVal;
		}

		return 0;

	}

	public int get_curr_frame_w() {
		if (!loaded) {
			return 0;
		}

		return getDimension(MODE_WIDTH);
	}

	public int get_curr_frame_h() {
		if (!loaded) {
			return 0;
		}

		return getDimension(MODE_HEIGHT);
	}

	/**
	 * Returns true only when every layer's program has finished. A sequence with no layers reports
	 * true.
	 */
	public boolean isProgramDone() {

		int layerCount = this.layerCount[currentSeq];
		int metaSeqOffset = metaSeqOffsets[currentSeq];

		// Check to see if the program is done for each of the arrays
		// components using the layer count and meta sequence offset. This is
		// the place to check for layers out of range.
		for (int i = 0; i < layerCount; i++) {
			if (!slicSprites[metaSeqOffset + i].isProgramDone()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Loading one meta sequence per call lets the work be spread over several frames.
	 */
	public boolean loadSprites() {

		// This function creates normal SLIC sprites for the sprites referenced
		// in this meta sprite, one meta sequence per call. Call it repeatedly
		// until it returns true.

		// just return true if we already did this at some point.
		if (loaded) {
			return true;
		}

		loadMetaSeq(loadSeq);

		loadSeq++;

		if (loadSeq == numMetaSeqs) {
			loaded = true;
			// This applies any sequence chosen while loading was still in progress.
			setSeq(currentSeq); // starts the layer timers of version 2
			return true;
		}

		return false;
	}

	private void loadMetaSeq(int seq) {
		// Load in the SLIC sprites for the meta sequence position. This
		// creates a new Spr for each layer and sets its sequence.

		int metaSeqOffset = metaSeqOffsets[seq];

		int layCount = layerCount[seq];

		for (int i = 0; i < layCount; i++) {
			slicSprites[metaSeqOffset + i] = new Spr(slic,
					sprites[metaSeqOffset + i]);
			slicSprites[metaSeqOffset + i].setSeq(spriteSeqs[metaSeqOffset + i]);
		}
	}

	/**
	 * Destroying each layer sprite releases its sprite info reference in Slic, which keeps the
	 * reference counts there balanced.
	 */
	public void destroy() {
		metaSeqOffsets = null;
		layerCount = null;
		sprites = null;
		spriteSeqs = null;
		xAnchors = null;
		yAnchors = null;
		timerDelays = null;

		remainingTimers = null;

		if (slicSprites != null) {
			for (int i = 0; i < totalNumLayers; i++) {
				if (slicSprites[i] != null) {
					slicSprites[i].destroy();
					slicSprites[i] = null;
				}
			}
			slicSprites = null;
		}
	}

	/**
	 * Assembled little-endian, so bytes 01 00 00 00 give 1.
	 */
	private static int readS32(InputStream in) throws IOException {
		return (in.read() & 0xFF) + ((in.read() & 0xFF) << 8)
				+ ((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 24);
	}
}
