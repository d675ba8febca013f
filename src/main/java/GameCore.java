/*
 * Static engine core for a MIDP game. It loads packed resource banks from the JAR through a header
 * index, decodes PNG images and can recolour them by rewriting their palette, plays MIDI through
 * one shared Player, and keeps a single save record. It also renders tile maps into wrap-around
 * off-screen layer buffers and supplies fixed-point trig lookups, bit packing and key mapping.
 * initEngine must run first: it reads the "/h" index, builds the CRC table and allocates the layer
 * arrays, and shutdown releases them. Resource ids resolve through findEntry to a bank letter and
 * a bank-relative index; data banks are swapped one at a time while the "i" image bank stays
 * resident. Each TileMap keeps its state in its params array, which setViewport, updateViewport,
 * scrollTiles, redrawRegion and drawMap all read and write.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCore
{

    /**
     * Used only as the class anchor for getResourceAsStream, so it must be set before any bank is
     * read.
     */
    private static MIDlet midlet;
    /**
     * Offset table read from "/h"; its length bounds the entry scan in findEntry.
     */
    private static int[] bankOffsets;
    /**
     * Index entries from "/h", three bytes each, searched by findEntry.
     */
    private static byte[] bankIndex;
    /**
     * First resource id of the data bank now held in offsets/bankData, or -1 when none is loaded.
     */
    private static int currentBank;
    /**
     * Absolute offsets of the current data bank, with one extra trailing value that ends the last
     * entry.
     */
    private static int[] offsets;
    /**
     * Entry bytes of the current data bank; byte 0 corresponds to offsets[0].
     */
    private static byte[] bankData;
    /**
     * Same layout as offsets, but for the image bank, which is loaded once and kept across
     * data-bank switches.
     */
    private static int[] imageOffsets;
    private static byte[] imageData;
    /**
     * CRC-32 lookup table, filled by initCrcTable and needed by crc32 when palettes are patched.
     */
    private static int[] crcTable;
    /**
     * At most one player exists; playMidi replaces it and stopPlayer releases it and sets this to
     * null.
     */
    protected static Player player;
    protected static boolean muted;
    /**
     * When true, playMidi loops without end and setMuted restarts the player on unmute instead of
     * discarding it.
     */
    protected static boolean looping;
    protected static PlayerListener playerListener;
    protected static int screenWidth;
    protected static int screenHeight;
    /**
     * One wrap-around off-screen buffer per map layer, indexed by params[12] of a TileMap.
     */
    private static ImageSet layerImages[];
    private static Graphics layerGraphics[];
    /**
     * Reset to 0 by createLayer; nothing else in this class reads it.
     */
    protected static int layerOffsets[];
    protected static int layerCount;
    private static ImageSet scratchBuffer;
    /**
     * mulSine and mulCos shift the product right by 16, so entries act as 16.16 fixed-point
     * values; sineLookup reads indexes 0 to 64.
     */
    private static int sineTable[] = null;
    protected static Random random;
    /**
     * Position counted in bits from the start of bitBuffer; readBits and writeBits both advance
     * it.
     */
    protected static int bitPos;
    protected static byte bitBuffer[];


    /**
     * Drops the current data bank so the next selectBank reloads it; any keepType other than 2
     * also drops the image bank.
     */
    public static void resetBanks(int keepType)
    {
        offsets = null;
        bankData = null;
        currentBank = -1;
        if(keepType != 2)
        {
            imageOffsets = null;
            imageData = null;
        }
    }

    /**
     * readBankFile always writes offsets/bankData, so the header is read through them and then
     * moved to the index fields; midlet must be assigned first because readBankFile uses it.
     */
    private static void loadHeader(MIDlet m)
    {
        midlet = m;
        readBankFile("/h");
        bankOffsets = offsets;
        bankIndex = bankData;
        currentBank = -1;
    }

    private static void unload()
    {
        bankOffsets = null;
        bankIndex = null;
        // Passing -1 (not 2) also clears the image bank.
        resetBanks(-1);
    }

    /**
     * Makes sure the bank holding resourceId is in memory, reading "/" plus the bank letter only
     * when that bank is not already loaded.
     */
    private static void selectBank(int resourceId)
    {
        int bankSpec = findEntry(resourceId);
        char bankType = (char)(bankSpec >> 16 & 255);
        String s = new StringBuffer().append("/").append(bankType).toString();
        if(bankType == 'i')
        {
            // the image bank stays loaded alongside the current data bank
            if(imageOffsets == null)
            {
                // readBankFile overwrites offsets and bankData, so the current data bank is saved
                // here and restored after the image bank is read.
                int[] saveOffsets = offsets;
                byte[] saveData = bankData;
                readBankFile(s);
                imageOffsets = offsets;
                imageData = bankData;
                offsets = saveOffsets;
                bankData = saveData;
            }
        } else
        {
            // The low 16 bits hold the bank's first resource id, which doubles as its identity;
            // for example, 'a' with first id 120 gives bankNum 120 and file "/a".
            int bankNum = bankSpec & 65535;
            if(currentBank != bankNum)
            {
                // Releases the old bank before reading so the two are not held at once.
                offsets = null;
                bankData = null;
                currentBank = bankNum;
                readBankFile(s);
            }
        }
    }

    /**
     * Bank file layout: a 4-byte little-endian count N, then N+1 little-endian offsets, then the
     * entry bytes; IOException is swallowed and the method returns true in every path that
     * completes.
     */
    private static boolean readBankFile(String s)
    {
        DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(s));
        offsets = null;
        bankData = null;
        try
        {
            int entries = 0;
            entries += in.readByte() & 255;
            entries += (in.readByte() & 255) << 8;
            entries += (in.readByte() & 255) << 16;
            entries += (in.readByte() & 255) << 24;
            // One extra offset is stored so the end of the last entry is known; a count of 3 reads
            // 4 offsets.
            entries++;
            offsets = new int[entries];
            int k;
            for(k = 0; k < offsets.length; k++)
            {
                int offset = 0;
                offset += in.readByte() & 255;
                offset += (in.readByte() & 255) << 8;
                offset += (in.readByte() & 255) << 16;
                offset += (in.readByte() & 255) << 24;
                offsets[k] = offset;
            }

            // The data block spans from the first to the last offset; with offsets 16, 40, 40, 100
            // it is 84 bytes, and entries are addressed as offset minus offsets[0].
            bankData = new byte[offsets[k - 1] - offsets[0]];
            int filled = 0;
            do
            {
                // read may return fewer bytes than asked, so the loop keeps reading until the
                // buffer is full or the stream ends.
                int count = in.read(bankData, filled, bankData.length - filled);
                filled += count;
                if(count == -1)
                {
                    break;
                }
            } while(filled < bankData.length);
            in.close();
        }
        catch(IOException ioexception)
        {
            
        }
        System.gc();
        return true;
    }

    // Index entries are 3 bytes: 16-bit first resource id, then the bank letter.
    // Returns the bank letter in bits 16-23 and the bank's first id in the low 16 bits.
    private static int findEntry(int n)
    {
        byte letter = 0;
        int firstId = 0;
        int high = bankOffsets.length;
        int mid = 0;

        // Walks forward while n is above each entry's id, remembering that id; ids 0, 100, 250 and
        // n = 120 stop at 250, step back to the 100 entry and return its letter with firstId 100.
        while (mid < high)
        {
            int val = (bankIndex[mid * 3] & 255) + ((bankIndex[mid * 3 + 1] & 255) << 8);
            if (n > val)
            {
                firstId = val;
                mid++;
            } else
            {
                if (n < val)
                {
                    // n lies before this entry's id, so it belongs to the previous bank, whose id
                    // is already in firstId.
                    mid--;
                } else
                {
                    firstId = val;
                }

                letter = bankIndex[mid * 3 + 2];
                break;
            }
        }

        return (letter & 255) << 16 | firstId & 65535;
    }

    /**
     * Loads lastOffset+1 consecutive ids starting at n from the image bank and decodes each as an
     * image; baseId is kept so patchImageSet can re-read the raw bytes later.
     */
    public static ImageSet loadImageSet(int n, int lastOffset)
    {
        selectBank(n);
        ImageSet imgSet = new ImageSet(lastOffset + 1);
        for (int i = 0; i < lastOffset + 1; i++)
        {
            byte[] srcData = extractEntry(n + i, imageOffsets, imageData);
            setImage(imgSet, i, Image.createImage(srcData, 0, srcData.length));
        }

        imgSet.baseId = n;
        return imgSet;
    }

    /**
     * Copies the entry out of the current data bank; the id is kept so sizeOf can look the length
     * up again.
     */
    public static ByteReader loadByteReader(int n)
    {
        selectBank(n);
        return new ByteReader(extractEntry(n, offsets, bankData), n);
    }

    /**
     * Recomputes the length from the bank offsets, so the reader's bank must still be loaded.
     */
    public static int sizeOf(ByteReader reader)
    {
        return entryLength(reader.id);
    }

    /**
     * Reads four bytes low byte first and advances pos by 4; bytes 10 27 00 00 (hex) give 10000.
     */
    public static int readLittleEndianInt(ByteReader reader)
    {
        int v = 0;
        v += reader.data[reader.pos++] & 255;
        v += (reader.data[reader.pos++] & 255) << 8;
        v += (reader.data[reader.pos++] & 255) << 16;
        v += (reader.data[reader.pos++] & 255) << 24;
        return v;
    }

    /**
     * Copies len bytes from pos and moves pos past them; there is no bounds check beyond the
     * arraycopy's own.
     */
    public static byte[] readBytes(ByteReader reader, int len)
    {
        byte[] out = new byte[len];
        System.arraycopy(reader.data, reader.pos, out, 0, out.length);
        reader.pos += len;
        return out;
    }

    /**
     * Raw bytes of an image-bank entry, used by patchImageSet to rebuild a PNG.
     */
    private static byte[] loadBytes(int n)
    {
        selectBank(n);
        return extractEntry(n, imageOffsets, imageData);
    }

    /**
     * Example: n = 120 in a bank starting at id 100 gives bankIdx 20 and length table[21] -
     * table[20].
     */
    private static int entryLength(int n)
    {
        int encoded = findEntry(n);
        int bankIdx = n - (encoded & 65535);
        char bankId = (char)(encoded >> 16 & 255);
        // The letter decides whether the image table or the data table is used.
        int table[] = bankId == 'i' ? imageOffsets : offsets;
        // a zero offset marks an empty slot, so the entry ends at the one after it
        return table[table[bankIdx + 1] != 0 ? bankIdx + 1 : bankIdx + 2] - table[bankIdx];
    }

    /**
     * The copy starts at table[bankIdx] - table[0] because bank data begins at the first offset.
     */
    private static byte[] extractEntry(int n, int table[], byte data[])
    {
        byte result[] = new byte[entryLength(n)];
        int bankIdx = n - (findEntry(n) & 65535);
        System.arraycopy(data, table[bankIdx] - table[0], result, 0, result.length);
        return result;
    }

    /**
     * Reads the whole stream one byte at a time; type 2 returns an ImageSet, any other type
     * returns the byte[], and an IOException returns null.
     */
    public static Object loadResource(MIDlet m, final String s, int type)
    {
        try
        {
            InputStream is = m.getClass().getResourceAsStream(s);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            while((b = is.read()) != -1)
            {
                baos.write(b);
            }
            is.close();
            baos.close();

            byte[] data = baos.toByteArray();
            if(type != 2)
            {
                return data;
            }
            return createImageFromBytes(data, 0, data.length);
        }
        catch(final IOException ioexception)
        {
            return null;
        }
    }

    /**
     * Reads the image bank without selectBank, so it must already be loaded. Following the PNG
     * layout, byte 33 is the big-endian length of the chunk after IHDR, and its data starts at 41;
     * this returns those data bytes.
     */
    protected static byte[] loadRawEntry(int n) 
    {
        int bankIdx = n - (findEntry(n) & 65535);
        int start = imageOffsets[bankIdx] - imageOffsets[0] + 33;
        byte palette[] = new byte[(imageData[start + 0] & 255) << 24 | (imageData[start + 1] & 255) << 16 | (imageData[start + 2] & 255) << 8 | imageData[start + 3] & 255];
        System.arraycopy(imageData, imageOffsets[bankIdx] - imageOffsets[0] + 41, palette, 0, palette.length);
        return palette;
    }

    /**
     * Builds the standard reflected CRC-32 table (polynomial EDB88320) that PNG chunk checksums
     * use, shifting each byte value eight times.
     */
    private static void initCrcTable()
    {
        crcTable = new int[256];
        for(int i = 0; i < 256; i++)
        {
            int crc = i;
            int bit = 8;
            do
            {
                if(bit <= 0)
                {
                    break;
                }
                crc = (crc & 1) != 1 ? crc >>> 1 : 0xedb88320 ^ crc >>> 1;
                bit--;
            } while(true);
            crcTable[i] = crc;
        }
    }

    /**
     * Table-driven CRC-32 starting from all ones and inverted at the end, matching PNG;
     * initCrcTable must have run.
     */
    private static int crc32(byte data[], int offset, int len)
    {
        int crc = -1;
        do
        {
            if(len == 0)
            {
                break;
            }
            crc = crc >>> 8 ^ crcTable[(crc ^ data[offset]) & 255];
            offset++;
            len--;
        } while(true);
        return ~crc;
    }

    public static boolean isMuted()
    {
        return muted;
    }

    /**
     * Returns the new muted state.
     */
    public static boolean toggleMute()
    {
        return setMuted(!muted);
    }

    /**
     * Muting a non-looping track stops and releases the player; a looping track is only stopped so
     * unmuting can prefetch and restart it forever. Exceptions are swallowed, and the resulting
     * flag is returned.
     */
    public static synchronized boolean setMuted(boolean mute)
    {
        try
        {
            if(mute)
            {
                muted = true;
                if(!looping)
                {
                    stopPlayer();
                } else
                if(player != null)
                {
                    player.stop();
                }
            } else
            {
                muted = false;
                if(looping)
                {
                    player.prefetch();
                    player.setLoopCount(-1);
                    player.start();
                }
            }
        }
        catch(Exception exception) { }
        return muted;
    }

    /**
     * Starts only when unmuted and either no player exists or its state is CLOSED (0) or
     * PREFETCHED (300), so a request during a started track is dropped.
     */
    public static synchronized void playMidi(MIDlet m, String s)
    {
        try
        {
            if(!muted && (player == null || player.getState() == 0 || player.getState() == 300))
            {
                stopPlayer();
                // The listener is attached before prefetch so it also receives events from
                // start-up.
                player = Manager.createPlayer(m.getClass().getResourceAsStream(s), "audio/midi");
                if(playerListener != null)
                {
                    player.addPlayerListener(playerListener);
                }
                player.prefetch();
                // A loop count of -1 repeats without end; 1 plays once.
                player.setLoopCount(looping ? -1 : 1);
                player.start();
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Each release step has its own try so one failing call does not skip the later steps; the
     * field is cleared in all cases.
     */
    public static synchronized void stopPlayer()
    {
        if(player != null)
        {
            try
            {
                player.stop();
            }
            catch(Exception exception) { }
            try
            {
                player.deallocate();
            }
            catch(Exception exception) { }
            try
            {
                player.close();
            }
            catch(Exception exception) { }
            try
            {
                if(playerListener != null)
                {
                    player.removePlayerListener(playerListener);
                }
            }
            catch(Exception exception) { }
            player = null;
        }
    }

    /**
     * Order matters: the header needs the MIDlet, and the CRC table must exist before any palette
     * patch.
     */
    public static void initEngine(MIDlet m, int sw, int sh, int bufferWidth, int bufferHeight, int maxLayers)
    {
        loadHeader(m);
        random = new Random();
        initCrcTable();
        screenWidth = sw;
        screenHeight = sh;
        initLayers(maxLayers, bufferWidth, bufferHeight);
    }

    /**
     * Clears what initEngine set up, stopping sound first.
     */
    public static void shutdown()
    {
        stopPlayer();
        random = null;
        sineTable = null;
        bitBuffer = null;
        crcTable = null;
        releaseLayers();
        unload();
    }

    /**
     * Opens or creates the "savCJ" store; an empty store is first seeded with data as the
     * defaults. Record 1 is then copied back over data, and if it is shorter than data the
     * arraycopy throws, the exception is swallowed and data is left as passed.
     */
    public static void loadRecord(byte data[])
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("savCJ", true);
            if(rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            }
            byte out[] = rs.getRecord(1);
            rs.closeRecordStore();
            System.arraycopy(out, 0, data, 0, data.length);
            System.gc();
        }
        catch(Exception exception) { }
    }

    /**
     * The first save adds record 1 and later saves overwrite it; failures are swallowed.
     */
    public static void saveRecord(byte data[])
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("savCJ", true);
            if(rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            } else
            {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            System.gc();
        }
        catch(Exception exception) { }
    }

    /**
     * Both paths clip to the w by h target and then restore the caller's clip. With no transform,
     * the whole image is drawn shifted instead of using drawRegion, so srcX 16 and srcY 8 place
     * source pixel (16,8) at (x,y); anchor is ignored in that case.
     */
    public static void drawImageRegion(Graphics graphics, ImageSet imageset, int x, int y, int anchor, int srcX, int srcY, int w,
            int h, int transform)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.clipRect(x, y, w, h);
        if(transform == 0)
        {
            graphics.drawImage(imageset.images[0], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        } else
        {
            graphics.drawRegion(imageset.images[0], srcX, srcY, w, h, transform, x, y, anchor);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Drops the map's references and decrements layerCount; the layer buffer itself is kept.
     */
    public static void releaseMap(TileMap tilemap)
    {
        tilemap.cells = null;
        tilemap.params = null;
        tilemap.tileset = null;
        layerCount--;
    }

    /**
     * The Graphics returned for the scratch buffer is not stored.
     */
    private static void initLayers(int maxLayers, int bufferWidth, int bufferHeight)
    {
        layerImages = new ImageSet[maxLayers];
        layerGraphics = new Graphics[maxLayers];
        layerOffsets = new int[maxLayers];
        scratchBuffer = createBuffer(bufferWidth, bufferHeight);
        scratchBuffer.images[0].getGraphics();
    }

    private static void releaseLayers()
    {
        if(layerImages != null)
        {
            for(int i = 0; i < layerImages.length; i++)
            {
                releaseImageSet(layerImages[i]);
                layerGraphics[i] = null;
                layerImages[i] = null;
            }

        }
        layerImages = null;
        layerGraphics = null;
        layerOffsets = null;
        releaseImageSet(scratchBuffer);
        scratchBuffer = null;
    }

    /**
     * Rounds the buffer up to whole tiles and adds two spare tiles on each axis for scrolling;
     * width 176 with 16-pixel tiles gives (11 + 2) * 16 = 208.
     */
    public static void createLayer(int layer, int width, int height, int tw, int th)
    {
        int w = ((width + tw - 1) / tw + 2) * tw;
        int h = ((height + th - 1) / th + 2) * th;
        layerImages[layer] = createBuffer(w, h);
        layerGraphics[layer] = layerImages[layer].images[0].getGraphics();
        layerOffsets[layer] = 0;
    }

    /**
     * Cells are row-major with params[0] tiles per row; the low byte is the tile number and the
     * high byte the orientation.
     */
    public static int getCell(TileMap m, int x, int y)
    {
        return m.cells[y * m.params[0] + x] & 255;
    }

    /**
     * Only nonzero tiles are drawn, so setting tile 0 does not erase the buffer. The buffer
     * position is the tile's offset from the tile-aligned viewport plus the origin
     * (params[16],[17]), wrapped by the buffer size. Example: tw 16, x 5, viewport x 37, origin
     * 100, lw 208 gives (100 + (80 - 32) + 208) % 208 = 148.
     */
    public static void setCell(TileMap m, int x, int y, int tile, int orient, boolean redraw)
    {
        m.cells[y * m.params[0] + x] = (short)((orient & 255) << 8 | tile & 255);
        if(redraw && tile != 0)
        {
            int layer = m.params[12];
            int lw = layerImages[layer].images[0].getWidth();
            int lh = layerImages[layer].images[0].getHeight();
            int tw = m.params[2];
            int th = m.params[3];
            int dx = x * tw;
            int dy = y * th;
            int scrX = m.params[4] / tw * tw;
            int scrY = m.params[5] / th * th;
            drawTile(m, (m.params[16] + (dx - scrX) + lw) % lw, (m.params[17] + (dy - scrY) + lh) % lh, tile & 255, orient & 255);
        }
    }

    /**
     * A width wider than the screen is cut to the screen and x moves right by the excess; width
     * 200 on a 176 screen adds 24 to x.
     */
    public static void setViewport(TileMap m, int newX, int newY, int width, int height)
    {
        if(width > screenWidth)
        {
            newX += width - screenWidth;
            width = screenWidth;
        }
        if(height > screenHeight)
        {
            newY += height - screenHeight;
            height = screenHeight;
        }
        // 0x7fffffff in params[10] is kept as the previous x, so updateViewport sees a jump far
        // larger than a tile and redraws the whole view.
        if(m.params[10] != 0x7fffffff)
        {
            m.params[10] = m.params[4];
            m.params[11] = m.params[5];
        }
        m.params[4] = newX;
        m.params[5] = newY;
        m.params[6] = width;
        m.params[7] = height;
        updateViewport(m);
    }

    /**
     * Copies the wrap-around buffer to the screen in up to four pieces. Starting at origin
     * (params[16],[17]), params[18] by params[19] is the part up to the buffer's right and bottom
     * edges, and params[20] and params[21] are the wrapped remainders taken from column or row 0.
     * Example: lw 208, origin x 160, width 176 gives 48 + 128.
     */
    public static void drawMap(TileMap m, Graphics graphics, int dstX, int dstY)
    {
        if((m.params[15] & 2) != 0)
        {
            if(dstX < 0)
            {
                dstX = 0;
            }
            if(dstY < 0)
            {
                dstY = 0;
            }
            int layer = m.params[12];
            if(m.params[18] > 0 && m.params[19] > 0)
            {
                drawImageRegion(graphics, layerImages[layer], dstX, dstY, Graphics.TOP | Graphics.LEFT, m.params[16], m.params[17],  m.params[18], m.params[19], 0);
            }
            if(m.params[18] > 0 && m.params[21] > 0)
            {
                drawImageRegion(graphics, layerImages[layer], dstX, dstY + m.params[19],  Graphics.TOP | Graphics.LEFT, m.params[16], 0,  m.params[18], m.params[21], 0);
            }
            if(m.params[20] > 0 && m.params[21] > 0)
            {
                drawImageRegion(graphics, layerImages[layer], dstX + m.params[18], dstY + m.params[19], Graphics.TOP | Graphics.LEFT, 0, 0,  m.params[20], m.params[21], 0);
            }
            if(m.params[20] > 0 && m.params[19] > 0)
            {
                drawImageRegion(graphics, layerImages[layer], dstX + m.params[18], dstY,  Graphics.TOP | Graphics.LEFT, 0, m.params[17], m.params[20], m.params[19], 0);
            }
            // Drag mode draws without the visibility test, and only for one frame; the flag is
            // cleared here.
            m.params[15] &= ~2;
        } else
        if(m.params[4] + m.params[6] > 0 && m.params[5] + m.params[7] > 0 && m.params[4] < m.params[8] && m.params[5] < m.params[9])
        {
            // When the viewport starts left of or above the map, the destination shifts so the map
            // edge lands at its true screen position.
            if(m.params[4] < 0)
            {
                dstX -= m.params[4];
            }
            if(m.params[5] < 0)
            {
                dstY -= m.params[5];
            }
            if(dstX < 0)
            {
                dstX = 0;
            }
            if(dstY < 0)
            {
                dstY = 0;
            }
            int layer = m.params[12];
            if(m.params[18] > 0 && m.params[19] > 0)
            {
                drawImageRegion(graphics, layerImages[layer], dstX, dstY, Graphics.TOP | Graphics.LEFT, m.params[16], m.params[17],  m.params[18], m.params[19], 0);
            }
            if(m.params[18] > 0 && m.params[21] > 0)
            {
                drawImageRegion(graphics, layerImages[layer], dstX, dstY + m.params[19],  Graphics.TOP | Graphics.LEFT, m.params[16], 0,  m.params[18], m.params[21], 0);
            }
            if(m.params[20] > 0 && m.params[21] > 0)
            {
                drawImageRegion(graphics, layerImages[layer], dstX + m.params[18], dstY + m.params[19], Graphics.TOP | Graphics.LEFT, 0, 0,  m.params[20], m.params[21], 0);
            }
            if(m.params[20] > 0 && m.params[19] > 0)
            {
                drawImageRegion(graphics, layerImages[layer], dstX + m.params[18], dstY,  Graphics.TOP | Graphics.LEFT, 0, m.params[17], m.params[20], m.params[19], 0);
            }
        }
    }

    /**
     * Sets flag bit 2 and the scroll direction that updateViewport uses in place of the position
     * change.
     */
    public static void setDragOffset(TileMap m, int offsetX, int offsetY)
    {
        m.params[15] |= 2;
        m.params[28] = offsetX;
        m.params[29] = offsetY;
    }

    /**
     * Does nothing when the viewport is outside the map or has not moved. Outside drag mode it
     * clamps to the map and records the clamped sides in edges (1 left, 2 right, 4 bottom, 8 top).
     * A jump of more than one tile redraws everything; smaller moves scroll incrementally.
     */
    private static void updateViewport(TileMap m)
    {
        int tw = m.params[2];
        int th = m.params[3];
        int px = m.params[4];
        int py = m.params[5];
        int pw = m.params[6];
        int ph = m.params[7];
        int edges = 0;
        if(px < m.params[8] && py < m.params[9] && px + pw > 0 && py + ph > 0)
        {
            int changeX = px - m.params[10];
            int changeY = py - m.params[11];
            if(changeX == 0 && changeY == 0)
            {
                return;
            }
            if((m.params[15] & 2) == 0)
            {
                if(px < 0)
                {
                    pw += px;
                    px = 0;
                    edges |= 1;
                }
                if(py < 0)
                {
                    ph += py;
                    py = 0;
                    edges |= 8;
                }
                if(px + pw >= m.params[8])
                {
                    pw = m.params[8] - px;
                    edges |= 2;
                }
                if(py + ph >= m.params[9])
                {
                    ph = m.params[9] - py;
                    edges |= 4;
                }
            }
            boolean drawn;
            if((m.params[15] & 2) == 0 && (absValue(changeX) > tw || absValue(changeY) > th))
            {
                redrawRegion(m, px, py, pw, ph);
                drawn = true;
            } else
            {
                if((m.params[15] & 2) != 0)
                {
                    // In drag mode the stored drag offset replaces the real change and moves the
                    // drawn bound on the side it points to, which controls whether scrollTiles
                    // draws a new column or row.
                    if((changeX = m.params[28]) > 0)
                    {
                        m.params[24] = ((px + pw) / tw) * tw;
                    } else
                    if(changeX < 0)
                    {
                        m.params[22] = (px / tw) * tw;
                    }
                    if((changeY = m.params[29]) > 0)
                    {
                        m.params[25] = ((py + ph) / th) * th;
                    } else
                    if(changeY < 0)
                    {
                        m.params[23] = (py / th) * th;
                    }
                }
                drawn = scrollTiles(m, changeX, changeY, px, py, pw, ph, edges);
            }
            // params[22] to [25] hold the tile-aligned bounds already drawn; px 37, pw 176 and tw
            // 16 give left 32 and right (37 + 176 + 15) / 16 * 16 = 224.
            if(drawn)
            {
                m.params[22] = (px / tw) * tw;
                m.params[23] = (py / th) * th;
                m.params[24] = ((px + pw + tw - 1) / tw) * tw;
                m.params[25] = ((py + ph + th - 1) / th) * th;
            }
            // The previous position is stored only after a redraw or scroll, so the next call
            // measures its change from here.
            m.params[10] = px;
            m.params[11] = py;
            return;
        } else
        {
            return;
        }
    }

    /**
     * Redraws every tile that covers the viewport, starting at params[26],[27] rounded up to whole
     * tiles; rows and columns wrap around the map by its size.
     */
    private static void redrawRegion(TileMap m, int px, int py, int pw, int ph)
    {
        int tw = m.params[2];
        int th = m.params[3];
        int startColTile = px / tw;
        int endColTile = (px + pw - 1) / tw;
        int startRowTile = py / th;
        int endRowTile = (py + ph - 1) / th;
        m.params[16] = ((m.params[26] + tw - 1) / tw) * tw;
        m.params[17] = ((m.params[27] + th - 1) / th) * th;
        int ty = m.params[17];
        for(int row = startRowTile; row <= endRowTile; ty =  ty + th)
        {
            int tx = m.params[16];
            int rowOff = ((row + m.params[1]) % m.params[1]) * m.params[0];
            for(int col = startColTile; col <= endColTile; tx =  tx + tw)
            {
                int wrappedCol = (col + m.params[0]) % m.params[0];
                short cell = m.cells[rowOff + wrappedCol];
                drawTile(m, tx, ty, cell & 255, (cell & 65280) >> 8);
                col++;
            }

            row++;
        }

        if((m.params[15] & 2) != 0)
        {
            if(px - m.params[8] <= 0)
            {
                px +=  m.params[8];
            }
            if(py - m.params[9] <= 0)
            {
                py +=  m.params[9];
            }
        }
        // Moves the origin by the sub-tile part of the viewport so drawMap starts at the exact
        // pixel; origin 0 with px 37 and tw 16 gives 5.
        m.params[16] +=  px % tw;
        m.params[17] +=  py % th;
        // Right after a full redraw the view is one unsplit piece, so both wrapped remainders are
        // zero.
        m.params[18] = pw;
        m.params[19] = ph;
        m.params[21] = m.params[20] = 0;
    }

    // Shifts the wrap-around layer origin and draws only the newly exposed column and row of tiles.
    private static boolean scrollTiles(TileMap m, int dx, int dy, int px, int py, int pw, int ph, int edges)
    {
        int layer = m.params[12];
        int startColTile = 0;
        int startRowTile = 0;
        int startX = 0;
        int startY = 0;
        boolean scrolled = false;
        boolean drawCol = false;
        boolean drawRow = false;
        int tw = m.params[2];
        int th = m.params[3];
        int lw = layerImages[layer].images[0].getWidth();
        int lh = layerImages[layer].images[0].getHeight();
        // Moves the origin by the change, wrapped by the buffer size; lw 208, origin 200 and dx 12
        // give 4.
        m.params[16] = (m.params[16] + dx + lw) % lw;
        m.params[17] = (m.params[17] + dy + lh) % lh;
        if(dx > 0)
        {
            // A new column is drawn only once the view passes the right drawn bound and the right
            // side is not clamped; it is the tile at px+pw, placed pw pixels past the origin.
            drawCol = px >= m.params[24] - pw && (edges & 2) == 0;
            startColTile = ((px + pw) / tw + m.params[0]) % m.params[0];
            startX = (m.params[16] + pw + lw) % lw;
        } else
        if(dx < 0)
        {
            drawCol = px < m.params[22] && (edges & 1) == 0;
            startColTile = (px / tw + m.params[0]) % m.params[0];
            startX = m.params[16];
        }
        if(dx != 0)
        {
            // Splits the width at the buffer edge; lw 208, origin 100 and pw 176 give 108 before
            // the edge and 68 wrapped.
            m.params[18] = lw - m.params[16];
            if(m.params[18] >= pw)
            {
                m.params[18] = pw;
                m.params[20] = 0;
            } else
            {
                m.params[20] = pw - m.params[18];
            }
            if(drawCol)
            {
                startRowTile = py / th;
                int endRowTile = (py + ph - 1) / th;
                startY = m.params[17];
                int row = startRowTile;
                while(row <= endRowTile)
                {
                    int rowOffset = (row + m.params[1]) % m.params[1] * m.params[0];
                    short cell = m.cells[rowOffset + startColTile];
                    drawTile(m, startX, startY, cell & 255, (cell & 65280) >> 8);
                    startY = (startY + th + lh) % lh;
                    row++;
                }

                scrolled = true;
            }
        }
        if(dy > 0)
        {
            // Same rule as for columns, using the bottom drawn bound and the bottom clamp bit.
            drawRow = py >= m.params[25] - ph && (edges & 4) == 0;
            startRowTile = ((py + ph) / th + m.params[1]) % m.params[1];
            startY = (m.params[17] + ph + lh) % lh;
        } else
        if(dy < 0)
        {
            drawRow = py < m.params[23] && (edges & 8) == 0;
            startRowTile = (py / th + m.params[1]) % m.params[1];
            startY = m.params[17];
        }
        if(dy != 0)
        {
            m.params[19] = lh - m.params[17];
            if(m.params[19] >= ph)
            {
                m.params[19] = ph;
                m.params[21] = 0;
            } else
            {
                m.params[21] = ph - m.params[19];
            }
            if(drawRow)
            {
                int firstCol = px / tw;
                int lastCol = (px + pw - 1) / tw;
                startX = m.params[16];
                int rowOffset = startRowTile * m.params[0];
                int col = firstCol;
                while(col <= lastCol)
                {
                    int wrappedCol = (col + m.params[0]) % m.params[0];
                    short cell = m.cells[rowOffset + wrappedCol];
                    drawTile(m, startX, startY, cell & 255, (cell & 65280) >> 8);
                    startX = (startX + tw + lw) % lw;
                    col++;
                }

                scrolled = true;
            }
        }
        // true means a column or row was drawn, which makes updateViewport reset the drawn bounds.
        return scrolled;
    }

    private static void drawTile(TileMap m, int x, int y, int tileId, int flip)
    {
        // Tile numbers are 1-based, so 0 is an empty cell and draws nothing.
        if(--tileId < 0)
        {
            return;
        }
        int tw = m.params[2];
        int th = m.params[3];
        int targetLayer = m.params[12];
        // The target is snapped down to the tile grid of the layer buffer.
        int tx = (x / tw) * tw;
        int ty = (y / th) * th;
        // The tileset is a sheet read row by row; with width 128 and tw 16, tile number 11 (index
        // 10) comes from (32,16).
        int tilesPerRow = m.tileset.images[0].getWidth() / tw;
        int srcX = (tileId % tilesPerRow) * tw;
        int srcY = (tileId / tilesPerRow) * th;
        // Only the low two bits of the orientation are used as the Sprite transform, so just
        // transforms 0 to 3 can occur.
        layerGraphics[targetLayer].drawRegion(m.tileset.images[0], srcX, srcY, tw, th, flip & 3, tx, ty, Graphics.TOP | Graphics.LEFT);
    }

    private static void setImage(ImageSet imgSet, int idx, Image img)
    {
        imgSet.images[idx] = img;
    }

    /**
     * Clears each image reference and the array, leaving the ImageSet object empty.
     */
    public static void releaseImageSet(ImageSet imgSet)
    {
        if(imgSet != null)
        {
            if(imgSet.images != null)
            {
                for(int i = 0; i < imgSet.images.length; i++)
                {
                    imgSet.images[i] = null;
                }

                imgSet.images = null;
            }
        }
    }

    private static ImageSet createBuffer(int w, int h)
    {
        ImageSet imgSet = new ImageSet(1);
        setImage(imgSet, 0, Image.createImage(w, h));
        return imgSet;
    }

    private static ImageSet createImageFromBytes(byte buf[], int off, int len)
    {
        ImageSet imgSet = new ImageSet(1);
        setImage(imgSet, 0, Image.createImage(buf, off, len));
        return imgSet;
    }

    /**
     * Rebuilds every image of the set from its original bank bytes with the palette patched; any
     * exception returns the original set unchanged.
     */
    public static ImageSet patchImageSet(ImageSet imgSet, byte patch[], int patchLen)
    {
        try
        {
            int length = imgSet.images.length;
            ImageSet newSet = new ImageSet(length);
            for(int i = 0; i < length; i++)
            {
                byte[] src = loadBytes(imgSet.baseId + i);
                byte[] patched = patchBytes(src, patch, patchLen);
                setImage(newSet, i, Image.createImage(patched, 0, patched.length));
            }
            return newSet;
        }
        catch(Exception exception)
        {
            return imgSet;
        }
    }

    // Replaces the PNG palette data at offset 41 and recomputes its CRC; unless patchLen is -1,
    // also inserts a tRNS chunk with patchLen opaque entries at offset 93.
    private static byte[] patchBytes(byte src[], byte patch[], int patchLen)
    {
        byte[] chunk;
        byte[] out;
        int offset;
        // Big-endian length of the palette chunk at byte 33; patch must hold at least that many
        // bytes.
        int origLen = ((src[33] & 255) << 24) + ((src[34] & 255) << 16) + ((src[35] & 255) << 8) + (src[36] & 255);
        if(patchLen == -1)
        {
            out = new byte[src.length];
            System.arraycopy(src, 0, out, 0, src.length);
            System.arraycopy(patch, 0, out, 41, origLen);
        } else
        {
            // Chunk size is 4 length + 4 type + (patchLen + 1) data + 4 CRC bytes.
            chunk = new byte[13 + patchLen];
            for(int i = 0; i < chunk.length; i++)
            {
                chunk[i] = 0;
            }

            // Only the low length byte is written, and the type bytes spell tRNS.
            chunk[3] = (byte)(1 + patchLen);
            chunk[4] = 116;
            chunk[5] = 82;
            chunk[6] = 78;
            chunk[7] = 83;
            // patchLen entries are set fully opaque, followed by one fully transparent entry.
            for(offset = 8; offset < 8 + patchLen; offset++)
            {
                chunk[offset] = -1;
            }

            chunk[offset] = 0;
            out = new byte[src.length + chunk.length];
            // 93 is the end of the palette chunk when it holds 48 bytes (16 colours): 41 + 48 + 4
            // CRC bytes.
            System.arraycopy(src, 0, out, 0, 93);
            System.arraycopy(chunk, 0, out, 93, chunk.length);
            System.arraycopy(src, 93, out, 93 + chunk.length, src.length - 93);
            // The palette lies before the insertion point, so it is written at 41 after the
            // splice.
            System.arraycopy(patch, 0, out, 41, origLen);
            // The CRC covers the chunk type and data, starting at byte 4.
            int crc = crc32(chunk, 4, chunk[3] + 4);
            out[93 + chunk.length - 4] = (byte)((crc & 0xff000000) >> 24);
            out[93 + chunk.length - 3] = (byte)((crc & 0xff0000) >> 16);
            out[93 + chunk.length - 2] = (byte)((crc & 65280) >> 8);
            out[93 + chunk.length - 1] = (byte)(crc & 255);
        }
        // The palette CRC covers its type (from 37) and data, and is written big-endian right
        // after the data.
        int outCrc = crc32(out, 37, origLen + 4);
        out[41 + origLen] = (byte)((outCrc & 0xff000000) >> 24);
        out[41 + origLen + 1] = (byte)((outCrc & 0xff0000) >> 16);
        out[41 + origLen + 2] = (byte)((outCrc & 65280) >> 8);
        out[41 + origLen + 3] = (byte)(outCrc & 255);
        return out;
    }

    /**
     * Writes val big-endian into three-byte slot index; index 2 with 012345 (hex) fills bytes 6 to
     * 8 with 01 23 45.
     */
    public static void writeInt24(byte buf[], int index, int val)
    {
        int base = 3 * index;
        buf[base + 0] = (byte)((val & 0xff0000) >> 16);
        buf[base + 1] = (byte)((val & 65280) >> 8);
        buf[base + 2] = (byte)(val & 255);
    }

    public static int absValue(int val)
    {
        return Math.abs(val);
    }

    public static int nextRandom()
    {
        return random.nextInt();
    }

    // 256 steps per full turn; the table holds the first quarter wave.
    private static int sineLookup(int angle)
    {
        // Negative angles fold like positive ones. Example: 200 becomes 56 and returns
        // sineTable[56], and 100 returns -sineTable[28].
        angle = Math.abs(angle) & 0xff;
        if(angle > 128)
        {
            angle = 256 - angle;
        }
        if(angle > 64)
        {
            return -sineTable[128 - angle];
        } else
        {
            return sineTable[angle];
        }
    }

    public static int cosLookup(int angle)
    {
        // Shifts the angle by a quarter turn (64 steps); angle 100 gives -36, which sineLookup
        // folds to 36.
        int cosAngle = 64 - (angle & 0xff);
        return sineLookup(cosAngle);
    }

    public static int mulSine(long val, int angle)
    {
        // The multiply is done in long to avoid overflow before the 16-bit shift.
        return (int)(val * sineLookup(angle) >> 16);
    }

    public static int mulCos(long val, int angle)
    {
        return (int)(val * sineLookup(64 - (angle & 0xff)) >> 16);
    }

    /**
     * Only the first table is kept.
     */
    protected static void setSineTable(int table[], int unused1[], int unused2[])
    {
        sineTable = table;
    }

    public static void setBitBuffer(byte buf[])
    {
        bitBuffer = buf;
        // Starts reading and writing at the first bit.
        bitPos = 0;
    }

    public static void setBitPos(int pos)
    {
        bitPos = pos;
    }

    /**
     * Reads numBits most significant bit first; byte B4 hex (10110100) at bit 0 with numBits 3
     * returns 5 and leaves bitPos at 3.
     */
    public static int readBits(int numBits)
    {
        int val = 0;
        int bit = 1;
        do
        {
            if(bit > numBits)
            {
                break;
            }
            int bytePos = bitPos >> 3;
            int bitIdx = bitPos - (bytePos << 3);
            int bitVal = (bitBuffer[bytePos] >> 7 - bitIdx) & 1;
            val += bitVal << numBits - bit;
            bitPos++;
            bit++;
        } while(true);
        return val;
    }

    /**
     * Writes the low numBits of val most significant bit first, setting or clearing each bit so
     * the other bits stay as they were.
     */
    public static void writeBits(int val, int numBits)
    {
        for(int i = 1; i <= numBits; i++)
        {
            int bytePos = bitPos >> 3;
            int bitPosInByte = bitPos - (bytePos << 3);
            byte mask = (byte)(1 << 7 - bitPosInByte);
            if((val & 1 << numBits - i) != 0)
            {
                bitBuffer[bytePos] = (byte)(bitBuffer[bytePos] | mask);
            } else
            {
                bitBuffer[bytePos] = (byte)(bitBuffer[bytePos] & ~mask);
            }
            bitPos++;
        }

    }

    /**
     * The listed codes are returned unchanged; all others go through mapKeyAlt.
     */
    public static int mapKeyCode(int key)
    {
        if(key == 9 || key == Canvas.KEY_POUND || key == Canvas.KEY_STAR || key == Canvas.KEY_NUM0 || key == Canvas.KEY_NUM1
                || key == Canvas.KEY_NUM9 || key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM7 || key == 10 || key == 11
                || key == 12 || key == -5000 || key == -202 || key == -203)
        {
            return key;
        } else
        {
            return mapKeyAlt(key);
        }
    }

    /**
     * Digit keys 2, 4, 5, 6, 8 and codes -1 to -5 become game actions; any other code is returned
     * unchanged.
     */
    private static int mapKeyAlt(int key)
    {
        switch(key)
        {
            default:
                break;
            case Canvas.KEY_NUM2:
            case -1:
                return Canvas.UP;

            case Canvas.KEY_NUM6:
            case -4:
                return Canvas.RIGHT;

            case Canvas.KEY_NUM4:
            case -3:
                return Canvas.LEFT;

            case Canvas.KEY_NUM8:
            case -2:
                return Canvas.DOWN;

            case Canvas.KEY_NUM5:
            case -5:
                return Canvas.FIRE;
        }
        return key;
    }

    static 
    {
        midlet = null;
        bankOffsets = null;
        bankIndex = null;
        offsets = null;
        bankData = null;
        imageOffsets = null;
        imageData = null;
        crcTable = null;
        player = null;
        // Sound starts muted, so playMidi does nothing until setMuted(false) is called.
        muted = true;
        looping = false;
        playerListener = null;
        layerCount = 0;
        scratchBuffer = null;
        random = null;
    }
}
