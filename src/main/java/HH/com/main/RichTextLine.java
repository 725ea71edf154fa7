package HH.com.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

import HH.com.util.ResourceCache;
import HH.com.util.TextRenderer;
import HH.com.util.Tokenizer;

public final class RichTextLine {
   // Style code carried over from one line to the next while parsing.
   private static char styleCode = '0';
   private int clipWidth;
   private int fontHeight;
   private float padding = 2.0F;
   private Paint paint = new Paint();
   private int revealWidth;
   private int textSize;
   public int width;
   public float height;
   public String label;
   public String encoded;
   public RichTextLine next;
   public byte revealState = 0;
   public boolean noShadow = false;
   public boolean highlighted = false;

   // Text colours selected by the style codes '0'..'<'.
   private static int[] colors = { -1, -57312, -32768, -13959382, -3670016, -11776, -42289, -16711681, -13959382, -1, -66919, -16777216, -8355712 };


   public static float getHeight(RichTextLine header) {
      return header.height;
   }

   public static RichTextLine parseLines(String rawText, int start, int lineWidth, int textSize) {
      Vector paragraphs = new Vector();
      parseInto(rawText, start, lineWidth, paragraphs, textSize, 2);
      RichTextLine header;
      if (paragraphs.size() != 0) {
         for (int i = paragraphs.size() - 1; i > 0; --i) {
            ((RichTextLine)paragraphs.elementAt(i - 1)).next = (RichTextLine)paragraphs.elementAt(i);
         }

         header = (RichTextLine)paragraphs.firstElement();
      } else {
         header = null;
      }

      return header;
   }

   public static Vector parseInto(String rawText, int start, int lineWidth, Vector paragraphs, int textSize, int paddingY) {
      if (paragraphs == null) {
         paragraphs = new Vector();
      }

      int textEnd = 0;
      while (textEnd < start) {
         RichTextLine openPara = new RichTextLine();
         openPara.padding = paddingY;
         textEnd = openPara.layoutText(rawText, textEnd, lineWidth, styleCode, textSize);
         paragraphs.addElement(openPara);
      }

      styleCode = 48;
      return paragraphs;
   }

   public static RichTextLine[] parseArray(String rawText, int start, int lineWidth) {
      byte textSize = 16;
      byte paraPadding = 2;
      Vector paragraphs = parseInto(rawText, start, lineWidth, null, textSize, paraPadding);
      RichTextLine[] result = null;
      if (paragraphs.size() > 0) {
         result = new RichTextLine[paragraphs.size()];
         paragraphs.copyInto(result);
      }

      return result;
   }

   public static int getMaxWidth(RichTextLine paragraph) {
      int maxWidth = paragraph.width;

      for (RichTextLine currentPara = paragraph; currentPara.next != null; currentPara = currentPara.next) {
         if (currentPara.next.width > maxWidth) {
            maxWidth = currentPara.next.width;
         }
      }

      return maxWidth;
   }

   public static RichTextLine parseWide(String rawText, int start, int lineWidth) {
      byte paraPadding = 20;
      Vector paragraphs = parseInto(rawText, start, lineWidth, null, 16, paraPadding);
      RichTextLine firstParagraph;
      if (paragraphs.size() != 0) {
         for (int i = paragraphs.size() - 1; i > 0; --i) {
            ((RichTextLine)paragraphs.elementAt(i - 1)).next = (RichTextLine)paragraphs.elementAt(i);
         }

         firstParagraph = (RichTextLine)paragraphs.firstElement();
      } else {
         firstParagraph = null;
      }

      return firstParagraph;
   }

   public final float getTotalHeight() {
      float totalHeight = this.height;
      if (this.next != null) {
         totalHeight += this.next.getTotalHeight();
      }

      return totalHeight;
   }

