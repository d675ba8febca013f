import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileMap2 {

   static char[] textChars;
   static int[] textOffsets;
   static int languageIndex;

   static Object[] animData = new Object[24];
   private static ImageSet[] animImages = new ImageSet[24];

   static int activeMap;
   static int viewLayer;
   static int mapLayerCount;
   static int[] sysMapInfo = new int[44];
   static byte[] tilemapBuf;
   static TileMap[] layerTiles;
   static short[] mapObjects;
   static int mapObjectCount;
   static int levelEvent = -1;
   static int levelMusic = -1;
   static int hitIndex = -1;
   static int hitData = -1;
   static int actionCode = -1;
   static int cameraX;
   static int cameraY;
   static int scrollTop;
   static int baseY;
   static int gapY;
   static int playAreaX;
   static int playAreaY;
   static int playAreaW;
   static int playAreaH;
   static int shakeX;
   static int shakeY;
   static int fadeTimer;
   private static int fadeLevel;

   static int input;
   static int keyMode;
   static int keyCode;
   static boolean keyPending;
   static int touchMode;

   static int screenWidth;
   static int screenHeight;
   static int viewX;
   static int viewY;
   static int viewWidth;
   static int viewHeight;

   static int dialogState = 30;
   static int dialogFlags;
   static int dialogAnswer;
   static int dialogResult;
   static int dialogHint = -1;
   static int dialogEvent;
   static Object dialogData;
   private static int[] dialogIndex;
   private static char[] dialogMarks;
   private static int dialogPage;
   private static int dialogChoice;
   private static boolean dialogNext;

   static int frameCounter;

   private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   // a substituted argument shorter than its '~' run leaves this behind; it is never drawn
   private static final char FILLER = '\u0001';


   static byte[] loadBytes(int id)
   {
      return GameCore.loadByteReader(id).data;
   }


   static short[] loadShorts(int id)
   {
      byte[] data = loadBytes(id);
      short[] values = new short[data.length >> 1];

      for(int i = 0; i < values.length; i++)
         values[i] = (short) readShort(data, i << 1);

      return values;
   }


   static int[] loadInts(int id)
   {
      byte[] data = loadBytes(id);
      int[] values = new int[data.length >> 2];

      for(int i = 0; i < values.length; i++)
         values[i] = readInt(data, i << 2);

      return values;
   }


   // the entry holds one block of strings per language: u8 count, u32 offsets, then u16 n, n lengths, chars
   static void loadTexts(int id)
   {
      byte[] data = loadBytes(id);
      int pos = readInt(data, 1 + 4 * languageIndex);
      int count = readShort(data, pos) & 0xffff;
      int chars = pos + 2 + 2 * count;
      textOffsets = new int[count];
      int start = 0;

      for(int i = 0; i < count; i++)
      {
         int length = readShort(data, pos + 2 + 2 * i) & 0xffff;
         textOffsets[i] = length << 16 | start;
         start += length;
      }

      textChars = new char[start];

      for(int i = 0; i < start; i++)
         textChars[i] = (char) (data[chars + i] & 0xff);
   }


   static void unloadTexts()
   {
      textChars = null;
      textOffsets = null;
   }


   static void setTextTable(char[] chars, int[] offsets)
   {
      textChars = chars;
      textOffsets = offsets;
   }


   static int fontHeight(int font)
   {
      return TileMap2.font.getHeight();
   }


   static int drawChar(Graphics g, char c, int x, int y, int font, int width)
   {
      int advance = c >= '\u00b0' && c <= '\u00b3' ? 7 : c == FILLER ? 0 : TileMap2.font.charWidth(c);

      if(width > 0)
         x += width - advance >> 1;

      if(g != null && advance > 0)
      {
         int left = viewX + x;
         int top = viewY + y;

         if(c >= '\u00b0' && c <= '\u00b3')
         {
            // arrows: \u00b0 down, \u00b1 right, \u00b2 up, \u00b3 left
            int mid = top + (fontHeight(font) >> 1);
            g.setColor(0xffffff);

            if(c == '\u00b0')
               g.fillTriangle(left, mid - 3, left + 6, mid - 3, left + 3, mid + 3);
            else if(c == '\u00b2')
               g.fillTriangle(left, mid + 3, left + 6, mid + 3, left + 3, mid - 3);
            else if(c == '\u00b1')
               g.fillTriangle(left, mid - 3, left, mid + 3, left + 6, mid);
            else
               g.fillTriangle(left + 6, mid - 3, left + 6, mid + 3, left, mid);
         }
         else
         {
            g.setFont(TileMap2.font);
            g.setColor(0);
            g.drawChar(c, left + 1, top + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawChar(c, left, top, Graphics.TOP | Graphics.LEFT);
         }
      }

      return x + advance;
   }


   private static int drawChars(Graphics g, char[] chars, int start, int end, int x, int y)
   {
      for(int i = start; i < end; i++)
         x = drawChar(g, chars[i], x, y, 0, -1);

      return x;
   }


   static int drawNumber(Graphics g, int value, int x, int y, int minDigits, int width, int font)
   {
      char[] digits = numberChars(value, minDigits);
      return drawChars(g, digits, 0, digits.length, x, y);
   }


   private static char[] numberChars(int value, int minDigits)
   {
      StringBuffer buffer = new StringBuffer().append(value);

      while(buffer.length() < minDigits)
         buffer.insert(0, '0');

      return buffer.toString().toCharArray();
   }


   static int measureText(int font, int textId)
   {
      int start = textOffsets[textId] & 0xffff;
      return drawChars(null, textChars, start, start + (textOffsets[textId] >> 16), 0, 0);
   }


   // wraps entries textId.. into lines; format: count << 24 | max lines << 16 | wrap width
   static int drawText(Graphics g, int textId, int x, int y, int align, int format, int firstLine, int font)
   {
      int count = format >>> 24;
      int maxLines = format >> 16 & 0xff;
      int wrap = format & 0xffff;
      int lineHeight = fontHeight(font) + (align >> 8);

      if(count == 0xff || textId + count > textOffsets.length)
         count = textOffsets.length - textId;
      else if(count == 0)
         count = 1;

      if(firstLine < 0)
         firstLine = 0;

      int[] lines = new int[64];
      int total = 0;

      for(int entry = textId; entry < textId + count; entry++)
      {
         int pos = textOffsets[entry] & 0xffff;
         int end = pos + (textOffsets[entry] >> 16);

         do
         {
            int cut = end;

            if(wrap > 0 && drawChars(null, textChars, pos, end, 0, 0) > wrap)
            {
               // break at the last space that fits, or inside the word when none does
               int width = 0;
               int space = -1;

               for(cut = pos; cut < end; cut++)
               {
                  if(textChars[cut] == ' ')
                     space = cut;

                  if((width = drawChar(null, textChars[cut], width, 0, font, -1)) > wrap)
                     break;
               }

               if(space > pos)
                  cut = space;
               else if(cut == pos)
                  cut++;
            }

            if(total < lines.length)
               lines[total] = pos << 16 | cut;

            total++;
            pos = cut;

            while(pos < end && textChars[pos] == ' ')
               pos++;
         }
         while(pos < end);
      }

      if(g != null)
      {
         int shown = total - firstLine;

         if(maxLines != 0 && shown > maxLines)
            shown = maxLines;

         if((align & 4) != 0)
            y -= shown * lineHeight >> 1;

         for(int i = 0; i < shown && firstLine + i < lines.length; i++)
         {
            int line = lines[firstLine + i];
            int left = x;

            if((align & 3) != 0)
               left -= drawChars(null, textChars, line >>> 16, line & 0xffff, 0, 0) >> 1;

            drawChars(g, textChars, line >>> 16, line & 0xffff, left, y + i * lineHeight);
         }
      }

      return total;
   }


   // writes a value into the first run of '~' of an entry of the current table
   static void setTextArg(int textIdx, int pad, int number, char[] chars, int start, int len)
   {
      int pos = textOffsets[textIdx] & 0xffff;
      int end = pos + (textOffsets[textIdx] >> 16);

      while(pos < end && textChars[pos] != '~')
         pos++;

      char[] value;

      if(chars != null)
      {
         value = new char[len];
         System.arraycopy(chars, start, value, 0, len);
      }
      else
      {
         value = numberChars(number, 0);
      }

      for(int i = 0; pos < end && textChars[pos] == '~'; i++, pos++)
         textChars[pos] = i < value.length ? value[i] : FILLER;
   }


   static int loadAnim(int animRes, int paletteRes, int pool)
   {
      int slot = 0;

      while(animData[slot] != null)
         slot++;

      byte[] anim = loadBytes(animRes);
      ImageSet images = GameCore.loadImageSet(readShort(anim, 0), 0);

      if(paletteRes != -1)
         images = GameCore.patchImageSet(images, GameCore.loadRawEntry(paletteRes), -1);

      animData[slot] = anim;
      animImages[slot] = images;
      return slot;
   }


   static void releaseAnim(int slot, int pool)
   {
      if(slot == -1)
         return;

      GameCore.releaseImageSet(animImages[slot]);
      animImages[slot] = null;
      animData[slot] = null;
   }


   // position of sequence seq in an anim, or -1
   static int sequenceAt(byte[] anim, int seq)
   {
      if(anim == null || seq < 0 || seq >= readShort(anim, 2))
         return -1;

      int pos = readShort(anim, 4 + 2 * seq) & 0xffff;
      return pos == 0 ? -1 : pos;
   }


   static int frameCount(byte[] anim, int seq)
   {
      int pos = sequenceAt(anim, seq);
      return pos == -1 ? 0 : anim[pos] & 0xff;
   }


   // draws one frame of a sequence at a view position; true once frame is the sequence's last
   static boolean drawAnim(Graphics g, int x, int y, int seq, int frame, int width, boolean clip, int transform, byte[] anim)
   {
      int pos = sequenceAt(anim, seq);

      if(pos == -1)
         return true;

      int count = anim[pos] & 0xff;

      if(frame >= count)
         frame = count - 1;

      drawFrame(g, anim, pos + 2 + 28 * frame, viewX + shakeX + x, viewY + shakeY + y, transform);
      return frame >= count - 1;
   }


   static void drawFrame(Graphics g, byte[] anim, int pos, int x, int y, int transform)
   {
      int slot = 0;

      while(slot < animData.length && animData[slot] != anim)
         slot++;

      if(slot == animData.length || animImages[slot] == null)
         return;

      int w = anim[pos + 4] & 0xff;
      int h = anim[pos + 5] & 0xff;
      int dx = anim[pos + 6];
      g.drawRegion(animImages[slot].images[0], readShort(anim, pos), readShort(anim, pos + 2), w, h, transform,
            x + ((transform & 2) != 0 ? -dx - w : dx), y + anim[pos + 7], Graphics.TOP | Graphics.LEFT);
   }


   // the screen's picture, centred, pos pixels below the top of the view
   static void drawSprite(Graphics g, ImageSet img, byte pos)
   {
      Image image = img.images[0];
      g.drawImage(image, viewX + (viewWidth - image.getWidth() >> 1), viewY + pos, Graphics.TOP | Graphics.LEFT);
   }


   // level: music, event, layers (cells; ground of the play layer), objects
   static void loadLevel(int level, int x, int y, boolean worldMap)
   {
      byte[] data = loadBytes(level);
      levelMusic = readShort(data, 0);
      levelEvent = readShort(data, 2);
      mapLayerCount = data[4];
      layerTiles = new TileMap[mapLayerCount];
      activeMap = 0;
      viewLayer = mapLayerCount - 1;
      int pos = 5;

      for(int layer = 0; layer < mapLayerCount; layer++)
      {
         int cols = data[pos] & 0xff;
         int rows = data[pos + 1] & 0xff;
         int size = data[pos + 2] & 0xff;
         TileMap map = new TileMap();
         map.tileset = GameCore.loadImageSet(readShort(data, pos + 3), 0);
         map.cells = new short[cols * rows];
         pos += 5;

         for(int i = 0; i < map.cells.length; i++, pos += 2)
            map.cells[i] = (short) readShort(data, pos);

         map.params = new int[30];
         map.params[0] = cols;
         map.params[1] = rows;
         map.params[2] = size;
         map.params[3] = size;
         map.params[8] = cols * size;
         map.params[9] = rows * size;
         map.params[12] = layer;
         layerTiles[layer] = map;
         GameCore.layerCount++;

         if(layer == 0)
         {
            tilemapBuf = new byte[cols * rows];
            System.arraycopy(data, pos, tilemapBuf, 0, tilemapBuf.length);
            pos += tilemapBuf.length;

            // a map smaller than the view is shown centred in it
            playAreaW = Math.min(viewWidth, cols * size);
            playAreaH = Math.min(viewHeight, rows * size);
            playAreaX = viewWidth - playAreaW >> 1;
            playAreaY = viewHeight - playAreaH >> 1;
         }

         int r = 22 * layer;
         sysMapInfo[r + 1] = cols;
         sysMapInfo[r + 2] = rows;
         sysMapInfo[r + 4] = cols * size;
         sysMapInfo[r + 5] = rows * size;
         sysMapInfo[r + 6] = size;
         sysMapInfo[r + 7] = size;
         sysMapInfo[r + 12] = Math.min(playAreaW, cols * size);
         sysMapInfo[r + 13] = Math.min(playAreaH, rows * size);
         sysMapInfo[r + 8] = sysMapInfo[r + 4] - sysMapInfo[r + 12];
         sysMapInfo[r + 9] = sysMapInfo[r + 5] - sysMapInfo[r + 13];
         sysMapInfo[r + 10] = 0;
         sysMapInfo[r + 11] = 0;
         GameCore.createLayer(layer, sysMapInfo[r + 12], sysMapInfo[r + 13], size, size);
      }

      mapObjectCount = readShort(data, pos);
      mapObjects = new short[5 * mapObjectCount];

      for(int i = 0; i < mapObjects.length; i++)
         mapObjects[i] = (short) readShort(data, pos + 2 + 2 * i);

      scrollTop = sysMapInfo[13];
      baseY = playAreaY;
      gapY = playAreaH;
      fadeLevel = 0;
      hitIndex = -1;
      hitData = -1;
      actionCode = -1;
   }


   static void clearLevel()
   {
      if(layerTiles != null)
      {
         for(int i = 0; i < layerTiles.length; i++)
         {
            GameCore.releaseImageSet(layerTiles[i].tileset);
            GameCore.releaseMap(layerTiles[i]);
         }
      }

      layerTiles = null;
      tilemapBuf = null;
      mapObjects = null;
      mapObjectCount = 0;
      mapLayerCount = 0;
   }


   static void prepareLayer(int layer)
   {
      layerTiles[layer].params[10] = 0x7fffffff;
      drawLayer(layer, null, 0, 0, false);
   }


   static void drawLayer(int layer, Graphics g, int dx, int dy, boolean flag)
   {
      int r = 22 * layer;
      GameCore.setViewport(layerTiles[layer], sysMapInfo[r + 10], sysMapInfo[r + 11], sysMapInfo[r + 12], sysMapInfo[r + 13]);

      if(g != null)
         GameCore.drawMap(layerTiles[layer], g, viewX + playAreaX + dx, viewY + playAreaY + dy);
   }


   // darkens the view while a fade runs
   static void drawForeground(Graphics g, int layer)
   {
      if(fadeLevel == 0)
         return;

      int[] row = new int[viewWidth];

      for(int i = 0; i < row.length; i++)
         row[i] = fadeLevel << 24;

      for(int y = 0; y < viewHeight; y++)
         g.drawRGB(row, 0, viewWidth, viewX, viewY + y, viewWidth, 1, true);
   }


   static boolean fadeOut(int target)
   {
      if(fadeLevel >= target)
         return false;

      fadeLevel = Math.min(target, fadeLevel + 40);
      return true;
   }


   static int toScreenX(int layer, int x)
   {
      return x - sysMapInfo[22 * layer + 10] + playAreaX;
   }


   static int depthAt(int layer, int y)
   {
      return y - sysMapInfo[22 * layer + 11] + playAreaY;
   }


   static int screenX(int layer, int x)
   {
      return x - (sysMapInfo[22 * layer + 10] - playAreaX << 8);
   }


   static int screenY(int layer, int y)
   {
      return y - (sysMapInfo[22 * layer + 11] - playAreaY << 8);
   }


   static int snapX(int layer, int x)
   {
      int size = sysMapInfo[22 * layer + 6];
      return (x >> 8) / size * size + (size >> 1) << 8;
   }


   static int snapY(int layer, int y)
   {
      int size = sysMapInfo[22 * layer + 7];
      return (y >> 8) / size * size + (size >> 1) << 8;
   }


   // cell of a fixed-point position, or -1 outside the map
   private static int cellAt(int layer, int x, int y)
   {
      int r = 22 * layer;
      int col = (x >> 8) / sysMapInfo[r + 6];
      int row = (y >> 8) / sysMapInfo[r + 7];

      if(x < 0 || y < 0 || col >= sysMapInfo[r + 1] || row >= sysMapInfo[r + 2])
         return -1;

      return row * sysMapInfo[r + 1] + col;
   }


   // terrain kind of a cell: 0..2 ledge, 3..4 pit or water, 5.. floor
   static int tileAt(int layer, int a, int b, boolean cellCoords)
   {
      int cell = cellCoords ? b * sysMapInfo[22 * layer + 1] + a : cellAt(layer, a, b);
      return cell == -1 ? 5 : (tilemapBuf[cell] & 0xff) >> 2;
   }


   static int solidAt(int layer, int x, int y)
   {
      int cell = cellAt(layer, x, y);
      return cell == -1 ? 2 : tilemapBuf[cell] & 3;
   }


   // which way a ledge drops: the transform of its tile (0, 1 right; 2, 3 left)
   static int tileTransform(int layer, int x, int y)
   {
      int cell = cellAt(layer, x, y);
      return cell == -1 ? 0 : layerTiles[layer].cells[cell] >> 8 & 3;
   }


   // marks (1) or frees (0) the cells under a fixed-point box; walls stay walls
   static void markRegion(int layer, int x0, int y0, int x1, int y1, byte value)
   {
      int r = 22 * layer;
      int col0 = Math.max(0, (x0 >> 8) / sysMapInfo[r + 6]);
      int row0 = Math.max(0, (y0 >> 8) / sysMapInfo[r + 7]);
      int col1 = Math.min(sysMapInfo[r + 1] - 1, (x1 >> 8) / sysMapInfo[r + 6]);
      int row1 = Math.min(sysMapInfo[r + 2] - 1, (y1 >> 8) / sysMapInfo[r + 7]);

      for(int row = row0; row <= row1; row++)
      {
         for(int col = col0; col <= col1; col++)
         {
            int cell = row * sysMapInfo[r + 1] + col;

            if((tilemapBuf[cell] & 3) != 2)
               tilemapBuf[cell] = (byte) (tilemapBuf[cell] & ~3 | value);
         }
      }
   }


   // the map objects under a fixed-point box: event triggers, exits and action zones
   static int hitTest(int x1, int y1, int x2, int y2)
   {
      int hit = 0;
      hitIndex = -1;
      hitData = -1;
      actionCode = -1;

      for(int i = 0, pos = 0; i < mapObjectCount; i++, pos += 5)
      {
         int word = mapObjects[pos];
         int type = word & 0xe000;

         if(x2 >> 8 < mapObjects[pos + 1] || y2 >> 8 < mapObjects[pos + 2] || x1 >> 8 > mapObjects[pos + 3] || y1 >> 8 > mapObjects[pos + 4])
            continue;

         if(type == 0x2000)
            hitIndex = word & 0x1fff;
         else if(type == 0x4000 && (word & 0x1000) == 0)
            hitData = i << 16 | word & 0x1fff;
         else if(type == 0x6000)
            actionCode = word & 0xff;
         else
            continue;

         hit = 1;
      }

      return hit;
   }


   // moves a layer's camera to a point (centred, or as the top-left corner); bits 4 and 8 tell that
   // the left or right edge stopped it, 1 and 2 the top or bottom
   static int scrollView(int layer, int x, int y, boolean topLeft, boolean clamp)
   {
      int r = 22 * layer;

      if(!topLeft)
      {
         x -= sysMapInfo[r + 12] >> 1;
         y -= sysMapInfo[r + 13] >> 1;
      }

      int edges = 0;

      if(x <= 0)
      {
         x = 0;
         edges |= 4;
      }

      if(x >= sysMapInfo[r + 8])
      {
         x = sysMapInfo[r + 8];
         edges |= 8;
      }

      if(y <= 0)
      {
         y = 0;
         edges |= 1;
      }

      if(y >= sysMapInfo[r + 9])
      {
         y = sysMapInfo[r + 9];
         edges |= 2;
      }

      sysMapInfo[r + 10] = x;
      sysMapInfo[r + 11] = y;
      return edges;
   }


   // scrolls a layer's camera; past the map's right end it wraps to the start (bit 8)
   static int scrollLayer(int layer, int dx, int dy, int flags, int mode)
   {
      int r = 22 * layer;
      int x = sysMapInfo[r + 10] + dx;
      int edges = scrollView(layer, x, sysMapInfo[r + 11] + dy, true, true);

      if(x > sysMapInfo[r + 8])
      {
         sysMapInfo[r + 10] = dx;
         return edges | 8;
      }

      return edges & ~8;
   }


   static void flushCache()
   {
      keyPending = false;
      keyCode = 0;
      keyMode = 0;
      input = 0;
   }


   static void setViewSize(int width, int height, boolean flag)
   {
      viewWidth = width;
      viewHeight = height;
      viewX = screenWidth - width >> 1;
      viewY = screenHeight - height >> 1;
   }


   // a box at a view position: fill, then a frame of the given thickness
   static void drawBox(Graphics g, int border, int fill, int x, int y, int width, int height, int thickness)
   {
      g.setColor(border);
      g.fillRect(viewX + x, viewY + y, width, height);
      g.setColor(fill);
      g.fillRect(viewX + x + thickness, viewY + y + thickness, width - 2 * thickness, height - 2 * thickness);
   }


   static void fillGradient(Graphics g, int x, int y, int width, int height, int top, int bottom, int steps)
   {
      fillBand(g, viewX + x, viewY + y, width, height, top, bottom, steps);
   }


   // horizontal bands from one colour to the other, at screen coordinates
   static void fillBand(Graphics g, int x, int y, int width, int height, int top, int bottom, int steps)
   {
      for(int i = 0; i < steps; i++)
      {
         int y0 = y + height * i / steps;
         g.setColor(blendColor(top, bottom, 256 * i / (steps - 1)));
         g.fillRect(x, y0, width, y + height * (i + 1) / steps - y0);
      }
   }


   static int blendColor(int a, int b, int t)
   {
      t = Math.max(0, Math.min(256, t));
      int color = 0;

      for(int shift = 0; shift <= 16; shift += 8)
      {
         int from = a >> shift & 0xff;
         color |= from + ((b >> shift & 0xff) - from) * t / 256 << shift;
      }

      return color;
   }


   static void tileImage(Graphics g, int x, int y, int width, int height, ImageSet img, int index, int tileWidth, int tileHeight)
   {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(viewX + x, viewY + y, width, height);

      for(int top = 0; top < height; top += tileHeight)
      {
         for(int left = 0; left < width; left += tileWidth)
            g.drawImage(img.images[index], viewX + x + left, viewY + y + top, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }


   // the dialog of an event is its text table: one page an entry; "?text" asks a question whose two
   // answers are the next entries; "+text" and "-text" tell how a purchase went; "!n" names the hint
   static void openDialog(int event, int x, int width, int y, int height, int mode)
   {
      loadTexts(event);
      dialogData = textChars;
      dialogIndex = textOffsets;
      dialogMarks = new char[dialogIndex.length];
      dialogEvent = event;
      dialogHint = -1;
      dialogFlags = 0x80;
      dialogAnswer = 0;
      dialogResult = 0;
      dialogChoice = 0;
      dialogPage = -1;
      dialogNext = true;

      for(int i = 0; i < dialogIndex.length; i++)
      {
         int start = dialogIndex[i] & 0xffff;
         int length = dialogIndex[i] >> 16;
         char mark = length > 0 ? textChars[start] : ' ';

         if(mark == '?' || mark == '+' || mark == '-' || mark == '!')
         {
            dialogMarks[i] = mark;
            dialogIndex[i] = length - 1 << 16 | start + 1;
         }

         if(mark == '!')
            dialogHint = Integer.parseInt(new String(textChars, start + 1, length - 1));

         if(mark == '?')
         {
            dialogFlags = 0;
            dialogAnswer++;
         }
      }

      dialogState = 31;
   }


   static void dialogKey(int code)
   {
      if(dialogState != 34 || dialogPage < 0)
         return;

      if(dialogMarks[dialogPage] == '?')
      {
         if(code == Canvas.UP || code == Canvas.DOWN)
         {
            dialogChoice ^= 1;
            return;
         }

         if(code == -202)
            dialogChoice = 1;
         else if(code != -203 && code != Canvas.FIRE)
            return;

         dialogAnswer = dialogChoice << 16 | (dialogAnswer & 0xff00) + 0x100 | dialogAnswer & 0xff;
         dialogState = 33;
         return;
      }

      if(code == -203 || code == Canvas.FIRE || code == -202)
         dialogNext = true;
   }


   // true when the dialog is over
   static boolean updateDialog()
   {
      setTextTable((char[]) dialogData, dialogIndex);

      if(dialogState == 31 || dialogState == 33 && dialogResult == 0)
         return false;

      if(dialogState == 33)
      {
         // the next question, or the page that tells how the purchase went
         dialogPage += 3;

         if(dialogResult != 2)
            dialogPage = pageMarked(dialogResult == 3 ? '+' : '-');

         dialogResult = 0;
         dialogChoice = 0;
      }
      else if(dialogNext)
      {
         if(dialogPage >= 0 && (dialogMarks[dialogPage] == '+' || dialogMarks[dialogPage] == '-'))
            return closeDialog();

         do
            dialogPage++;
         while(dialogPage < dialogIndex.length && dialogMarks[dialogPage] != 0 && dialogMarks[dialogPage] != '?');
      }

      dialogNext = false;
      dialogState = 34;
      return dialogPage >= dialogIndex.length && closeDialog();
   }


   private static int pageMarked(char mark)
   {
      int page = 0;

      while(page < dialogIndex.length && dialogMarks[page] != mark)
         page++;

      return page;
   }


   private static boolean closeDialog()
   {
      dialogState = 30;
      dialogData = null;
      dialogIndex = null;
      return true;
   }


   // the page in a box near the bottom of the view, with the answers of a question
   static boolean drawDialog(Graphics g, int x, int top, int mode)
   {
      if(dialogState != 34 || dialogPage < 0)
         return false;

      char[] chars = textChars;
      int[] offsets = textOffsets;
      setTextTable((char[]) dialogData, dialogIndex);
      boolean question = dialogMarks[dialogPage] == '?';
      int lineHeight = fontHeight(0);
      int format = 0x1000000 | viewWidth - 12;
      int lines = drawText(null, dialogPage, 0, 0, 0, format, 0, 0) + (question ? 2 : 0);
      // above the soft-key icons
      int height = Math.min(viewHeight - top - 18, lines * lineHeight + 8);
      int y = viewHeight - 18 - height;
      drawBox(g, 0xffffff, 0x000080, 0, y, viewWidth, height, 1);
      drawText(g, dialogPage, 6, y + 4, 0, format, 0, 0);

      for(int i = 0; question && i < 2; i++)
      {
         int answerY = y + 4 + (lines - 2 + i) * lineHeight;
         drawText(g, dialogPage + 1 + i, 16, answerY, 0, 0, 0, 0);

         if(dialogChoice == i)
            drawChar(g, '\u00b1', 6, answerY, 0, -1);
      }

      setTextTable(chars, offsets);
      return true;
   }


   static int readShort(byte[] buffer, int offset)
   {
      return (short) (buffer[offset] & 0xff | buffer[offset + 1] << 8);
   }


   static int readInt(byte[] buffer, int offset)
   {
      return buffer[offset] & 0xff | (buffer[offset + 1] & 0xff) << 8 | (buffer[offset + 2] & 0xff) << 16 | buffer[offset + 3] << 24;
   }


   static void writeValue(byte[] buffer, int offset, int value)
   {
      for(int i = 0; i < 4; i++)
         buffer[offset + i] = (byte) (value >> 8 * i);
   }


   static void writeValue(byte[] buffer, int offset, short value)
   {
      buffer[offset] = (byte) value;
      buffer[offset + 1] = (byte) (value >> 8);
   }


   static boolean testBit(byte[] buffer, int index, int shift, int width, int offset)
   {
      return (buffer[offset + (index >> 3)] & 0x80 >> (index & 7)) != 0;
   }


   static void setBit(byte[] buffer, int index, int shift, int width, int offset)
   {
      buffer[offset + (index >> 3)] |= 0x80 >> (index & 7);
   }


   static int random(int low, int high)
   {
      if(high <= low)
         return low;

      return low + (GameCore.nextRandom() >>> 1) % (high - low + 1);
   }
}
