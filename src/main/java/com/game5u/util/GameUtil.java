/*
 * Static helpers for the game. loadImage returns null when the image cannot be read. wrapText
 * breaks text to fit the font's pixel width. accessRecord keeps one record per MIDP record store.
 * The drawing wrappers draw text in one fixed colour, or draw an image region anchored at its
 * top-left corner.
 */
package com.game5u.util;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameUtil {
   public static final Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * '|' forces a line break. Otherwise a line breaks before the character that would make it wider
    * than width, as Chinese text has no spaces to break at.
    */
   public static final String[] wrapText(Font font, String text, int width) {
      Vector lines = new Vector();
      int start = 0;

      for(int end = 0; end <= text.length(); ++end) {
         // At the end of the text or at a bar, the line so far is closed and the next line starts
         // after the bar, so the bar is dropped. A bar at the end, or two bars together, give an
         // empty line.
         if(end == text.length() || text.charAt(end) == '|') {
            lines.addElement(text.substring(start, end));
            start = end + 1;
         } else if(end > start && font.substringWidth(text, start, end - start + 1) > width) {
            lines.addElement(text.substring(start, end));
            // Unlike the bar case, start = end keeps the breaking character as the first character
            // of the next line.
            start = end;
         }
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Each record store holds one record. Reading gives its bytes, or null where there is none;
    * writing replaces it with data, creating the store as needed.
    */
   public static final byte[] accessRecord(boolean read, byte[] data, String name) {
      RecordStore store = null;

      try {
         // The store is created only when writing, so reading a missing store throws
         // RecordStoreNotFoundException, a RecordStoreException, and the call returns null.
         store = RecordStore.openRecordStore(name, !read);
         if(read) {
            // Record IDs in MIDP start at 1, and writes here add a record only to an empty store.
            return store.getNumRecords() > 0?store.getRecord(1):null;
         }

         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
      } catch (RecordStoreException e) {
         ;
      } finally {
         // The finally block closes the store on every path, including the early return of a read.
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            ;
         }
      }

      return null;
   }

   public static final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
      graphics.setColor(16777215);
      graphics.drawString(text, x, y, anchor);
   }

   // The transform is one of the MIDP Sprite.TRANS_* values, and x, y is the top-left corner of the
   // transformed region.
   public static final void drawRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform) {
      graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
   }
}
