package com.ralvidor.slic;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.RalvidorImage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Slic library is a sprite engine for Ralvidor games. Sprites can issue
 * callbacks through their programs.
 * 
 * The Slic library uses an index file that will be specifed by the game
 * maintainer to access the rest of the resources required by the game. This
 * Slic object keeps track of the loaded images, reference counts, resource
 * resource contexts, reference counts, sprite contexts, and reference counts.
 * 
 */
public class Slic {

	/**
	 * ID 0 means "none" in every table. Tables are allocated one entry larger than the count in
	 * the index file, and slot 0 is never filled.
	 */
	public static final int SLIC_NULL_RES_INFO_ID = 0;

	public static final int SLIC_NULL_SPR_INFO_ID = SLIC_NULL_RES_INFO_ID;

	public static final int SLIC_NULL_IMAGE_ID = SLIC_NULL_SPR_INFO_ID;

	/**
	 * When enabled, images and infos are destroyed as soon as their reference count reaches zero.
	 * Otherwise they stay until cleanup() is called.
	 */
	public static final int SLIC_OPTION_AUTO_CLEANUP_INFOS = 0;

	private boolean option_auto_cleanup_infos = false;

	private ProgramCallback prgCallback;

	RalvidorImage[] images;

	private int[] imageRef;

	private String[] imageFiles;

	ResInfo[] resInfo;

	private int[] resInfoRefCount;

	private SprInfo[] sprInfo;

	private int[] sprInfoRefCount;

	/**
	 * Running total of width*height of loaded images. For example, a 64x32 image adds 2048.
	 */
	private int loadedPixels = 0;

	/**
	 * Constructs a SLIC object.
	 * 
	 * @param indexFileName
	 *            Index file that references all the other needed slic files.
	 * @throws IOException
	 *             if Slic object creation failed for some reason
	 */
	public Slic(String indexFileName) throws IOException {

		readIndexFile(indexFileName);
	}

	public Slic(InputStream indexStream) throws IOException {

		readIndexFile(indexStream);
	}

	/**
	 * Destroys every info and image whose count is zero. This is mainly needed when auto cleanup
	 * is off.
	 */
	public void cleanup() {

		if (sprInfo != null) {
			for (int i = 0; i < sprInfo.length; i++) {

				if (i == SLIC_NULL_SPR_INFO_ID) {
					continue;
				}

				if (sprInfoRefCount[i] == 0) {
					destroySprInfo(i);
				}
			}
		}

		if (resInfo != null) {
			for (int i = 0; i < resInfo.length; i++) {

				if (i == SLIC_NULL_RES_INFO_ID) {
					continue;
				}

				if (resInfoRefCount[i] == 0) {
					destroyResInfo(i);
				}
			}
		}

		if (images != null) {
			for (int i = 0; i < images.length; i++) {

				if (i == SLIC_NULL_IMAGE_ID) {
					continue;
				}

				if (images[i] != null) {
					if (imageRef[i] == 0) {
						destroyImage(i);
					}
				}
			}
		}

	}

	/**
	 * The index file holds three sections in order (images, resources, sprites). Each is a
	 * big-endian short count followed by that many UTF strings. For example, 3 images give arrays
	 * of 4 with entries 1..3. Infos are only constructed here and are created on the first get.
	 */
	private void readIndexFile(InputStream indexStream) throws IOException {

		DataInputStream indexIn = new DataInputStream(indexStream);
		short numImages = indexIn.readShort();

		images = new RalvidorImage[numImages + 1];
		imageRef = new int[numImages + 1];
		imageFiles = new String[numImages + 1];

		for (int i = 1; i < numImages + 1; i++) {

			imageFiles[i] = indexIn.readUTF();

		}

		short numResources = indexIn.readShort();

		resInfo = new ResInfo[numResources + 1];
		resInfoRefCount = new int[numResources + 1];

		for (int i = 1; i < numResources + 1; i++) {

			String resFileName = indexIn.readUTF();
			resInfo[i] = new ResInfo(resFileName);
		}

		short numSprites = indexIn.readShort();

		sprInfo = new SprInfo[numSprites + 1];
		sprInfoRefCount = new int[numSprites + 1];

		for (int i = 1; i < numSprites + 1; i++) {

			String sprFileName = indexIn.readUTF();
			sprInfo[i] = new SprInfo(sprFileName);
		}

	}

