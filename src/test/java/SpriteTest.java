/*
 * Checks the sprite loader and renderer by building sprite data byte by byte, loading it, and
 * comparing what it draws on MicroEmulator images with small letter pictures. The sprite builder
 * writes each block in the order load reads it, and standardData gives most tests one shared
 * sprite with two modules, two part lists, three frames and two palette sets. The first group of
 * tests covers the calls the game makes, and the second pins down the formats and edge cases those
 * calls rest on. startHost launches MicroEmulator once, so that Image and Graphics have a device
 * behind them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** Sprite drawn onto real MicroEmulator images, headless. */
public class SpriteTest
{
	/**
	 * Opaque ARGB red, green, blue and yellow, which picture maps to their letters.
	 */
	static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, Y = 0xFFFFFF00;

	@BeforeClass
	public static void startHost()
	{
		Headless.main(new String[] {"--usesystemclassloader"});
	}

	/** Sprite data as Sprite.load reads it. Part lists and frames are (count, start) pairs. */
	static byte[] sprite(int[] moduleSizes, int[] partData, int[] partLists, int[] frameParts, int[] frames, int paletteFormat, int[][] palettes, int pixelFormat, int[]... modules)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[6], 0, 6);
		// Counts come from array lengths: moduleSizes holds width, height pairs, so {2, 2, 1, 2}
		// gives count 2.
		put16(out, moduleSizes.length / 2);
		putBytes(out, moduleSizes);
		put16(out, partData.length / 4);
		putBytes(out, partData);
		putLists(out, partLists);
		// Frame parts take five bytes each: part list index, layer, x, y and one more byte, as the
		// queries test reads them.
		put16(out, frameParts.length / 5);
		putBytes(out, frameParts);
		putLists(out, frames);
		put16(out, paletteFormat);
		// One byte each for the number of sets and for the colours per set, the latter taken from
		// set 0, so every set must match the first in length.
		out.write(palettes.length);
		out.write(palettes[0].length);
		for (int[] set : palettes)
		{
			for (int colour : set)
			{
				put16(out, colour);
				// Only 0x8888 stores 32 bits per colour, low half first; other formats write just
				// the low 16 bits.
				if (paletteFormat == 0x8888)
				{
					put16(out, colour >>> 16);
				}
			}
		}
		put16(out, pixelFormat);
		for (int[] module : modules)
		{
			// Each module's pixel bytes follow a 16-bit length, so an empty module writes only two
			// zero bytes.
			put16(out, module.length);
			putBytes(out, module);
		}
		return out.toByteArray();
	}

	static void put16(ByteArrayOutputStream out, int value)
	{
		// Little-endian; write keeps only the low eight bits, so 0x5602 becomes 0x02 then 0x56.
		out.write(value);
		out.write(value >> 8);
	}

	static void putBytes(ByteArrayOutputStream out, int[] values)
	{
		for (int value : values)
		{
			// Truncates to eight bits too, which is how -1 in frameParts becomes 0xFF and loads
			// back as -1.
			out.write(value);
		}
	}

	static void putLists(ByteArrayOutputStream out, int[] pairs)
	{
		put16(out, pairs.length / 2);
		for (int i = 0; i < pairs.length; i += 2)
		{
			// Each list entry is a count byte, a zero pad byte and a 16-bit start; {2, 0, 1, 2}
			// gives list 0 two parts from 0 and list 1 one part from 2.
			out.write(pairs[i]);
			out.write(0);
			put16(out, pairs[i + 1]);
		}
	}

	/**
	 * Module 0 is 2x2 "RG/BY", module 1 is 1x2 green. Part list 0 puts module 0 at (0,0) and
	 * module 1 at (2,0); part list 1 nests list 0 at (4,1),
	 * mirrored on x. Frame 0 is list 0 at (1,-1), frame 1
	 * adds list 1 at (0,0), frame 2 is list 1 alone. Palette set 1 holds set 0's colours reversed.
	 */
	static byte[] standardData()
	{
		// Parts are four bytes: module or list index, x, y and a final byte; frame rows {0, 5, 1,
		// -1, 0} and {1, 6, 0, 0, 0} place list 0 at (1,-1) on layer 5 and list 1 at (0,0) on
		// layer 6.
		return sprite(new int[] {2, 2, 1, 2}, new int[] {0, 0, 0, 0, 1, 2, 0, 0, 0, 4, 1, 17}, new int[] {2, 0, 1, 2}, new int[] {0, 5, 1, -1, 0, 1, 6, 0, 0, 0}, new int[] {1, 0, 2, 0, 1, 1}, 0x8888, new int[][] {{R, G, B, Y}, {Y, B, G, R}}, 0x5602, new int[] {0, 1, 2, 3}, new int[] {1, 1});
	}

	static Sprite load(byte[] data)
	{
		Sprite sprite = new Sprite();
		sprite.load(data, 0);
		return sprite;
	}

	static Sprite standard(boolean cacheImages)
	{
		Sprite sprite = load(standardData());
		sprite.cacheImages = cacheImages;
		return sprite;
	}

	/** The image's pixels as rows joined by '/', each pixel one of R, G, B, Y, '.' for white, '?' else. */
	static String picture(Image image)
	{
		int w = image.getWidth(), h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < pixels.length; i++)
		{
			if (i > 0 && i % w == 0)
			{
				rows.append('/');
			}
			// Mutable MIDP images start white, so '.' marks pixels nothing drew on.
			int known = Arrays.asList(R, G, B, Y, 0xFFFFFFFF).indexOf(pixels[i]);
			rows.append(known < 0 ? '?' : "RGBY.".charAt(known));
		}
		return rows.toString();
	}

	static String drawModule(Sprite sprite, int moduleIndex, int flags)
	{
		Image screen = Image.createImage(sprite.getModuleWidth(moduleIndex), sprite.getModuleHeight(moduleIndex));
		sprite.drawModule(screen.getGraphics(), moduleIndex, 0, 0, flags);
		return picture(screen);
	}

	static String drawFrame(Sprite sprite, int frameIndex, int partIndex, int x, int y, int transform)
	{
		// A 6x4 white canvas; anything drawn outside it is clipped.
		Image screen = Image.createImage(6, 4);
		sprite.drawFrame(screen.getGraphics(), frameIndex, partIndex, x, y, transform, 0, 0);
		return picture(screen);
	}

	// What the game calls

	@Test
	public void loadReadsEveryBlock()
	{
		Sprite sprite = standard(false);
		assertEquals(2, sprite.moduleCount);
		assertArrayEquals(new byte[] {2, 2, 1, 2}, sprite.moduleSizes);
		assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 2, 0, 0, 0, 4, 1, 17}, sprite.partData);
		assertArrayEquals(new byte[] {2, 1}, sprite.partCounts);
		assertArrayEquals(new short[] {0, 2}, sprite.partStarts);
		assertArrayEquals(new byte[] {0, 5, 1, -1, 0, 1, 6, 0, 0, 0}, sprite.frameParts);
		assertArrayEquals(new byte[] {1, 2, 1}, sprite.frameCounts);
		assertArrayEquals(new short[] {0, 0, 1}, sprite.frameStarts);
		assertEquals(2, sprite.setCount);
		// Both sets lie back to back, four colours each, so set 1 starts at index 4; moduleOffsets
		// {0, 4} mark where each module starts in pixelData, module 0 taking 2x2 = 4 bytes, and
		// with every alpha 0xFF hasAlpha stays false.
		assertArrayEquals(new int[] {R, G, B, Y, Y, B, G, R}, sprite.palette);
		assertFalse(sprite.hasAlpha);
		assertEquals(0x5602, sprite.pixelFormat);
		assertArrayEquals(new short[] {0, 4}, sprite.moduleOffsets);
		assertArrayEquals(new byte[] {0, 1, 2, 3, 1, 1}, sprite.pixelData);
	}

	@Test
	public void drawModuleFromPixelsOrThroughTheCache()
	{
		assertEquals("RG/BY", drawModule(standard(false), 0, 0));
		Sprite cached = standard(true);
		assertEquals("RG/BY", drawModule(cached, 0, 0));
		assertNotNull(cached.imageCache[0]);
		// Set 1 swaps R with Y and G with B, so the same module reads YB/GR.
		cached.currentSet = 1;
		assertEquals("YB/GR", drawModule(cached, 0, 0));
	}

	@Test
	public void drawFramePlacesItsParts()
	{
		Sprite sprite = standard(true);
		// From origin (0,2), list 0's offset (1,-1) puts module 0 at (1,1) and module 1 at (3,1),
		// filling rows 1 and 2.
		assertEquals("....../.RGG../.BYG../......", drawFrame(sprite, 0, 0, 0, 2, 0));
		// Transform 1 mirrors about x: a part at offset dx and width w lands at x - dx - w, so
		// module 0 starts at 6 - 1 - 2 = 3 and module 1 at 6 - 3 - 1 = 2.
		assertEquals("....../..GGR./..GYB./......", drawFrame(sprite, 0, 0, 6, 2, 1));
	}

	@Test
	public void imageCacheLoadsCachesAndReleases()
	{
		Sprite sprite = standard(true);
		// Cache slots run module by module within a set, so with two modules slots 0 and 1 belong
		// to set 0.
		sprite.loadSet(0, 0, -1, -1);
		assertEquals("RG/BY", picture(sprite.imageCache[0]));
		assertEquals("G/G", picture(sprite.imageCache[1]));
		sprite.releaseImages(0, 0, -1, false);
		assertArrayEquals(new Image[4], sprite.imageCache);
		sprite.cacheFrame(0);
		assertEquals("RG/BY", picture(sprite.imageCache[0]));
		assertEquals("G/G", picture(sprite.imageCache[1]));
		sprite.releaseImages(0, 0, -1, false);
		// Frame 2 reaches module 1 only through the nested list 1.
		sprite.cacheFrame(2);
		assertEquals("G/G", picture(sprite.imageCache[1]));
	}

	@Test
	public void queriesReadFramesAndModules()
	{
		Sprite sprite = standard(false);
		assertEquals(2, sprite.getFramePartCount(1));
		assertEquals(6, sprite.getPartLayer(1, 1));
		assertEquals(1, sprite.getPartOffsetX(0, 0));
		// Frame 1's first part is frame 0's row, whose y byte 0xFF reads signed as -1.
		assertEquals(-1, sprite.getPartOffsetY(1, 0));
		assertEquals(2, sprite.getModuleWidth(0));
		assertEquals(2, sprite.getModuleHeight(1));
	}

	@Test
	public void drawImageRegionHandsOnOrFlips()
	{
		Image source = Image.createRGBImage(new int[] {R, G, B, Y}, 2, 2, false);
		// These match MIDP Sprite's TRANS_NONE, TRANS_ROT90 and TRANS_MIRROR: 5 turns RG/BY a
		// quarter clockwise to BR/YG and 2 mirrors it to GR/YB.
		int[] transforms = {0, 5, 2};
		String[] pictures = {"RG/BY", "BR/YG", "GR/YB"};
		for (int i = 0; i < transforms.length; i++)
		{
			Image screen = Image.createImage(2, 2);
			Sprite.drawImageRegion(screen.getGraphics(), source, 0, 0, 2, 2, transforms[i], 0, 0, Graphics.TOP | Graphics.LEFT);
			assertEquals(pictures[i], picture(screen));
		}
	}

	// The rules those calls rest on

	static Sprite withPalette(int paletteFormat, int... colours)
	{
		// A 1x1 module with empty part and frame tables, so only the palette block varies.
		return load(sprite(new int[] {1, 1}, new int[0], new int[0], new int[0], new int[0], paletteFormat, new int[][] {colours}, 0x5602, new int[] {0}));
	}

	@Test
	public void paletteFormatsGiveColourAndAlpha()
	{
		Sprite argb = withPalette(0x8888, 0xFF112233, 0x80445566);
		assertArrayEquals(new int[] {0xFF112233, 0x80445566}, argb.palette);
		assertTrue(argb.hasAlpha);
		Sprite nibbles = withPalette(0x4444, 0xF0A5, 0x7312);
		// 0x4444 widens each nibble to a byte in ARGB order: 0xF0A5 gives alpha F, red 0, green A,
		// blue 5, so 0xFF00AA55.
		assertArrayEquals(new int[] {0xFF00AA55, 0x77331122}, nibbles.palette);
		assertTrue(nibbles.hasAlpha);
		Sprite opacityBit = withPalette(0x5515, 0x8000 | 31 << 10 | 1 << 5 | 2, 31);
		// The top bit is opacity and each five-bit channel shifts up three: red 31 gives 0xF8,
		// green 1 gives 0x08, blue 2 gives 0x10; 31 alone is transparent blue.
		assertArrayEquals(new int[] {0xFFF80810, 0x000000F8}, opacityBit.palette);
		assertTrue(opacityBit.hasAlpha);
		Sprite colourKey = withPalette(0x6505, 0x07E0, 0xF81F);
		// In 5-6-5 colour 0x07E0 is green 63, so 0xFC; magenta 0xF81F comes out with alpha zero,
		// and a palette without it has no alpha.
		assertArrayEquals(new int[] {0xFF00FC00, 0x00F800F8}, colourKey.palette);
		assertTrue(colourKey.hasAlpha);
		assertFalse(withPalette(0x6505, 0xF800).hasAlpha);
	}

	@Test
	public void pixelFormatsDecodeTheSamePicture()
	{
		int[] formats = {0x5602, 0x1600, 0x0400, 0x0200, 0x27F1, 0x56F2};
		int[][] pixels = {{1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0}, {0x10, 0x10, 0x10, 0x10, 0x00, 0x00, 0x11, 0x10}, {0x44, 0x44, 0x00, 0x54}, {0xAA, 0x0E}, {1, 0, 1, 0, 1, 0, 1, 0, 0x84, 0, 0x83, 1, 0}, {0x88, 1, 0, 1, 0, 1, 0, 1, 0, 4, 0, 3, 1, 0x81, 0}};
		for (int i = 0; i < formats.length; i++)
		{
			Sprite sprite = load(sprite(new int[] {8, 2}, new int[0], new int[0], new int[0], new int[0], 0x8888, new int[][] {{R, G}}, formats[i], pixels[i]));
			// Every format encodes indices 1,0,1,0,1,0,1,0 over 0,0,0,0,1,1,1,0: 0x5602 one per
			// byte, 0x1600 two per byte high nibble first (0x11 gives 1,1), 0x0400 four and 0x0200
			// eight, high bits first (0x0E gives 0,0,0,0,1,1,1,0).
			assertEquals("format " + Integer.toHexString(formats[i]), "GRGRGRGR/RRRRGGGR", drawModule(sprite, 0, 0));
		}
	}

	@Test
	public void flipFlagsMirrorCachedImagesAndDecodingRuns()
	{
		Sprite cached = standard(true);
		// Flag 1 mirrors across, 2 flips vertically, 3 does both; 4 gives BR/YG, a quarter turn
		// clockwise, and 8 GY/RB, a quarter turn the other way.
		assertEquals("GR/YB", drawModule(cached, 0, 1));
		assertEquals("BY/RG", drawModule(cached, 0, 2));
		assertEquals("YB/GR", drawModule(cached, 0, 3));
		assertEquals("BR/YG", drawModule(cached, 0, 4));
		assertEquals("GY/RB", drawModule(cached, 0, 8));
		Sprite runs = load(sprite(new int[] {2, 2}, new int[0], new int[0], new int[0], new int[0], 0x8888, new int[][] {{R, G, B, Y}}, 0x27F1, new int[] {0x82, 1, 2, 3}));
		// 0x82 followed by 1 yields two index-1 pixels, GG, while 2 and 3 stand alone as B and Y;
		// flag 1 then mirrors each row.
		assertEquals("GG/BY", drawModule(runs, 0, 0));
		assertEquals("GG/YB", drawModule(runs, 0, 1));
	}

	@Test
	public void nestedPartListDrawsPlainAndMirrored()
	{
		Sprite sprite = standard(true);
		// List 1 draws list 0 mirrored at (4,1): module 0 at 4 - 0 - 2 = 2, module 1 at 4 - 2 - 1
		// = 1.
		assertEquals("....../.GGR../.GYB../......", drawFrame(sprite, 1, 1, 0, 0, 0));
		// Mirroring the frame undoes the inner mirror, so list 0 appears plain from 6 - 4 = 2.
		assertEquals("....../..RGG./..BYG./......", drawFrame(sprite, 1, 1, 6, 0, 1));
		// Transform 2 flips rows: offset 1 and height 2 put the module rows at 4 - 1 - 2 = 1,
		// bottom row first.
		assertEquals("....../.GYB../.GGR../......", drawFrame(sprite, 1, 1, 0, 4, 2));
	}

	@Test
	public void loadSetCopiesAnotherSetOrDecodesItsOwn()
	{
		Sprite sprite = standard(true);
		sprite.loadSet(0, 0, -1, -1);
		sprite.loadSet(1, 0, 0, -1);
		// Module 1 of set 1 shares set 0's image instead of decoding, which assertSame checks;
		// module 0 of set 1 was decoded in set 1's colours.
		sprite.loadSet(1, 1, 1, 0);
		assertEquals("YB/GR", picture(sprite.imageCache[2]));
		assertSame(sprite.imageCache[1], sprite.imageCache[3]);
	}

	@Test
	public void afterReleasePixelDataOnlyCachedModulesDraw()
	{
		Sprite sprite = standard(true);
		sprite.loadSet(0, 0, 0, -1);
		// Only module 0 was cached, so module 1 has nothing left to draw from and stays white.
		sprite.releasePixelData();
		assertEquals("RG/BY", drawModule(sprite, 0, 0));
		assertEquals("./.", drawModule(sprite, 1, 0));
	}

	@Test
	public void truncatedDataKeepsWhatWasRead()
	{
		byte[] data = standardData();
		// Cutting ten bytes drops module 0's length and pixels and all of module 1 (2 + 4 + 2 +
		// 2), ending the data right after the pixel format.
		Sprite sprite = load(Arrays.copyOf(data, data.length - 10));
		assertArrayEquals(new byte[] {1, 2, 1}, sprite.frameCounts);
		assertEquals(R, sprite.palette[7]);
		assertEquals(0x5602, sprite.pixelFormat);
		assertNull(sprite.pixelData);
	}

	@Test
	public void moduleSizesAndIndicesReadUnsigned()
	{
		// Module 200 is 200x1; frame 0 has 128 parts, each part list 128, whose 128 parts each
		// name module 200.
		int[] sizes = new int[402];
		// Values past 127 read negative as signed bytes: 200 is 0xC8 and 128 is 0x80.
		int[][] modules = new int[201][0];
		int[] parts = new int[128 * 4];
		int[] partLists = new int[129 * 2];
		int[] frameParts = new int[128 * 5];
		sizes[400] = 200;
		sizes[401] = 1;
		modules[200] = new int[200];
		// Lists 0 to 127 stay empty; list 128 holds all 128 parts from start 0, and each of frame
		// 0's parts names it.
		partLists[256] = 128;
		for (int i = 0; i < 128; i++)
		{
			parts[i * 4] = 200;
			frameParts[i * 5] = 128;
		}
		Sprite sprite = load(sprite(sizes, parts, partLists, frameParts, new int[] {128, 0}, 0x8888, new int[][] {{R}}, 0x5602, modules));
		assertEquals(200, sprite.getModuleWidth(200));
		assertEquals(1, sprite.getModuleHeight(200));
		sprite.cacheImages = true;
		sprite.cacheFrame(0);
		// A 200-pixel width shows the size byte was read unsigned.
		assertEquals(200, sprite.imageCache[200].getWidth());
	}
}
