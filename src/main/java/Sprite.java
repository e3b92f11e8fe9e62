/*
 * Holds a sprite decoded from a packed little-endian byte array: module sizes and pixels, part
 * lists that place modules at signed offsets, frames whose entries place part lists, and one or
 * more palette sets. load runs first and fills these tables; the cache and draw methods then index
 * them, with currentSet choosing which palette colors the pixels. Drawing goes from drawFrame
 * through drawModuleParts and drawModulePiece, which can recurse into nested part lists, down to
 * drawModule, which draws either freshly decoded pixels or an Image kept in imageCache. Decoding
 * and hand-made flips write into static buffers shared by every Sprite instance, so each call's
 * output is overwritten by the next one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Paletted sprite made of modules and frames, with optional image caching. */
public final class Sprite
{
    /**
     * Output array of decodeModule, shared by all instances; it holds 3420 pixels, so a decoded
     * module's width times height must fit within that, and each decode replaces the previous
     * result.
     */
    public static int[] frameBuffer = new int[114 * 30];
    /**
     * moduleSizes holds width then height per module; partData holds 4 bytes per part (module or
     * nested list index, signed x, signed y, flags); frameParts holds 5 bytes per frame entry
     * (part list, layer, signed x, signed y, flags).
     */
    public byte[] moduleSizes, partCounts, partData, frameCounts, frameParts;
    /**
     * partStarts and partCounts locate each part list's run of entries in partData, and
     * frameStarts and frameCounts each frame's run in frameParts, counted in entries rather than
     * bytes.
     */
    public short[] partStarts, frameStarts;
    public byte[] pixelData;
    /**
     * Start of each module's bytes in pixelData, stored as short but read with & 65535, so offsets
     * up to 65535 work.
     */
    public short[] moduleOffsets;
    public short pixelFormat;
    /**
     * ARGB colors of all sets back to back, paletteSize per set, so set s begins at s *
     * paletteSize.
     */
    public int[] palette;
    /**
     * currentSet picks both the palette set used by decodeModule and the imageCache row used by
     * drawModule.
     */
    public int setCount, moduleCount, currentSet, paletteSize;
    /**
     * Set by load when any palette color is not fully opaque; drawModule passes it as the alpha
     * flag for pixels it decodes itself.
     */
    public boolean hasAlpha;
    public Image[] imageCache;
    /**
     * When true, drawModule keeps decoded modules in imageCache, and decodeModule leaves flipping
     * to drawImageRegion.
     */
    public boolean cacheImages;
    /**
     * Scratch arrays for drawImageRegion: the region is read into sourceBuffer and its transformed
     * copy written to transformBuffer; each holds 6400 pixels, so region width times height must
     * stay within that.
     */
    public static int[] transformBuffer = new int[80 * 80];
    public static int[] sourceBuffer = new int[80 * 80];