   // Lays out one line starting at start and returns the index where the next line begins.
   // The result is stored in encoded as tab-separated segments, each starting with a control code.
   public final int layoutText(String rawText, int start, int maxWidth, char alignmentStyle, int textSize) {
      this.textSize = textSize;
      this.paint.setTextSize(this.textSize);
      this.fontHeight = GameView.fontHeight(this.textSize);
      StringBuffer encodedBuffer = new StringBuffer(rawText.length() - start + 1);
      encodedBuffer.append('\u001b');
      encodedBuffer.append(alignmentStyle);
      encodedBuffer.append('\t');
      this.width = 0;
      this.encoded = "";
      this.height = this.fontHeight + this.padding;
      int nextIndex = start;

      for (; nextIndex < rawText.length(); ++nextIndex) {
         char c = rawText.charAt(nextIndex);
         if (c == '\u001b') {
            ++nextIndex;
            if (nextIndex < rawText.length()) {
               encodedBuffer.append('\t');
               encodedBuffer.append('\u001b');
               char style = rawText.charAt(nextIndex);
               if (style == 'a') {
                  style = '0';
               }

               encodedBuffer.append(style);
               encodedBuffer.append('\t');
               styleCode = style;
            }
         } else if (c == '{') {
            int closeIndex = rawText.indexOf('}', nextIndex);
            if (closeIndex > nextIndex) {
               if (closeIndex > nextIndex + 1) {
                  String rawSubstring = rawText.substring(nextIndex + 1, closeIndex);
                  float itemWidth;
                  float itemHeight;
                  String code;
                  if (rawSubstring.startsWith("@")) {
                     code = null;
                     itemHeight = 18.0F;
                     itemWidth = 18.0F;
                  } else if (rawSubstring.startsWith("`")) {
                     // Bitmap from the resource cache
                     String bitmapName = rawSubstring.substring(1);
                     Bitmap pic = (Bitmap)ResourceCache.bitmaps.get(bitmapName);
                     if (pic != null) {
                        itemWidth = pic.getWidth();
                        itemHeight = pic.getHeight();
                        code = "\u0003" + bitmapName;
                     } else {
                        code = null;
                        itemHeight = 18.0F;
                        itemWidth = 18.0F;
                     }
                  } else if (rawSubstring.startsWith(".")) {
                     // Item reference
                     int barIndex = rawSubstring.indexOf("|");
                     String itemText = barIndex == -1 ? rawSubstring.substring(1) : rawSubstring.substring(1, barIndex);
                     itemHeight = 24.0F;
                     itemWidth = 64.0F;
                     code = "\u0004" + itemText;
                  } else {
                     int dollarIndex = rawSubstring.indexOf("$");
                     String message;
                     if (dollarIndex == -1) {
                        message = null;
                     } else {
                        String iconName = rawSubstring.substring(0, dollarIndex);
                        message = rawSubstring.substring(dollarIndex + 1);
                        rawSubstring = iconName;
                     }

                     int iconIndex = UiRenderer.indexOfSmile(rawSubstring);
                     if (iconIndex >= 0) {
                        code = new StringBuilder("\u0001").append(iconIndex).toString();
                        if (message != null && !"".equals(message)) {
                           code = new StringBuilder(String.valueOf(code)).append("\u0007").append(message).toString();
                        }

                        itemHeight = 18.0F;
                        itemWidth = 18.0F;
                     } else {
                        int smallIndex = UiRenderer.indexOfSi(rawSubstring);
                        if (smallIndex >= 0) {
                           itemWidth = 10.0F;
                           itemHeight = 10.0F;
                           code = new StringBuilder("\u0002").append(smallIndex).toString();
                        } else {
                           // Symbol list separated by '&'
                           int partStart = 0;
                           int ampIndex = rawSubstring.indexOf("&", 0);
                           boolean lastPart = false;
                           String symbols = "\u0005";
                           do {
                              String part;
                              if (ampIndex == -1) {
                                 part = rawSubstring.substring(partStart);
                                 lastPart = true;
                              } else {
                                 part = rawSubstring.substring(partStart, ampIndex);
                              }

                              for (int k = 0; k < UiRenderer.smileNames.length; ++k) {
                                 if (part.equals(UiRenderer.smileNames[k])) {
                                    symbols = new StringBuilder(String.valueOf(symbols)).append(k).append("\u0006").toString();
                                    break;
                                 }
                              }

                              partStart = ampIndex + 1;
                              ampIndex = rawSubstring.indexOf("&", partStart);
                           } while (!lastPart);

                           String withSeparator = new StringBuilder(String.valueOf(symbols)).append("\u0007").toString();
                           if (message != null && !"".equals(message)) {
                              code = new StringBuilder(String.valueOf(withSeparator)).append(message).toString();
                           } else {
                              code = new StringBuilder(String.valueOf(withSeparator)).append("n").toString();
                           }

                           itemHeight = 20.0F;
                           itemWidth = 20.0F;
                        }
                     }
                  }

                  if (code != null) {
                     if (!(this.width + itemWidth < maxWidth) && this.width != 0) {
                        break;
                     }

                     if (this.height < itemHeight) {
                        this.height = itemHeight;
                     }

                     encodedBuffer.append('\t');
                     encodedBuffer.append(code);
                     encodedBuffer.append('\t');
                     this.width = (int)(this.width + itemWidth);
                  }
               }

               nextIndex = closeIndex;
            } else {
               nextIndex = rawText.length();
            }
         } else {
            if (c == '\u0018') {
               encodedBuffer.append('\t');
               encodedBuffer.append(rawText.substring(nextIndex));
               nextIndex = rawText.length();
               break;
            }

            if (c == '\u001a') {
               ++nextIndex;
               break;
            }

            float charWidth;
            if (c >= ' ') {
               charWidth = GameView.measureTextSize("" + c, this.textSize);
            } else {
               charWidth = 0.0F;
            }

            // A line takes at least its first character, however narrow it is.
            if (!(this.width + charWidth <= maxWidth) && this.width != 0) {
               break;
            }

            this.width = (int)(charWidth + this.width);
            encodedBuffer.append(c);
         }
      }

      this.encoded = encodedBuffer.append('\t').toString();
      return nextIndex;
   }