	public int getNumImages() {
		// The minus one leaves out the reserved slot 0.
		return images == null ? 0 : images.length - 1;
	}

	public int getNumSprites() {
		return sprInfo == null ? 0 : sprInfo.length - 1;
	}

	public int getNumRes() {
		return resInfo == null ? 0 : resInfo.length - 1;
	}

	public int getNumImageRef(int imageID) {
		return imageRef == null || imageID == SLIC_NULL_IMAGE_ID ? 0
				: imageRef[imageID];
	}

	public int getNumResRef(int resID) {
		return resInfo == null || resID == SLIC_NULL_RES_INFO_ID ? 0
				: resInfoRefCount[resID];
	}

	public int getNumSprRef(int sprID) {
		return sprInfo == null || sprID == SLIC_NULL_SPR_INFO_ID ? 0
				: sprInfoRefCount[sprID];
	}

	private void readIndexFile(String indexFileName) throws IOException {

		InputStream indexFileIn = Maglet.getInstance().getResourceInputStream(
				indexFileName);

		if (indexFileIn == null) {
			throw new IOException("File not found: " + indexFileName);
		}

		// The finally block closes the stream even when parsing throws.
		try {
			readIndexFile(indexFileIn);
		} finally {
			indexFileIn.close();
		}

	}

	/**
	 * Destroys the SLIC data structures associated with this object.
	 * 
	 */
	public void destroy() {
		images = null;
		imageRef = null;
		imageFiles = null;

		resInfo = null;

		sprInfo = null;

		prgCallback = null;
	}

	/**
	 * Intermediate program callback guard
	 * 
	 * @param sprite
	 *            the sprite issuing the callback
	 * @param progID
	 *            the program that caused the callback
	 * @param cmdOfs
	 *            the command offset within the program
	 * @param data
	 *            the data passed to the callback
	 */
	void prgCb(Spr sprite, int progID, int cmdOfs, short[] data) {
		if (prgCallback != null) {
			prgCallback.slicProgramCallback(sprite, progID, cmdOfs, data);
		}
	}