    /**
     * Reads the sections in a fixed order, each 16-bit value stored low byte first, so bytes 0x03
     * 0x01 give 259. Any exception, such as reading past the end of data, ends loading silently
     * and keeps the fields set so far.
     */
    public final void load(byte[] data, int pos )
    {
        
        try
        {
            // The first six bytes carry nothing this loader uses.
            pos++; //ignored
            pos++; //ignored
            pos++; pos++; pos++; pos++;
            moduleCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (moduleCount > 0)
            {
                // Two bytes per module: width, then height.
                moduleSizes = new byte[(moduleCount << 1)];
                System.arraycopy(data, pos, moduleSizes, 0, moduleSizes.length);
                pos += moduleSizes.length;
            }
            short partDataCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (partDataCount > 0)
            {
                // Four bytes per part entry.
                partData = new byte[(partDataCount << 2)];
                System.arraycopy(data, pos, partData, 0, partData.length);
                pos += partData.length;
            }
            short partCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (partCount > 0)
            {
                partCounts = new byte[partCount];
                partStarts = new short[partCount];
                // Each part list record is 4 bytes: its entry count, one skipped byte, then the
                // index of its first entry as 16 bits.
                for (int i = 0; i < partCount; i++)
                {
                    partCounts[i] = data[pos++];
                    pos++; //ignored
                    partStarts[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
            }
            short frameDataCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (frameDataCount > 0)
            {
                // Five bytes per frame entry.
                frameParts = new byte[frameDataCount * 5];
                System.arraycopy(data, pos, frameParts, 0, frameParts.length);
                pos += frameParts.length;
            }
            short frameCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (frameCount > 0)
            {
                frameCounts = new byte[frameCount];
                frameStarts = new short[frameCount];
                // Frame records share the 4-byte shape of part list records.
                for (int i = 0; i < frameCount; i++)
                {
                    frameCounts[i] = data[pos++];
                    pos++; //ignored
                    frameStarts[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
            }
            // Without modules there are no palettes or pixels to read, so loading stops here.
            if (moduleCount <= 0)
            {
                System.gc(); return;
            }
            // Read into a short, so a format of 0x8888 sign-extends to -30584, which is why that
            // case label is negative.
            short paletteFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            setCount = data[pos++] & 255; //PaletteCount
            paletteSize = data[pos++] & 255;
            int paletteIndex = 0;
            palette = new int[setCount * paletteSize];
            for (int i = 0; i < setCount; i++)
            {
                switch (paletteFormat)
                { 
                    // Four bytes per color, low byte first, taken as ARGB unchanged; any alpha
                    // below 0xFF marks the sprite as having alpha.
                    case -30584: //0x8888
                    {
                        for (int j = 0; j < paletteSize; j++)
                        {
                            int clr = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                            if ((clr & 0xFF000000) != 0xFF000000)
                            {
                                hasAlpha = true;
                            }
                            palette[paletteIndex++] = clr;
                        }
                        break; 
                    }
                    // Each 4-bit channel is widened by repeating the nibble, so 0xF8C4 becomes
                    // 0xFF88CC44; a top nibble below 0xF marks alpha.
                    case 17476: //0x4444
                    {
                        for (int j = 0; j < paletteSize; j++)
                        {
                            int clr = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                            if ((clr & 0xF000) != 0xF000)
                            {
                                hasAlpha = true;
                            }
                            palette[paletteIndex++] = ((clr & 0xF000) << 16) | ((clr & 0xF000) << 12) | ((clr & 0x0F00) << 12) | ((clr & 0x0F00) << 8) | ((clr & 0x00F0) << 8) | ((clr & 0x00F0) << 4) | ((clr & 0x000F) << 4) | (clr & 0x000F);
                        }
                        break; 
                    }
                    // The top bit is an opacity flag, with a clear bit giving alpha 0; each 5-bit
                    // channel is shifted left 3, so 0x801F becomes 0xFF0000F8.
                    case 21781: //0x5515
                    {
                        for (int j = 0; j < paletteSize; j++)
                        {
                            int clr = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                            int alpha;
                            if ((clr & 0x8000) != 0x8000)
                            {
                                hasAlpha = true; alpha = 0;
                            }
                            else
                            {
                                alpha = 0xFF000000;
                            }
                            palette[paletteIndex++] = alpha | ((clr & 0x7C00) << 9) | ((clr & 0x03E0) << 6) | ((clr & 0x001F) << 3);
                        }
                        break; 
                    }
                    // RGB565 where only the value 0xF81F becomes transparent; other values get
                    // full alpha, so 0xFFFF becomes 0xFFF8FCF8.
                    case 25861: //0x6505
                    {
                        for (int j = 0; j < paletteSize; j++)
                        {
                            int clr = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                            int alpha;
                            if (clr == 0xF81F)
                            {
                                hasAlpha = true; alpha = 0;
                            }
                            else
                            {
                                alpha = 0xFF000000;
                            }
                            palette[paletteIndex++] = alpha | ((clr & 0xF800) << 8) | ((clr & 0x07E0) << 5) | ((clr & 0x001F) << 3);
                        }
                        break; 
                    }
                }
            }
            pixelFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (moduleCount > 0)
            {
                moduleOffsets = new short[moduleCount];
                // The first pass walks only the size prefixes, using scan so pos stays at the
                // first module, to find each module's offset and the total; sizes 10 and 6 give
                // offsets 0 and 10 and a 16-byte pixelData.
                int offset = 0, scan = pos;
                for (int i = 0; i < moduleCount; i++)
                {
                    short moduleSize = (short)((data[scan++] & 255) + ((data[scan++] & 255) << 8));
                    moduleOffsets[i] = (short)offset;
                    scan += moduleSize;
                    offset += moduleSize;
                }
                pixelData = new byte[offset];
                // The second pass copies each module's bytes, found after its size prefix, into
                // its slot.
                for (int i = 0; i < moduleCount; i++)
                {
                    short moduleSize = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    System.arraycopy(data, pos, pixelData, moduleOffsets[i] & 65535, moduleSize);
                    pos += moduleSize;
                }
            }
            System.gc();
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Clears cache slots start to end inclusive for one palette set, end -1 meaning the last
     * module; with 10 modules, set 1 and modules 2 to 4, slots 12 to 14 are cleared. The cache is
     * left alone if it was never created.
     */
    public final void releaseImages(int paletteIndex, int start, int end, boolean runGC)
    { 
        // Default to the last module
        if (end == -1)
        { 
            end = moduleCount - 1;
        }
        // Remove the cached images of the given range for the palette
        
        if (imageCache != null)
        {
             int cacheStart = paletteIndex * moduleCount;
            for (int i = start; i <= end; i++)
            {
                imageCache[cacheStart + i] = null;
            }
        }
        // Free Memory
        if (runGC)
        {
            System.gc();
        }
    }
    /**
     * Afterwards decodeModule returns null, so only modules already in imageCache can still be
     * drawn and the rest are skipped.
     */
    public final void releasePixelData()
    {
        moduleOffsets = null;  pixelData = null; 
    }
    // Decodes and caches a specific module using the current palette set.
    private void cacheModule(int moduleIndex)
    {
        // Expects imageCache to exist; loadSet and cacheFrame create it first. An existing slot is
        // kept only when cacheImages is true; otherwise the module is decoded again and the slot
        // replaced.
        int cacheStart = currentSet * moduleCount;
        if (cacheImages)
        {
            if (imageCache[cacheStart + moduleIndex] != null)
            {
                return;
            }
        }
        int w = moduleSizes[moduleIndex << 1] & 255;
        int h = moduleSizes[(moduleIndex << 1) + 1] & 255;
        // Zero-sized modules have nothing to decode.
        if (w <= 0 || h <= 0)
        {
            return;
        }
        int[] rgb;
        // Flags 0 asks for unmirrored pixels, so the cached image can be flipped or rotated at
        // draw time.
        if ((rgb = decodeModule(moduleIndex, 0)) == null)
        {
            return;
        }
        // Alpha is judged from this module's own pixels, not from hasAlpha, so an opaque module
        // gets an image without alpha processing even when its palette holds transparent colors.
        boolean alpha = false;
        int pixCount = w * h;
        for (int i = 0; i < pixCount; i++)
        {
            if ((rgb[i] & 0xFF000000) != 0xFF000000)
            {
                alpha = true;
                break;
            }
        }
        imageCache[cacheStart + moduleIndex] = Image.createRGBImage(rgb, w, h, alpha);
    }
    /**
     * Creates the cache once with one slot per palette set per module, set-major: with 10 modules,
     * set 2 and module 3 use slot 23.
     */
    private void ensureImageCache()
    {
        if (imageCache == null)
        {
            imageCache = new Image[setCount * moduleCount];
        }
    }
    // Loads modules of selected palette
    public final void loadSet(int paletteIndex, int start, int end, int sourcePalette)
    {
        if (moduleSizes == null)
        {
            return;
        }
        // end -1 selects the last module, moduleSizes holding two bytes per module.
        if (end == -1)
        {
            end = (moduleSizes.length >> 1) - 1;
        }
        ensureImageCache();
        // With a source set, the target slots receive the same Image objects as the source slots
        // instead of new decodes, so both sets share one image per module.
        if (sourcePalette >= 0)
        {
            // Hard copy modules from another palette set
             int dst = paletteIndex * moduleCount;
             int src = sourcePalette * moduleCount;
            for (int i = start; i <= end; i++)
            {
                imageCache[dst + i] = imageCache[src + i];
            }
            return;
        }
        // Otherwise, cache modules for the requested palette
        int savedSet = currentSet;
        currentSet = paletteIndex;
        System.gc();
        for (int i = start; i <= end; i++)
        {
            cacheModule(i);
        }
        currentSet = savedSet;
    }
    // Ensures all modules used by a given frame are cached for the current palette.
    public final void cacheFrame(int frameIndex)
    {
        ensureImageCache();
         // The frame's entries start at this index in frameParts, 5 bytes each, and run for
         // frameCount entries.
         int frameStart = frameStarts[frameIndex];
         int frameCount = frameCounts[frameIndex] & 255;
        for (int i = frameStart; i < frameStart + frameCount; i++)
        {
            // The entry's first byte selects a part list, and each entry of that list names a
            // module to cache, or with flag 16 a nested part list whose modules are cached in turn.
            int partList = frameParts[i * 5] & 255;
            int partCount = partCounts[partList] & 255;
            int partStart = partStarts[partList];
            for (int j = partStart; j < partStart + partCount; j++)
            {
                int moduleIndex = partData[j << 2] & 255;
                if ((partData[(j << 2) + 3] & 16) != 0)
                {
                    cacheParts(moduleIndex);
                    continue;
                }
                cacheModule(moduleIndex);
            }
        }
    }
    // Caches the modules of one part list, following nested lists as drawModulePiece does.
    private void cacheParts(int partList)
    {
        int partStart = partStarts[partList];
        for (int j = partStart; j < partStart + (partCounts[partList] & 255); j++)
        {
            int index = partData[j << 2] & 255;
            if ((partData[(j << 2) + 3] & 16) != 0)
            {
                cacheParts(index);
            }
            else
            {
                cacheModule(index);
            }
        }
    }
    /**
     * Byte 1 of the frame entry, read unsigned as 0 to 255.
     */
    public final int getPartLayer(int frameIndex, int partIndex)
    {
        return frameParts[(frameStarts[frameIndex] + partIndex) * 5 + 1] & 255;
    }
    public final int getFramePartCount(int frameIndex)
    {
        return frameCounts[frameIndex] & 255;
    }
    /**
     * Offsets are read as signed bytes, so they range from -128 to 127.
     */
    public final int getPartOffsetX(int frameIndex, int partIndex)
    {
        return frameParts[(frameStarts[frameIndex] + partIndex) * 5 + 2];
    }
    public final int getPartOffsetY(int frameIndex, int partIndex)
    {
        return frameParts[(frameStarts[frameIndex] + partIndex) * 5 + 3];
    }
    /**
     * Width and height are read unsigned, 0 to 255.
     */
    public final int getModuleWidth(int moduleIndex)
    {
        if (moduleSizes == null)
        {
            System.out.println("GetModuleWidth is NULL");
        }
        if (moduleSizes.length <= (moduleIndex << 1))
        {
            System.out.println("GetModuleWidth nModule out of bounds : " + (moduleIndex) + "/" + (moduleSizes.length));
        }
        return moduleSizes[moduleIndex << 1] & 255;
    }
    public final int getModuleHeight(int moduleIndex)
    {
        if (moduleSizes == null)
        {
            System.out.println("GetModuleHeight is NULL");
        }
        if (moduleSizes.length <= (moduleIndex << 1))
        {
            System.out.println("GetModuleHeight nModule out of bounds : " + (moduleIndex) + "/" + (moduleSizes.length));
        }
        return moduleSizes[(moduleIndex << 1) + 1] & 255;
    }
    /**
     * Draws one entry of a frame. The entry's x offset is subtracted from anchorX, or added when
     * transform bit 1 is set, and x minus that result is where the part list starts; with x 100,
     * anchor 0 and entry x 10 that is 110 unflipped and 90 flipped, mirroring the offset. The
     * entry's low 4 flag bits are XORed into transform, so a flip in the entry and one in the call
     * cancel.
     */
    public final void drawFrame(Graphics graphics, int frameIndex, int partIndex, int x, int y, int transform, int anchorX, int anchorY)
    {
        int entryOffset = (frameStarts[frameIndex] + partIndex) * 5;
        int partList = frameParts[entryOffset] & 255;
        int offsetX = (transform & 1) != 0 ? anchorX + frameParts[entryOffset + 2] : anchorX - frameParts[entryOffset + 2];
        int offsetY = (transform & 2) != 0 ? anchorY + frameParts[entryOffset + 3] : anchorY - frameParts[entryOffset + 3];
        drawModuleParts(graphics, partList, x - offsetX, y - offsetY, transform ^ (frameParts[entryOffset + 4] & 15), offsetX, offsetY);
    }
    /**
     * Draws each piece of a part list from the same start point and transform, in list order, so
     * later pieces cover earlier ones.
     */
    public final void drawModuleParts(Graphics graphics, int partList, int x, int y, int transform, int anchorX, int anchorY)
    {
        int partCount = partCounts[partList] & 255;
        for (int p = 0; p < partCount; p++)
        {
            drawModulePiece(graphics, partList, p, x, y, transform, anchorX, anchorY);
        }
    }
    private void drawModulePiece(Graphics graphics, int partList, int pieceIndex, int startX, int startY, int transform, int anchorX, int anchorY)
    {
        // + binds before <<, so this computes (partStarts[partList] + pieceIndex) * 4.
        int entryOffset = partStarts[partList] + pieceIndex << 2;
        int flags = partData[entryOffset + 3] & 255;
        int moduleIndex = partData[entryOffset] & 255;
        // Bit 1 mirrors horizontally and bit 2 vertically by subtracting the piece's signed offset
        // instead of adding it.
        int drawX = (transform & 1) != 0 ? startX - partData[entryOffset + 1] : startX + partData[entryOffset + 1];
        int drawY = (transform & 2) != 0 ? startY - partData[entryOffset + 2] : startY + partData[entryOffset + 2];
        // Flag 16 makes the index a nested part list, drawn from this piece's position with its
        // own flip bits XORed in.
        if ((flags & 16) != 0)
        {
            drawModuleParts(graphics, moduleIndex, drawX, drawY, transform ^ (flags & 15), anchorX, anchorY); return;
        }
        // Under a flip the module also moves back by its own size so its far edge lands where its
        // near edge would be: start 90, offset 4 and width 16 give 70 to 86 flipped instead of 94
        // to 110.
        if ((transform & 1) != 0)
        {
            drawX -= moduleSizes[moduleIndex << 1] & 255;
        }
        if ((transform & 2) != 0)
        {
            drawY -= moduleSizes[(moduleIndex << 1) + 1] & 255;
        }
        drawModule(graphics, moduleIndex, drawX, drawY, transform ^ (flags & 15));
    }
    /**
     * transform uses the drawRegion codes. Codes 0 and 4 to 7 go straight to drawRegion; any other
     * code copies the region through the static buffers, where 1 reverses row order, 2 reverses
     * each row and 3 does both. Only the drawRegion path uses anchor; the buffer path treats dstX,
     * dstY as the top-left corner.
     */
    public static void drawImageRegion(Graphics g, Image src, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY, int anchor)
    {
        switch (transform)
        {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            {
                // Let Graphics handle these directly
                g.drawRegion(src, srcX, srcY, width, height, transform, dstX, dstY, anchor);
                break;
            }
            default:
            {
                // Flips and rotation go through the pixel buffers
                if (src == null)
                {
                    return;
                }
                int srcW = src.getWidth();
                int srcH = src.getHeight();
                // A start point outside the image draws nothing.
                if (srcX < 0 || srcX >= srcW || srcY < 0 || srcY >= srcH)
                {
                    return;
                }
                // Clamp width/height if exceeding source bounds
                if (srcX + width > srcW)
                {
                    width = srcW - srcX;
                }
                if (srcY + height > srcH)
                {
                    height = srcH - srcY;
                }
                // Copy source region to buffer
                 int[] buffer = sourceBuffer;
                // The scan length equals width, so rows are packed without gaps, which the
                // helpers' row arithmetic depends on.
                src.getRGB(buffer, 0, width, srcX, srcY, width, height);
                // Apply transformation
                switch (transform)
                {
                    case 1:
                    {
                        flipVertical(buffer, width, height);
                        break;
                    }
                    case 2:
                    {
                        flipHorizontal(buffer, width, height);
                        break;
                    }
                    case 3:
                    {
                        rotate180(buffer, width, height);
                        break;
                    }
                }
                // Draw transformed region
                g.drawRGB(transformBuffer, 0, width, dstX, dstY, width, height, true);
                break;
            }
        }
    }
    /**
     * Destination row y is source row height-1-y read backwards; with width 4 and height 2, dst[0]
     * gets src[7] and dst[3] gets src[4].
     */
    private static void rotate180(int[] src, int width, int height)
    {
         int[] dst = transformBuffer;
        for (int y = 0; y < height; y++)
        {
             int srcOffset = (height - 1 - y) * width + width - 1;
             int dstOffset = y * width;
            for (int x = 0; x < width; x++)
            {
                dst[dstOffset + x] = src[srcOffset - x];
            }
        }
    }
    /**
     * Copies whole rows in reverse order; with height 3, row 0 receives source row 2.
     */
    private static void flipVertical(int[] src, int width, int height)
    {
         int[] dst = transformBuffer;
        for (int y = 0; y < height; y++)
        {
             int srcOffset = (height - 1 - y) * width;
             int dstOffset = y * width;
            for (int x = 0; x < width; x++)
            {
                dst[dstOffset + x] = src[srcOffset + x];
            }
        }
    }
    /**
     * Reverses each row while keeping row order; with width 4, dst[0] gets src[3] and dst[3] gets
     * src[0].
     */
    private static void flipHorizontal(int[] src, int width, int height)
    {
         int[] dst = transformBuffer;
        for (int y = 0; y < height; y++)
        {
             int srcOffset = y * width + width - 1;
             int dstOffset = y * width;
            for (int x = 0; x < width; x++)
            {
                dst[dstOffset + x] = src[srcOffset - x];
            }
        }
    }
    /**
     * flags bit 1 flips horizontally and bit 2 vertically; bits 4 and 8 select drawRegion codes 5
     * and 6, checked in that order, so neither applies when a flip bit is set and 8 applies only
     * without 4.
     */
    public final void drawModule(Graphics g, int moduleIndex, int x, int y, int flags)
    {
         int sizeIndex = moduleIndex << 1;
         int w = moduleSizes[sizeIndex] & 255;
         int h = moduleSizes[sizeIndex + 1] & 255;
        if (w <= 0 || h <= 0)
        {
            return;
        }
        Image img = null;
        int cacheStart = currentSet * moduleCount;
        // A cached image for the current set skips decoding entirely.
        if (imageCache != null)
        {
            img = imageCache[cacheStart + moduleIndex];
        }
        if (img == null)
        {
            int[] rgb;
            if ((rgb = decodeModule(moduleIndex, flags)) == null)
            {
                return;
            }
            // Without caching, the decoded pixels are drawn directly at x, y with no transform
            // step; decodeModule has mirrored them only for format 0x27f1 with flag bit 1.
            if (!cacheImages)
            {
                g.drawRGB(rgb, 0, w, x, y, w, h, hasAlpha);
                return;
            }
            // Cached images come from unmirrored pixels, since decodeModule skips its flip while
            // cacheImages is true, and take hasAlpha from the palette.
            img = Image.createRGBImage(rgb, w, h, hasAlpha);
            ensureImageCache();
            imageCache[cacheStart + moduleIndex] = img;
        }
        int transform = 0;
        if ((flags & 1) != 0)
        {
            // Both flip bits give code 3, a half turn, since mirroring both ways equals rotating
            // by 180 degrees.
            transform = (flags & 2) != 0 ? 3 : 2;
        }
        else if ((flags & 2) != 0)
        {
            transform = 1;
        }
        else if ((flags & 4) != 0)
        {
            transform = 5;
        }
        else if ((flags & 8) != 0)
        {
            transform = 6;
        }
        drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0);
    }
    private int[] decodeModule(int moduleIndex, int flags)
{
     // Returns the shared frameBuffer filled row by row with ARGB colors of the current set; only
     // its first w*h pixels belong to this module.
     if (pixelData == null || moduleOffsets == null)
    {
        return null;
    }

    int sizeIndex = moduleIndex << 1;
    int w = moduleSizes[sizeIndex] & 0xFF;
    int h = moduleSizes[sizeIndex + 1] & 0xFF;

    int[] out = frameBuffer;
    // Indices are offset into the current set: with paletteSize 16 and currentSet 2, index 5 reads
    // palette[37].
    int paletteStart = currentSet * paletteSize;
    byte[] data = pixelData;
    int offset = moduleOffsets[moduleIndex] & 0xFFFF;
    int written = 0;
    int total = w * h;

    // Format 0x27f1 is run-length: a byte above 0x7F is a run of (byte - 128) pixels of the index
    // in the next byte, and any other byte is itself the index of one pixel, so 0x83 0x05 gives
    // three pixels of index 5.
    if (pixelFormat == 0x27f1)
    {
        // Mirroring is done here only when images are not cached; cached images are flipped at
        // draw time instead.
        if (!cacheImages && (flags & 1) != 0)
        {
            // Flip horizontal: write from right to left
            int row = w;
            // Each row is filled from its last column back to its first; after w pixels the index
            // sits one before the row start, and adding 2w moves it to the last column of the next
            // row, so with w 4 the order is 3,2,1,0 then 7,6,5,4. The loop ends once that jump
            // passes the last row.
            int flippedIndex = w - 1;

            while (flippedIndex < total)
            {
                int token = data[offset++] & 0xFF;

                if (token > 0x7F)
                {
                    int repeat = token - 128;
                    int paletteIndex = data[offset++] & 0xFF;
                    int color = palette[paletteStart + paletteIndex];

                    while (repeat-- > 0)
                    {
                        out[flippedIndex] = color;
                        row--;
                        flippedIndex--;
                        if (row == 0)
                        {
                            row = w;
                            flippedIndex += w << 1; // Jump to next row
                        }
                    }
                }
                else
                {
                    // Single color
                    out[flippedIndex] = palette[paletteStart + token];
                    row--;
                    flippedIndex--;
                    if (row == 0)
                    {
                        row = w;
                        flippedIndex += w << 1;
                    }
                }
            }
        }
        else
        {
            // No flipping: simple linear write
            while (written < total)
            {
                int token = data[offset++] & 0xFF;

                if (token > 0x7F)
                {
                    int repeat = token - 128;
                    int paletteIndex = data[offset++] & 0xFF;
                    int color = palette[paletteStart + paletteIndex];

                    while (repeat-- > 0)
                    {
                        out[written++] = color;
                    }
                }
                else
                {
                    out[written++] = palette[paletteStart + token];
                }
            }
        }
    }
    else if (pixelFormat == 0x1600)
    {
        // Two 4-bit indices per byte, high nibble first: 0xA3 gives 10 then 3.
        while (written < total)
        {
            out[written++] = palette[paletteStart + ((data[offset] >> 4) & 0x0F)];
            out[written++] = palette[paletteStart + (data[offset] & 0x0F)];
            offset++;
        }
    }
    else if (pixelFormat == 0x0400)
    {
        // Four 2-bit indices per byte from the top bits down: 0xE4 gives 3, 2, 1, 0.
        while (written < total)
        {
            out[written++] = palette[paletteStart + ((data[offset] >> 6) & 0x03)];
            out[written++] = palette[paletteStart + ((data[offset] >> 4) & 0x03)];
            out[written++] = palette[paletteStart + ((data[offset] >> 2) & 0x03)];
            out[written++] = palette[paletteStart + (data[offset] & 0x03)];
            offset++;
        }
    }
    else if (pixelFormat == 0x0200)
    {
        // Eight 1-bit indices per byte, most significant bit first, so only palette entries 0 and
        // 1 of the set are used.
        while (written < total)
        {
            out[written++] = palette[paletteStart + ((data[offset] >> 7) & 0x01)];
            out[written++] = palette[paletteStart + ((data[offset] >> 6) & 0x01)];
            out[written++] = palette[paletteStart + ((data[offset] >> 5) & 0x01)];
            out[written++] = palette[paletteStart + ((data[offset] >> 4) & 0x01)];
            out[written++] = palette[paletteStart + ((data[offset] >> 3) & 0x01)];
            out[written++] = palette[paletteStart + ((data[offset] >> 2) & 0x01)];
            out[written++] = palette[paletteStart + ((data[offset] >> 1) & 0x01)];
            out[written++] = palette[paletteStart + (data[offset] & 0x01)];
            offset++;
        }
    }
    else if (pixelFormat == 0x5602) // Uncompressed 8-bit indices
    {
        // One byte per pixel, taken directly as the palette index.
        while (written < total)
        {
            out[written++] = palette[paletteStart + (data[offset++] & 0xFF)];
        }
    }
    else if (pixelFormat == 0x56f2) // RLE
    {
        // Token meanings are the reverse of 0x27f1: above 0x7F, the next (token - 128) bytes are
        // each one pixel's index; otherwise token is a run length for the single index that
        // follows. So 0x82 0x01 0x02 gives indices 1 and 2, and 0x04 0x07 gives four pixels of
        // index 7.
        while (written < total)
        {
            int token = data[offset++] & 0xFF;
            if (token > 0x7F)
            {
                int repeat = token - 0x80;
                while (repeat-- > 0)
                {
                    int paletteIndex = data[offset++] & 0xFF;
                    out[written++] = palette[paletteStart + paletteIndex];
                }
            }
            else
            {
                int paletteIndex = data[offset++] & 0xFF;
                int color = palette[paletteStart + paletteIndex];
                while (token-- > 0)
                {
                    out[written++] = color;
                }
            }
        }
    }

    return out;
}
}
