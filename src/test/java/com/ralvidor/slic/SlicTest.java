/*
 * Loads the sprite index /main.spk and checks sprite counts and frame sizes, shared reference
 * counts for sprite, resource and image data, and what cleanup releases. It also checks a meta
 * sprite written by the test itself and how sequence frames advance with elapsed time. The device
 * and the Maglet are set up once for the class, while each test gets a fresh Slic so that every
 * reference count starts from nothing. Spr objects take their data from the Slic they are given
 * and give it back through destroy. Cleanup then frees whatever no sprite or resource still holds.
 */
package com.ralvidor.slic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.slic.data.main;

/**
 * The Slic engine over the game's own /main.spk (made by tools/MakeSlic.java).
 * Slic reads its files through Maglet.getInstance() and its images through
 * MicroEmulator's lcdui Image, so the test sets up MicroEmulator's default
 * device (as org.microemu.app.Headless does, without an input method, whose
 * timer thread would keep the JVM alive) and constructs a Maglet.
 */
public class SlicTest {

	/**
	 * Indexes into slic.images and slic.resInfo, following the layout of main.spk. The tests only
	 * read these entries.
	 */
	static final int IMAGE_FISH = 1;
	static final int IMAGE_FX = 2;
	static final int RES_FISH = 1;

	Slic slic;