	/**
	 * This method tweaks Slic options
	 * 
	 * @param option
	 *            Option type to set. Valid constants can be
	 *            SLIC_OPTION_AUTO_CLEANUP_INFOS
	 * @param value
	 *            Option value to set. Certain option types support ranged
	 *            values, see option types for information.
	 * 
	 */
	public void setOption(int option, int value) {
		switch (option) {

		case SLIC_OPTION_AUTO_CLEANUP_INFOS:
			option_auto_cleanup_infos = (value != 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the program callback routine. The program callback will get notified
	 * when a sprite program issues a callback. See ProgramCallback interface
	 * documentation for more info.
	 * 
	 * By default the program callback is set to NULL, so any sprite that issues
	 * these commands will still continue on and no callback to the programmer
	 * will be made.
	 * 
	 * @param prgCallback
	 *            The callback handler for program callbacks.
	 * @param aUserContext
	 *            User context data; currently not used.
	 */
	public void setProgramCallback(ProgramCallback prgCallback,
			Object aUserContext) {

		this.prgCallback = prgCallback;
	}

	/**
	 * The image is loaded on first request, and every call adds a reference, which must be matched
	 * by a releaseImage.
	 */
	RalvidorImage getImage(int imageID) {

		if (imageID == SLIC_NULL_IMAGE_ID) {
			return null;
		}

		if (images[imageID] == null) {
			images[imageID] = RalvidorImage.loadRalvidorImage(imageFiles[imageID]);
			int numPixels = images[imageID].getWidth()
					* images[imageID].getHeight();
			loadedPixels += numPixels;
		}

		imageRef[imageID]++;
		return images[imageID];
	}

	void releaseImage(int imageID) {

		// The count is clamped at zero. At zero the image is destroyed only when auto cleanup is
		// on.
		if (images[imageID] != null) {
			if (--imageRef[imageID] <= 0) {
				imageRef[imageID] = 0; /* safeguard for mistakes */
				if (option_auto_cleanup_infos) {
					/* Destroy image */
					destroyImage(imageID);
				}
			}
		}
	}

	void destroyImage(int imageID) {

		int numPixels = images[imageID].getWidth()
				* images[imageID].getHeight();
		loadedPixels -= numPixels;

		images[imageID] = null;
		return;
	}

	/**
	 * Takes no reference and does not load the image. It returns null if the image is not loaded.
	 */
	RalvidorImage getImageFromResInfo(int resID) {
		return images[resInfo[resID].imageID];
	}

	/**
	 * Returns a resource info. The reference counts are checked, in case the
	 * resource info was already created. The reference is increased by on and
	 * the resource info object is returned. If the resource info is not yet
	 * loaded, an attempt is made, in case of failure NULL is returned.
	 * 
	 * @param resID
	 *            The resource info ID. This is used to access the resource info
	 *            from the index file.
	 */
	ResInfo getResInfo(int resID) {

		// Every successful call adds a reference, even when the info already exists. On
		// IOException no reference is taken and null is returned.
		if (resID == SLIC_NULL_RES_INFO_ID) {
			return null;
		}

		try {
			if (!resInfo[resID].initialized) {
				resInfo[resID].create(this);
			}
		} catch (IOException e) {
			return null;
		}

		resInfoRefCount[resID]++;
		return resInfo[resID];
	}

	void releaseResInfo(int resID) {

		if (resID == SLIC_NULL_RES_INFO_ID) {
			return;
		}

		// Releasing an info that was never created is ignored.
		if (resInfo[resID].initialized) {
			resInfoRefCount[resID]--;
			if (resInfoRefCount[resID] == 0 && option_auto_cleanup_infos) {
				/* Destroy resource info */
				destroyResInfo(resID);
			}
		}
	}

	/**
	 * Drops the image reference held by this resource info, whatever its own count is. cleanup
	 * calls this only at zero.
	 */
	void destroyResInfo(int resID) {

		if (resID == SLIC_NULL_RES_INFO_ID || !resInfo[resID].initialized) {
			return;
		}

		releaseImage(resInfo[resID].imageID);
		resInfo[resID].destroy();

		return;
	}

	/**
	 * Returns a sprite info that is needed to create a Sprite object from. The
	 * reference counts are checked, in case the sprite info was already
	 * created. The reference is increased by on and the sprite info object is
	 * returned. If the sprite info is not yet loaded, an attempt is made, in
	 * case of failure NULL is returned.
	 * 
	 * @param sprID
	 *            The sprite info ID. This is used to access the sprite info
	 *            from the index file.
	 */
	SprInfo getSprInfo(int sprID) {

		if (sprID == SLIC_NULL_SPR_INFO_ID) {
			return null;
		}

		try {
			if (!sprInfo[sprID].initialized) {
				sprInfo[sprID].create(this);
			}
		} catch (IOException e) {
			return null;
		}

		sprInfoRefCount[sprID]++;
		return sprInfo[sprID];
	}

	void releaseSprInfo(int sprID) {

		if (sprID == SLIC_NULL_SPR_INFO_ID) {
			return;
		}

		if (sprInfo[sprID].initialized) {
			sprInfoRefCount[sprID]--;
			if (sprInfoRefCount[sprID] == 0 && option_auto_cleanup_infos) {
				/* Destroy sprite info */
				destroySprInfo(sprID);
			}
		}
	}

	/**
	 * Releases one resource reference for every frame of every sequence before destroying the
	 * info.
	 */
	void destroySprInfo(int sprID) {

		int a, b;
		if (sprID == SLIC_NULL_SPR_INFO_ID) {
			return;
		}

		SprInfo info = sprInfo[sprID];
		if (info.initialized) {

			// Release every resource referenced by the sprite's frames
			for (a = 0; a < info.progs.length; a++) {
				int n = info.frameCutID[a].length;
				for (b = 0; b < n; b++) {
					releaseResInfo(info.frameResID[a][b]);
				}
			}

			info.destroy();
		}
	}
}
