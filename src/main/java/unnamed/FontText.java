/*
 * Renders text with bitmap fonts. loadFonts and loadFont fill static per-font tables (characters,
 * glyph x and width pairs, one strip image) and take the line metrics from the first font. A
 * constructor turns a string into 16-bit glyph codes: a glyph index plus font slot times 256, or
 * -1 for a space or unknown character, -2 for '^' and -3 for '&'. layout wraps the codes into
 * lines by width, then draw, drawCursor and drawText paint them through drawGlyphs; drawCursor and
 * moveCursor show a scrolling window over the lines, so layout must run before either.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class FontText {

   /**
    * Sprite whose frames stand in for '&' codes; when null, drawGlyphs skips the frame code and
    * draws nothing in its place.
    */
   public static Sprite inlineSprite = null;
   /**
    * Number of font slots filled; loadFont writes slot loadedCount and refuses once it reaches
    * fontCount.
    */
   private static byte loadedCount = 0;
   private static byte fontCount = 0;
   private static Image[] images = null;
   private static String[] fontChars = null;
   /**
    * Per font, two shorts for each glyph: source x in the image strip at the even index, width at
    * the odd index.
    */
   private static short[][] glyphRects = null;
   /**
    * Height of font 0's image, used for every font's glyphs; lineAdvance adds one pixel between
    * lines and spaceWidth is half the height, e.g. 12, 13 and 6.
    */
   public static short lineHeight;
   public static short lineAdvance;
   public static short spaceWidth;
   public short[] glyphIndices = null;
   public short totalWidth = 0;
   /**
    * Width last given to layout; draw lays out again when a different width is asked for.
    */
   public int columnWidth;
   public int viewHeight;
   /**
    * Lines that fit in viewHeight, e.g. 60 / 13 = 4.
    */
   public int visibleLines = 1;
   /**
    * Lines produced by the last layout, counted from 1, equal to pieceCount.
    */
   public int rowCount;
   public int pieceCount = 0;
   /**
    * Start index of each line in glyphIndices, from index 1; the entry after the last line holds
    * 0.
    */
   private short[] breakpoints = null;
   public int maxWidth = 0;
   /**
    * First visible line of the scrolling window, counted from 1.
    */
   public int currentRow = 1;
   public int thumbLength;

   /**
    * Sets up count slots, then loads each named file in order; a file that fails logs its name and
    * sets GameConfig.languageIndex to -1, while later files still load.
    */
   public static void loadFonts(String[] fileNames, int count) {
      fontCount = (byte)count;
      loadedCount = 0;
      images = new Image[fontCount];
      fontChars = new String[fontCount];
      glyphRects = new short[fontCount][];

      for(int i = 0; i < fileNames.length; ++i) {
         if(!loadFont(fileNames[i])) {
            GameConfig.languageIndex = -1;
            Log.log("Font " + fileNames[i] + " not inited!");
         }
      }

   }

   /**
    * File layout: a byte glyph count, that many chars, a short x and short width per glyph, then a
    * short byte length and the image bytes. Returns false when all slots are filled or on any read
    * or decode error, leaving loadedCount unchanged so the next file reuses the slot.
    */
   public static boolean loadFont(String fileName) {
      if(loadedCount >= fontCount) {
         return false;
      } else {
         try {
            DataInputStream stream;
            byte glyphCount = (stream = new DataInputStream(Midlet.getResource("/res/" + fileName))).readByte();
            StringBuffer chars = new StringBuffer();

            int i;
            for(i = 0; i < glyphCount; ++i) {
               chars.append(stream.readChar());
            }

            fontChars[loadedCount] = chars.toString();
            System.gc();
            glyphRects[loadedCount] = new short[glyphCount * 2];

            for(i = 0; i < glyphCount; ++i) {
               glyphRects[loadedCount][i << 1] = stream.readShort();
               glyphRects[loadedCount][(i << 1) + 1] = stream.readShort();
            }

            byte[] imageData = new byte[stream.readShort()];
            stream.readFully(imageData);
            images[loadedCount] = Log.decodeImage(imageData);
            // Only font 0 sets the line metrics, so it must load first.
            if(loadedCount == 0) {
               lineHeight = (short)images[0].getHeight();
               lineAdvance = (short)(lineHeight + 1);
               spaceWidth = (short)(lineHeight >> 1);
            }

            stream.close();
            System.gc();
            ++loadedCount;
            return true;
         } catch (Exception e) {
            Log.log("error: " + e);
            return false;
         }
      }
   }

   /**
    * Fonts are searched from the last loaded down to slot 0, so a later font wins for a character
    * that several contain; a character found in none stays -1 and is drawn as a space.
    */
   public FontText(String text) {
      this.glyphIndices = new short[text.length()];
      int length = this.glyphIndices.length;

      nextChar:
      for(int i = 0; i < length; ++i) {
         char ch;
         // '^' starts a new line, '&' makes the next character select an inline sprite frame
         if((ch = text.charAt(i)) == '^') {
            this.glyphIndices[i] = -2;
         } else if(ch == '&') {
            this.glyphIndices[i] = -3;
         } else {
            this.glyphIndices[i] = -1;

            int font = loadedCount;

            int index;
            do {
               do {
                  if(--font < 0) {
                     continue nextChar;
                  }
               } while((index = fontChars[font].indexOf(ch)) == -1);

               // Example: the character at index 5 of font 1 gives 5 + 256 = 261; measure and
               // drawGlyphs split it back with & 255 and >> 8.
               this.glyphIndices[i] = (short)(index + (font << 8));
            } while(false);
         }
      }

      this.totalWidth = measure(this.glyphIndices);
   }

   public FontText(short[] codes) {
      this.glyphIndices = codes;
      this.totalWidth = measure(codes);
   }

   /**
    * Returns the number of lines and resets scrolling to the top. Example: height 60 with
    * lineAdvance 13 gives 4 visible lines; with 10 lines thumbLength is 4 * 60 / 10 - 1 = 23.
    * rowCount is at least 1, so the division is defined.
    */
   public final int layout(int width, int height) {
      this.columnWidth = width;
      this.viewHeight = height;
      this.visibleLines = this.viewHeight / lineAdvance;
      this.currentRow = 1;
      this.rowCount = this.computeBreaks(this.columnWidth);
      this.thumbLength = this.visibleLines * this.viewHeight / this.rowCount - 1;
      return this.rowCount;
   }

   /**
    * Concatenates other's codes after this one's and remeasures; breakpoints are not touched, so
    * call layout again before drawing by lines.
    */
   public final void append(FontText other) {
      short[] old = this.glyphIndices;
      this.glyphIndices = new short[old.length + other.glyphIndices.length];

      int i;
      for(i = old.length; --i >= 0; this.glyphIndices[i] = old[i]) {
         ;
      }

      for(i = other.glyphIndices.length; --i >= 0; this.glyphIndices[old.length + i] = other.glyphIndices[i]) {
         ;
      }

      this.totalWidth = measure(this.glyphIndices);
   }

   /**
    * Sums advances: a glyph's width from glyphRects, 0 for '^', and spaceWidth for a space,
    * unknown character or '&'.
    */
   public static short measure(short[] codes) {
      short width = 0;
      int count = codes.length;

      for(int i = 0; i < count; ++i) {
         short advance;
         short code;
         if((code = codes[i]) != -1 && code != -2 && code != -3) {
            advance = glyphRects[(byte)(code >> 8)][((short)(code & 255) << 1) + 1];
         } else {
            // A '^' is drawn with no width (drawGlyphs), so it is measured with none.
            advance = code == -2 ? 0 : spaceWidth;
         }

         width += advance;
      }

      return width;
   }

   // Splits the text into lines no wider than lineWidth; line starts are kept in breakpoints[1..pieceCount].
   private int computeBreaks(int lineWidth) {
      int length = this.glyphIndices.length;
      short pos = 0;
      short lastSpace = -1;

      // breakpoints[line] is the start of the current line; lastSpace holds the index just past
      // the last space at which the line still fit, or -1 when there is none since the line began.
      this.breakpoints = new short[256];
      this.breakpoints[0] = 0;
      int line = 1;
      this.breakpoints[1] = 0;
      this.maxWidth = 0;
      byte scanning = 1;

      while(scanning != 0) {
         // Skips ordinary glyphs to the next space, '^', '&' or the end; only these are places to
         // measure or break.
         while(pos < length && this.glyphIndices[pos] != -2 && this.glyphIndices[pos] != -1 && this.glyphIndices[pos] != -3) {
            ++pos;
         }

         FontText piece;
         if(pos < length) {
            if(this.glyphIndices[pos] == -2) {
               short width = new FontText(this.subArray(this.breakpoints[line], pos)).totalWidth;
               ++line;
               if(width > lineWidth && lastSpace != -1 && lastSpace != pos) {
                  // The words before the '^' don't fit: wrap at the last space that fits, and
                  // reach the '^' again on the new line. A line too wide only by the space just
                  // before the '^' doesn't wrap: that space is not drawn.
                  pos = lastSpace;
                  this.breakpoints[line] = lastSpace;
               } else {
                  if(width > this.maxWidth) {
                     this.maxWidth = width;
                  }
                  // The new line starts at the '^' itself, which draws with no width.
                  this.breakpoints[line] = pos++;
               }
               lastSpace = -1;
            } else if(this.glyphIndices[pos] == -3) {
               // '&' is passed over here; its frame code is then skipped along with the ordinary
               // glyphs.
               ++pos;
            } else if(this.glyphIndices[pos] == -1) {
               short width;
               if((width = new FontText(this.subArray(this.breakpoints[line], pos)).totalWidth) <= lineWidth) {
                  lastSpace = ++pos;
                  if(width > this.maxWidth) {
                     this.maxWidth = width;
                  }
               } else if(lastSpace == -1) {
                  ++line;
                  this.breakpoints[line] = ++pos;
                  if(width > this.maxWidth) {
                     this.maxWidth = width;
                  }

                  lastSpace = -1;
               } else {
                  ++line;
                  pos = lastSpace;
                  this.breakpoints[line] = lastSpace;
                  lastSpace = -1;
               }
            }
         } else {
            short width;
            if((width = new FontText(this.subArray(this.breakpoints[line], pos)).totalWidth) <= lineWidth) {
               lastSpace = ++pos;
               if(width > this.maxWidth) {
                  this.maxWidth = width;
               }
            } else if(lastSpace == -1) {
               // A last word wider than the line stays on its line; no empty line follows it.
               if(width > this.maxWidth) {
                  this.maxWidth = width;
               }
            } else {
               ++line;
               pos = lastSpace;
               this.breakpoints[line] = lastSpace;
               // The loop ends after this wrap, so the width of the last line is measured here for
               // maxWidth.
               if((piece = new FontText(this.subArray(lastSpace, length))).totalWidth > this.maxWidth) {
                  this.maxWidth = piece.totalWidth;
               }
            }

            scanning = 0;
         }
      }

      // maxWidth is the widest line measured; if no line measured wider than 0, the whole text
      // width is used.
      if(this.maxWidth == 0) {
         this.maxWidth = this.totalWidth;
      }

      this.pieceCount = line;
      // The closing 0 makes the last line's count negative in drawRange, which drawGlyphs reads as
      // drawing to the end.
      this.breakpoints[this.pieceCount + 1] = 0;
      return this.pieceCount;
   }

   /**
    * Draws every line from the top; layout runs with height 0 when not yet laid out or the width
    * changed, which also resets the scroll position and visibleLines.
    */
   public final void draw(Graphics graphics, int x, int y, int width) {
      if(this.breakpoints == null || width != this.columnWidth) {
         this.layout(width, 0);
      }

      this.drawRange(graphics, x, y, 0, 0);
   }

   private void drawRange(Graphics graphics, int x, int y, int firstLine, int lineCount) {
      if(this.breakpoints != null) {
         if(firstLine == 0) {
            firstLine = 1;
         }

         int end = lineCount != 0 && firstLine + lineCount < this.pieceCount + 1?firstLine + lineCount:this.pieceCount + 1;

         for(int line = firstLine; line < end; ++line) {
            this.drawGlyphs(graphics, x, y, 0, false, this.breakpoints[line], this.breakpoints[line + 1] - this.breakpoints[line]);
            y += lineAdvance;
         }
      }

   }

   /**
    * Draws all codes on one row, ignoring line breaks, and returns the x after the last glyph; x
    * of -199 centres it, e.g. screen width 176 and text width 40 give x 68.
    */
   public final int drawText(Graphics graphics, int x, int y) {
      return this.drawGlyphs(graphics, x == -199?GameConfig.screenWidth - this.totalWidth >> 1:x, y, 0, false, 0, 0);
   }

   /**
    * Draws count codes from start, or through the end when count is not positive or runs past it;
    * with clip it stops once the pen has moved limit pixels. Returns the final pen x.
    */
   private int drawGlyphs(Graphics graphics, int x, int y, int limit, boolean clip, int start, int count) {
      int penX = x;
      int end;
      if(count > 0 && start + count <= this.glyphIndices.length) {
         end = start + count;
      } else {
         end = this.glyphIndices.length;
      }

      for(int i = start; i < end; ++i) {
         short code;
         short advance;
         if((code = this.glyphIndices[i]) == -1) {
            advance = spaceWidth;
         } else if(code == -2) {
            advance = 0;
         } else if(code == -3) {
            advance = 0;
            // The code after '&' is consumed here and selects the sprite frame as that code minus
            // 271.
            ++i;
            if(inlineSprite != null) {
               // A frame taller than lineHeight is raised so its bottom meets the glyph bottom; a
               // shorter one is centred on lineAdvance, e.g. height 12, advance 13 and frame 8
               // give offset 6 - 4 = 2.
               int offsetY = inlineSprite.frameHeight > lineHeight?lineHeight - inlineSprite.frameHeight:(lineAdvance >> 1) - (inlineSprite.frameHeight >> 1);
               inlineSprite.setFrame(this.glyphIndices[i] - 271);
               inlineSprite.setPosition((short)penX, (short)(y + offsetY));
               inlineSprite.draw(graphics);
               advance = inlineSprite.frameWidth;
            }
         } else {
            short glyph = (short)(code & 255);
            byte font = (byte)(code >> 8);
            short srcX = glyphRects[font][glyph << 1];
            advance = glyphRects[font][(glyph << 1) + 1];
            // Source region: x and width from glyphRects, y 0 and height lineHeight, drawn at the
            // pen.
            GameCanvas.drawRegion(graphics, images[font], srcX, 0, advance, lineHeight, 0, penX, y);
         }

         penX += advance;
         if(clip && penX - x >= limit) {
            break;
         }
      }

      return penX;
   }

   /**
    * Builds a new FontText per call, so the string is converted and measured each time.
    */
   public static int drawString(Graphics graphics, String text, int x, int y) {
      return new FontText(text).drawText(graphics, x, y);
   }

   /**
    * Draws the visible window from currentRow, then a scrollbar just right of the column when not
    * every line fits; the thumb's top moves viewHeight / rowCount per row, e.g. 60 and 10 at row 3
    * give y + 13.
    */
   public final void drawCursor(Graphics graphics, int x, int y) {
      this.drawRange(graphics, x, y, this.currentRow, this.visibleLines);
      if(this.visibleLines < this.rowCount) {
         x += spaceWidth;
         graphics.setColor(1579290);
         graphics.drawLine(x + this.columnWidth, y, x + this.columnWidth, y + this.viewHeight);
         graphics.setColor(13487565);
         graphics.drawLine(x + this.columnWidth + 1, y, x + this.columnWidth + 1, y + this.viewHeight);
         graphics.setColor(15990663);
         graphics.fillRect(x + this.columnWidth - 1, y + 1 + (this.currentRow - 1) * this.viewHeight / this.rowCount, 2, this.thumbLength);
         graphics.setColor(12568682);
         graphics.fillRect(x + this.columnWidth - 1 + 2, y + 1 + (this.currentRow - 1) * this.viewHeight / this.rowCount, 2, this.thumbLength);
      }

   }

   /**
    * Scrolls one line; down stops when the last line is at the bottom of the window, e.g. 10 lines
    * with 4 visible allow currentRow up to 7.
    */
   public final void moveCursor(boolean down) {
      if(down && this.currentRow + this.visibleLines <= this.rowCount) {
         ++this.currentRow;
      } else if(!down && this.currentRow > 1) {
         --this.currentRow;
      }

   }

   /**
    * Copies the codes from index from up to, not including, index to.
    */
   private short[] subArray(int from, int to) {
      short[] part = new short[to - from];
      System.arraycopy(this.glyphIndices, from, part, 0, part.length);
      return part;
   }
}