   public final void draw(Canvas canvas, int color, int offsetX, int offsetY) {
      this.drawClipped(canvas, color, offsetX, offsetY, 1000);
   }

   public final void drawClipped(Canvas canvas, int color, int offsetX, int offsetY, int clipHeight) {
      RichTextLine currentPara = this;

      while (!(offsetY + currentPara.height > clipHeight)) {
         canvas.save();
         if (currentPara.revealState == 1) {
            canvas.clipRect(offsetX, offsetY, currentPara.revealWidth + offsetX, currentPara.height + offsetY);
         } else if (currentPara.revealState == 2) {
            canvas.clipRect(0, 0, 0, 0);
         } else {
            if (currentPara.clipWidth == 0) {
               currentPara.clipWidth = currentPara.width;
            }

            canvas.clipRect(offsetX, 0, currentPara.clipWidth + offsetX, GameView.screenHeight);
         }

         int lookAheadIndex = 0;
         int xOffset;
         if (currentPara.revealState == 0) {
            currentPara.revealWidth = 1000;
            xOffset = offsetX;
         } else if (currentPara.revealState == 1) {
            // Reveal the line step by step
            if (currentPara.revealWidth < currentPara.width) {
               currentPara.revealWidth += 20;
               xOffset = offsetX;
            } else {
               currentPara.revealState = 0;
               xOffset = offsetX;
            }
         } else {
            xOffset = offsetX;
         }

         while (true) {
            int tabIndex = currentPara.encoded.indexOf('\t', lookAheadIndex);
            if (tabIndex < lookAheadIndex) {
               break;
            }

            if (tabIndex > lookAheadIndex) {
               String text = currentPara.encoded.substring(lookAheadIndex, tabIndex);
               char code = text.charAt(0);
               if (code == '\u001b') {
                  int styleChar = text.charAt(1);
                  if (styleChar >= 48 && styleChar <= 60) {
                     color = colors[styleChar - 48];
                  } else {
                     color = styleChar >= 98 && styleChar <= 122
                           ? Integer.parseInt((String)GameView.settings.get(String.valueOf(styleChar))) : 0;
                  }
               } else if (code == '\u0003') {
                  if (ResourceCache.bitmaps != null) {
                     Bitmap pic = (Bitmap)ResourceCache.bitmaps.get(text.substring(1));
                     if (pic != null) {
                        int modY = (int)(offsetY + (currentPara.height / 2.0F - pic.getHeight() / 2));
                        if (currentPara.revealWidth >= xOffset) {
                           canvas.drawBitmap(pic, xOffset, modY, null);
                        }

                        xOffset += pic.getWidth();
                     }
                  }
               } else if (code == '\u0001') {
                  int modY = (int)(offsetY + (currentPara.height / 2.0F - 9.0F));
                  int sepIndex = text.indexOf("\u0007");
                  if (currentPara.revealWidth >= xOffset) {
                     UiRenderer.drawIcon(canvas, xOffset, modY,
                           Integer.parseInt(text.substring(1, sepIndex == -1 ? text.length() : sepIndex)));
                  }

                  if (sepIndex != -1) {
                     String digits = text.substring(sepIndex + 1);
                     for (int k = 0; k < digits.length() && digits.charAt(k) != 'n'; ++k) {
                        if (digits.charAt(k) != '?' && currentPara.revealWidth >= xOffset) {
                           UiRenderer.drawDigit(canvas, xOffset + 18 - digits.length() * 7 + k * 7, modY + 8, digits.charAt(k) - 48);
                        }
                     }
                  }

                  xOffset += 18;
               } else if (code == '\u0005') {
                  int modY = (int)(offsetY + (currentPara.height / 2.0F - 10.0F));
                  // Walks over the symbol separators; the symbols themselves are not drawn here.
                  for (int sepIndex = text.indexOf(6, 1); sepIndex != -1; ++sepIndex, sepIndex = text.indexOf(6, sepIndex)) {
                  }

                  String digits = text.substring(text.indexOf("\u0007") + 1);
                  for (int k = 0; k < digits.length() && digits.charAt(k) != 'n'; ++k) {
                     if (digits.charAt(k) != '?' && currentPara.revealWidth >= xOffset) {
                        UiRenderer.drawDigit(canvas, xOffset + 18 - digits.length() * 7 + k * 7, modY + 8, digits.charAt(k) - 48);
                     }
                  }

                  xOffset += 18;
               } else if (code == '\u0002') {
                  int modY = (int)(offsetY + (currentPara.height / 2.0F - 5.0F));
                  if (currentPara.revealWidth >= xOffset) {
                     UiRenderer.drawSmallIcon(canvas, xOffset, modY, Integer.parseInt(text.substring(1)));
                  }

                  xOffset += 10;
               } else if (code != '\u0004' && code != '\u0010') {
                  if (code == '\u0018') {
                     break;
                  }

                  // Plain text segment
                  if (currentPara.revealState == 0) {
                     canvas.clipRect(offsetX, offsetY, currentPara.clipWidth + offsetX, offsetY + 128);
                  }

                  if (currentPara.revealState == 1) {
                     canvas.clipRect(offsetX, offsetY, currentPara.revealWidth + offsetX, currentPara.height + offsetY);
                  }

                  int modY = (int)(offsetY + (currentPara.height / 2.0F - currentPara.fontHeight / 2));
                  canvas.clipRect(xOffset, offsetY, xOffset + 1000, offsetY + 60);
                  if (!currentPara.noShadow) {
                     TextRenderer.drawText(canvas, text, xOffset + 1, modY + 1, 20, -16777216, currentPara.paint);
                  }

                  TextRenderer.drawText(canvas, text, xOffset, modY, 20, color, currentPara.paint);
                  xOffset = (int)(GameView.measureTextSize(text, currentPara.textSize) + xOffset);
               } else {
                  // Item segment, drawn outside the line clip
                  canvas.restore();
                  int modY = (int)(offsetY + (currentPara.height / 2.0F + 12.0F));
                  int itemX = xOffset + 16;
                  String itemText;
                  if (code == '\u0010') {
                     itemText = text.substring(text.indexOf("\u0011") + 1);
                  } else {
                     itemText = text.substring(1);
                  }

                  int commaIndex = text.indexOf(",");
                  int[] values = null;
                  int itemId;
                  if (commaIndex != -1) {
                     --commaIndex;
                     itemId = Integer.parseInt(itemText.substring(0, commaIndex));
                     values = Tokenizer.splitInts(itemText, ",");
                     modY -= 6;
                     itemX -= 3;
                  } else {
                     itemId = Short.parseShort(itemText);
                  }

                  modY += 5;
                  TextRenderer.drawItem(canvas, itemX, modY, itemId, values, currentPara.revealWidth >= xOffset);
                  xOffset += 32;
                  canvas.save();
               }
            }

            lookAheadIndex = tabIndex + 1;
         }

         canvas.restore();
         if (currentPara.next == null) {
            return;
         }

         offsetY += (int)currentPara.height;
         currentPara = currentPara.next;
      }

   }
}