	@BeforeClass
	public static void startDeviceAndMaglet() throws Exception {
		// Resources resolve through SlicTest's class, so names starting with / are looked up from
		// the test classpath root.
		EmulatorContext context = new EmulatorContext() {
			DisplayComponent displayComponent = new NoUiDisplayComponent();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return null;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return SlicTest.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		// The device must be set before Maglet is constructed and before Slic loads any image.
		DeviceFactory.setDevice(DeviceImpl.create(context, SlicTest.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		// The instance is not stored anywhere: the class relies on constructing it alone so that
		// Slic can read through Maglet.getInstance(). Its processEvent ignores every event.
		new Maglet() {
			public boolean processEvent(int type, int paramInt1, int paramInt2, Object paramObj) {
				return false;
			}
		};
	}

	@Before
	public void openIndex() throws Exception {
		// A new Slic for each test keeps the reference counts from one test out of the next.
		slic = new Slic("/main.spk");
	}

	@Test
	public void indexHoldsEverySpriteOfMainWithItsSequences() throws Exception {
		assertEquals(2, slic.getNumImages());
		assertEquals(2, slic.getNumRes());
		assertEquals(34, slic.getNumSprites());
		int checked = 0;
		// Each constant of main without _SEQ_ is taken as a sprite id. Its sequences are counted
		// as the constants that start with its name plus _SEQ_, so SPR_BUBBLE does not count the
		// sequences of SPR_BUBBLE2.
		Field[] fields = main.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName();
			if (name.indexOf("_SEQ_") >= 0) {
				continue;
			}
			int id = fields[i].getInt(null);
			int sequences = 0;
			for (int j = 0; j < fields.length; j++) {
				if (fields[j].getName().startsWith(name + "_SEQ_")) {
					sequences++;
				}
			}
			Spr spr = new Spr(slic, id);
			assertEquals(name, sequences, spr.getSeqCount());
			for (int seq = 0; seq < sequences; seq++) {
				spr.setSeq(seq);
				int w = spr.get_max_curr_seq_frame_w();
				int h = spr.get_max_curr_seq_frame_h();
				// Sprites with two sequences are treated as fish. Each sequence must fit within
				// 24–40 by 12–24 and match the size of sequence 0.
				if (sequences == 2) { // a fish: left and right the same size
					assertTrue(name, w >= 24 && w <= 40 && h >= 12 && h <= 24);
					spr.setSeq(0);
					assertEquals(name, w, spr.get_max_curr_seq_frame_w());
					assertEquals(name, h, spr.get_max_curr_seq_frame_h());
				}
			}
			spr.destroy();
			checked++;
		}
		// 34 sprites checked, equal to getNumSprites, means main has no other constant outside the
		// sequence names.
		assertEquals(34, checked);
		assertEquals(6, sizeOf(main.SPR_BUBBLE));
		assertEquals(10, sizeOf(main.SPR_BUBBLE2));
		assertEquals(20, sizeOf(main.SPR_YELLOW));
		assertEquals(20, sizeOf(main.SPR_CURSOR));
		// With every sprite destroyed, one cleanup must drop both images.
		slic.cleanup();
		assertNull(slic.images[IMAGE_FISH]);
		assertNull(slic.images[IMAGE_FX]);
	}

	/**
	 * Measures the default sequence's largest frame and asserts that it is square, so only one
	 * side needs to be returned.
	 */
	private int sizeOf(int sprID) {
		Spr spr = new Spr(slic, sprID);
		int w = spr.get_max_curr_seq_frame_w();
		assertEquals(w, spr.get_max_curr_seq_frame_h());
		spr.destroy();
		return w;
	}

	@Test
	public void sharesInfosByReferenceCountAndCleanupReleasesUnusedOnes() {
		Spr a = new Spr(slic, main.SPR_CLOWNFISH);
		Spr b = new Spr(slic, main.SPR_CLOWNFISH);
		// Two Spr objects with the same id share one info, and the sprite reference count goes to
		// 2.
		assertSame(a.info, b.info);
		assertEquals(2, slic.getNumSprRef(main.SPR_CLOWNFISH));
		// the SprInfo is read once; each of its 4 frames holds the fish sheet's ResInfo
		assertEquals(4, slic.getNumResRef(RES_FISH));
		// The image is counted once for the ResInfo, not once per frame, so it stays at 1 while
		// the resource holds 4.
		assertEquals(1, slic.getNumImageRef(IMAGE_FISH));
		assertNotNull(slic.images[IMAGE_FISH]);
		assertNull(slic.images[IMAGE_FX]); // not needed yet

		// Destroying a and cleaning up drops the count to 1 while b keeps the info loaded and the
		// sheet in place.
		a.destroy();
		slic.cleanup();
		assertEquals(1, slic.getNumSprRef(main.SPR_CLOWNFISH));
		assertTrue(b.info.initialized);
		assertEquals(4, slic.getNumResRef(RES_FISH));
		assertNotNull(slic.images[IMAGE_FISH]);

		// another fish on the same sheet keeps the sheet through repeated cleanups
		Spr other = new Spr(slic, main.SPR_WRASSE);
		// The wrasse adds another 4 frame references to the same resource, for 8.
		assertEquals(8, slic.getNumResRef(RES_FISH));
		b.destroy();
		assertNotNull(slic.images[IMAGE_FISH]); // released only by cleanup()
		slic.cleanup();
		slic.cleanup();
		// The first cleanup unloads the clownfish info, dropping its 4 references. The second must
		// not release them again, so the count stays at the wrasse's 4 and the image reference
		// stays at 1.
		assertFalse(b.info.initialized);
		assertEquals(4, slic.getNumResRef(RES_FISH));
		assertEquals(1, slic.getNumImageRef(IMAGE_FISH));
		assertNotNull(slic.images[IMAGE_FISH]);

		other.destroy();
		slic.cleanup();
		assertEquals(0, slic.getNumSprRef(main.SPR_WRASSE));
		assertEquals(0, slic.getNumResRef(RES_FISH));
		// Once the last fish is gone, cleanup empties the resource and the image both.
		assertFalse(slic.resInfo[RES_FISH].initialized);
		assertEquals(0, slic.getNumImageRef(IMAGE_FISH));
		assertNull(slic.images[IMAGE_FISH]);

		// and loads them again when needed
		Spr again = new Spr(slic, main.SPR_CLOWNFISH);
		// A new sprite of an unloaded kind reloads its sheet on construction.
		assertNotNull(slic.images[IMAGE_FISH]);
		assertEquals(1, slic.getNumSprRef(main.SPR_CLOWNFISH));
		again.destroy();
	}

	@Test
	public void cleanupsReleaseAResourcesImageOnce() throws Exception {
		// Writes a minimal index for the stream constructor: an image count and path, a resource
		// count and two paths to the same .res file, then a final 0. After resource 1 is released,
		// two cleanups must leave the image referenced once, for resource 2.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(bytes);
		index.writeShort(1);
		index.writeUTF("/spr_fish.png");
		index.writeShort(2); // two ResInfos on the one sheet
		index.writeUTF("/spr_fish.res");
		index.writeUTF("/spr_fish.res");
		index.writeShort(0);
		Slic shared = new Slic(new ByteArrayInputStream(bytes.toByteArray()));
		shared.getResInfo(1);
		shared.getResInfo(2);
		shared.releaseResInfo(1);
		shared.cleanup();
		shared.cleanup();
		assertEquals(1, shared.getNumImageRef(IMAGE_FISH));
		assertNotNull(shared.images[IMAGE_FISH]);
	}

	@Test
	public void aVersion2MetaSpriteHoldsItsLayersBackFromTheStart() throws Exception {
		// one meta sequence of one layer, the clownfish, held back 100 ms
		int[] values = {2, 1, 1, 0, 1, main.SPR_CLOWNFISH, 0, 0, 0, 100};
		FileOutputStream file = new FileOutputStream("target/test-classes/2.meta.spr");
		for (int i = 0; i < values.length; i++) {
			for (int shift = 0; shift < 32; shift += 8) {
				// write keeps only the low 8 bits, so each int is written low byte first. The file
				// goes in target/test-classes, the classpath root that MetaSprite id 2 is read
				// from.
				file.write(values[i] >> shift);
			}
		}
		file.close();
		MetaSprite meta = new MetaSprite(slic, 2);
		assertTrue(meta.loadSprites());
		meta.calc(60);
		// 60 ms of the 100 ms hold has passed, which leaves 40.
		assertEquals(40, meta.remainingTimers[0]);
		meta.destroy();
	}

	@Test
	public void sequencesAdvanceWithTime() {
		Spr fish = new Spr(slic, main.SPR_CLOWNFISH);
		fish.setSeq(main.SPR_CLOWNFISH_SEQ_CLOWNFISH_RIGHT);
		assertEquals(0, fish.get_frame());
		// Each clownfish frame lasts 200 ms: 199 ms keeps frame 0, the next 1 ms moves to frame 1,
		// and 200 more ms loop back to frame 0.
		fish.calc(199);
		assertEquals(0, fish.get_frame());
		fish.calc(1);
		assertEquals(1, fish.get_frame());
		fish.calc(200);
		assertEquals(0, fish.get_frame()); // looped
		assertFalse(fish.isProgramDone());

		Spr cursor = new Spr(slic, main.SPR_CURSOR);
		// The cursor's default sequence moves in 300 ms steps and loops the same way.
		cursor.calc(299);
		assertEquals(0, cursor.get_frame());
		cursor.calc(1);
		assertEquals(1, cursor.get_frame());
		cursor.calc(300);
		assertEquals(0, cursor.get_frame());
		assertFalse(cursor.isProgramDone());

		Spr explode = new Spr(slic, main.SPR_YELLOW);
		// The explosion steps through frames 1 to 3 at 100 ms each. After the last frame's 100 ms
		// its program is done and the sprite hides, and setSeq resets both for the second round.
		for (int round = 0; round < 2; round++) { // setSeq shows it again
			explode.setSeq(main.SPR_YELLOW_SEQ_EXPLODE);
			assertTrue(explode.show);
			assertFalse(explode.isProgramDone());
			for (int frame = 1; frame <= 3; frame++) {
				explode.calc(100);
				assertEquals(frame, explode.get_frame());
			}
			explode.calc(99);
			assertFalse(explode.isProgramDone());
			explode.calc(1);
			assertTrue(explode.isProgramDone());
			assertFalse(explode.show);
		}

		Spr bubble = new Spr(slic, main.SPR_BUBBLE);
		// One still frame with no program counts as done from the start and stays shown whatever
		// time passes.
		assertTrue(bubble.isProgramDone()); // one still frame, no program
		bubble.calc(1000);
		assertEquals(0, bubble.get_frame());
		assertTrue(bubble.show);

		fish.destroy();
		cursor.destroy();
		explode.destroy();
		bubble.destroy();
	}
}
