/*
 * Shows a scrollable list of items, each with an assigned key, and lets the user reassign keys by
 * selecting an item and pressing a key, optionally after '#'. The shared static array items holds
 * each item's label, fixed id and assigned key. The constructor fills it with defaults when it is
 * absent, paint draws it, and the key and pointer handlers move the selection or swap keys between
 * items. flushItems saves the table through Codec and WebClient. Static lookups serve other code:
 * resolveKey turns a pressed key into an item id, mapToInternal and glyphsForKey translate through
 * keyMap, and findLabel names the item that owns a key.
 */
package app.filebrowser;

import app.cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ItemMenu extends Canvas implements CommandListener {
   private Display display;
   private AppContext context;
   /**
    * Index into items of the highlighted row; moveSelection wraps it at both ends.
    */
   private int selectedIndex = 0;
   /**
    * Content y shown at the canvas top; only scrollToSelection changes it, always to an item's top
    * edge.
    */
   private int scrollOffset = 0;
   private int fontId = 0;
   private int rowHeight = 0;
   /**
    * Wrapped line count per item: estimated by buildLineCounts, then corrected by paint. All
    * heights, scrolling and hit tests derive from it.
    */
   private byte[] lineCounts;
   /**
    * Set by a lone '#' press and cleared by the next key press; hashTime records when it was set.
    */
   private boolean hashPending = false;
   private long hashTime;
   /**
    * Each element is Object[]{String label, short[]{item id, assigned key}}; keys are stored in
    * the form toDisplayChars decodes.
    */
   public static Object[] items;
   private boolean dragging = false;
   private int pointerStartY = 0;
   private Painter painter;
   /**
    * Rows of {item id, internal code}; both lookups take the first matching row.
    */
   private static short[][] keyMap;

   static {
      Static.regClass(26);
      initStatics();
   }

   public ItemMenu(Display display, AppContext context) {
      this.display = display;
      this.context = context;
      // The table is only built when it is null, which happens at class load and after clearStatics(),
      // so assignments survive new instances.
      if(items == null) {
         initItems();
         Codec.loadKeys();
      }

      this.fontId = this.context.fontId;
      // The extra pixel is the gap between rows; paint's key boxes are rowHeight - 2 and rowHeight
      // - 4 tall within it.
      this.rowHeight = StringUtil.fontHeight(this.fontId) + 1;
      this.setFullScreenMode(false);
      this.addCommand(new Command(StringTable.get(647), Command.HELP, 1));
      this.addCommand(new Command(StringTable.get(401), Command.CANCEL, 2));
      this.setCommandListener(this);
      // Runs after fontId is set because it measures labels with that font, and before any paint,
      // which indexes lineCounts.
      this.buildLineCounts();
   }

   /**
    * Replaces items with fresh default arrays, discarding current assignments. Digits and '*' map
    * to themselves (ids 48–57 and 42). Negative ids get '#' keys, e.g. {-1001, -1048} is '#0'
    * because -(-1048 + 1000) = 48. The last entries start unassigned at -1111.
    */
   public static void initItems() {
      Vector v = new Vector();
      v.addElement(new Object[]{StringTable.get(415), new short[]{48, 48}});
      v.addElement(new Object[]{StringTable.get(416), new short[]{49, 49}});
      v.addElement(new Object[]{StringTable.get(417), new short[]{50, 50}});
      v.addElement(new Object[]{StringTable.get(418), new short[]{51, 51}});
      v.addElement(new Object[]{StringTable.get(419), new short[]{52, 52}});
      v.addElement(new Object[]{StringTable.get(420), new short[]{53, 53}});
      v.addElement(new Object[]{StringTable.get(421), new short[]{54, 54}});
      v.addElement(new Object[]{StringTable.get(422), new short[]{55, 55}});
      v.addElement(new Object[]{StringTable.get(423), new short[]{56, 56}});
      v.addElement(new Object[]{StringTable.get(424), new short[]{57, 57}});
      v.addElement(new Object[]{StringTable.get(425), new short[]{42, 42}});
      v.addElement(new Object[]{StringTable.get(426), new short[]{-1001, -1048}});
      v.addElement(new Object[]{StringTable.get(427), new short[]{-1002, -1049}});
      v.addElement(new Object[]{StringTable.get(519), new short[]{-1003, -1050}});
      v.addElement(new Object[]{StringTable.get(428), new short[]{-1004, -1051}});
      v.addElement(new Object[]{StringTable.get(520), new short[]{-1005, -1052}});
      v.addElement(new Object[]{StringTable.get(429), new short[]{-1006, -1053}});
      v.addElement(new Object[]{StringTable.get(430), new short[]{-1007, -1054}});
      v.addElement(new Object[]{StringTable.get(521), new short[]{-1008, -1055}});
      v.addElement(new Object[]{StringTable.get(431), new short[]{-1009, -1056}});
      v.addElement(new Object[]{StringTable.get(432), new short[]{-1010, -1057}});
      v.addElement(new Object[]{StringTable.get(433), new short[]{-1011, -1042}});
      v.addElement(new Object[]{StringTable.get(434), new short[]{-1012, -1035}});
      v.addElement(new Object[]{StringTable.get(523), new short[]{-1013, -1111}});
      v.addElement(new Object[]{StringTable.get(524), new short[]{-1014, -1111}});
      v.addElement(new Object[]{StringTable.get(436), new short[]{-1015, -1111}});
      v.addElement(new Object[]{StringTable.get(437), new short[]{-1016, -1111}});
      v.addElement(new Object[]{StringTable.get(438), new short[]{-1017, -1111}});
      v.addElement(new Object[]{StringTable.get(439), new short[]{-1018, -1111}});
      v.addElement(new Object[]{StringTable.get(441), new short[]{-1020, -1111}});
      v.addElement(new Object[]{StringTable.get(442), new short[]{-1021, -1111}});
      items = new Object[v.size()];
      v.copyInto(items);
      v.removeAllElements();
   }

   /**
    * Does nothing for an empty or null table; otherwise Codec.saveKeys runs before WebClient
    * persists.
    */
   private static void flushItems() {
      if(items == null || items.length <= 0) {
         return;
      }

      Codec.saveKeys();
      WebClient.instance.persist();
   }

   public static void reloadItems() {
      initItems();
      flushItems();
   }

   /**
    * Returns the assigned key (pair[1]). An out-of-range index gives -1111, the same value as an
    * unassigned item.
    */
   private static short getItemKey(int index) {
      if(items == null || items.length <= 0) {
         return -1111;
      } else if(index >= 0 && index <= items.length - 1) {
         short[] pair = (short[])((Object[])items[index])[1];
         return pair[1];
      } else {
         return -1111;
      }
   }

   /**
    * Writes into the item's own pair array in place; an out-of-range index is ignored.
    */
   private static void setItemKey(short key, int index) {
      if(items == null || items.length <= 0) {
         return;
      }

      if(index >= 0 && index <= items.length - 1) {
         short[] pair = (short[])((Object[])items[index])[1];
         pair[1] = key;
      }
   }

   // -1111 means unassigned; negative keys stand for '#' followed by the key -(key + 1000)
   private static char[] toDisplayChars(short key) {
      if(key == -1111) {
         return null;
      } else {
         // For example, 49 gives {'1'} and -1049 gives {'#', '1'}.
         return key > 0 ? new char[]{(char)key} : new char[]{'#', (char)(-(key + 1000))};
      }
   }

   /**
    * Returns the label of the first item, in table order, whose assigned key equals key, or null
    * if none.
    */
   public static String findLabel(short key) {
      if(items == null || items.length <= 0) {
         return null;
      }

      boolean found = false;
      int m;
      for(m = 0; m < items.length; ++m) {
         if(key == getItemKey(m)) {
            found = true;
            break;
         }
      }

      return found?(String)((Object[])items[m])[0]:null;
   }

   public static short resolveKey(int keyCode, boolean sharpPressed) {
      // '#' then '1' (49) searches for -1049, which the defaults assign to the item with id -1002.
      short findKey = sharpPressed?(short)(-keyCode - 1000):(short)keyCode;
      boolean found = false;

      int m;
      for(m = 0; items != null && m < items.length; ++m) {
         if(getItemKey(m) == findKey) {
            found = true;
            break;
         }
      }

      return found?getItemId(m):-9999;
   }

   private static short getItemId(int index) {
      if(items == null || items.length <= 0) {
         return -9999;
      } else if(index >= 0 && index <= items.length - 1) {
         short[] pair = (short[])((Object[])items[index])[1];
         return pair[0];
      } else {
         return -9999;
      }
   }

   /**
    * Translates an item id to its internal code. Ids without a keyMap row, such as 50, give -8888;
    * 49 gives 102.
    */
   public static short mapToInternal(int keyCode) {
      short code = -8888;

      for(int i = 0; i < keyMap.length; ++i) {
         if(keyCode == keyMap[i][0]) {
            code = keyMap[i][1];
            break;
         }
      }

      return code;
   }

   /**
    * Reverse path: internal code to item id through keyMap, then that item's assigned key as
    * display chars. For example, 102 finds id 49, whose default key gives {'1'}. Returns null when
    * the code has no row, no item has the id, or the key is unassigned.
    */
   public static char[] glyphsForKey(short keyId) {
      short foundKey = 0;
      boolean found = false;

      int index;
      for(index = 0; index < keyMap.length; ++index) {
         if(keyId == keyMap[index][1]) {
            foundKey = keyMap[index][0];
            found = true;
            break;
         }
      }

      if(!found) {
         return null;
      } else {
         found = false;

         for(index = 0; index < items.length; ++index) {
            short itemId = getItemId(index);
            if(itemId == foundKey) {
               found = true;
               break;
            }
         }

         if(found) {
            short key = getItemKey(index);
            char[] cc = toDisplayChars(key);
            if(cc != null) {
               return cc;
            }
         }

         return null;
      }
   }

   protected final void paint(Graphics g) {
      if(items != null) {
         if(this.painter == null) {
            this.painter = new Painter(g);
         }

         int itemTop;
         int index;
         int tw;
         // itemTop accumulates earlier item heights, so it is each item's content y. Items
         // starting below the viewport are skipped, while items above it are still drawn at
         // negative y.
         for(this.painter.setColor(15660280), this.painter.fillRect(0, 0, this.getWidth(), this.getHeight()), itemTop = 0, index = 0; index < items.length; itemTop += this.getItemHeight(index), ++index) {
            if(itemTop <= this.scrollOffset + this.getHeight()) {
               int ph = itemTop - this.scrollOffset;
               // The highlight extends one pixel above and below the item.
               if(index == this.selectedIndex) {
                  this.painter.setColor(3105752);
                  this.painter.fillRect(0, ph - 1, this.getWidth(), this.getItemHeight(index) + 2);
               }

               short keyCode = ((short[])((Object[])items[index])[1])[1];
               char[] cc = toDisplayChars(keyCode);
               String label = (String)((Object[])items[index])[0];
               int px = 2;
               int py = ph + 1;
               tw = this.getKeyColumnWidth();
               // One box for a plain or unassigned key, two for a '#' combination.
               int cnt = cc != null?cc.length:1;

               for(int ic = 0; ic < cnt; ++ic) {
                  this.painter.setColor(2764863);
                  // With a character width of 6, tw is 18: one box is 15 px wide, or two boxes are
                  // 7 px each at x 2 and 10.
                  int ww = cnt < 2?tw - 3:(tw - 2) / 2 - 1;
                  this.painter.fillRect(px, py + 1, ww, this.rowHeight - 4);
                  // Overlapping these two rectangles notches each box's corners by one pixel.
                  this.painter.fillRect(px + 1, py, ww - 2, this.rowHeight - 2);
                  this.painter.setColor(16777215);
                  this.painter.setFont(StringUtil.getFont(this.fontId));
                  if(cc == null) {
                     this.painter.drawString(" ", px + ww / 2, py, Graphics.HCENTER | Graphics.TOP);
                  } else {
                     this.painter.drawString(new String(cc, ic, 1), px + ww / 2, py, Graphics.HCENTER | Graphics.TOP);
                  }

                  px = px + ww + 1;
               }

               // Label text starts 5 px past the key column, matching getTextWidth.
               px = tw + 5;
               if(index == this.selectedIndex) {
                  this.painter.setColor(16777215);
               } else {
                  this.painter.setColor(2764863);
               }

               // drawWrapped reports the real line count. When it differs from the stored count,
               // the count is updated and a repaint requested so positions are recomputed; this
               // repeats until the counts stop changing.
               int lineCount = this.painter.drawWrapped(label.toCharArray(), px, py, this.getTextWidth(), this.getItemHeight(index));
               if(this.lineCounts[index] != lineCount) {
                  this.lineCounts[index] = (byte)lineCount;
                  this.repaint();
               }
            }
         }

      }
   }

   public final void commandAction(Command c, Displayable dis) {
      // Resets every item to its default key and saves. lineCounts stays valid because labels and
      // item count are unchanged.
      if(c.getCommandType() == Command.HELP) {
         initItems();
         flushItems();
         this.repaint();
      } else if(c.getCommandType() == Command.CANCEL) {
         // Saves before handing the display back to the context and showing its message.
         flushItems();
         this.display.setCurrent(this.context);
         this.context.showMessage(StringTable.get(650), this.context);
      }

   }

   protected final void keyPressed(int keyCode) {
      boolean sharpPressed = this.hashPending;
      // A pending '#' is dropped once 50000 ms have passed since it was pressed.
      if(System.currentTimeMillis() - hashTime > 50000L) {
         this.hashPending = false;
         sharpPressed = false;
      }

      // A '#' pressed while one is pending also lands here, so '#' '#' searches for -1035, the key
      // of the default item at index 22.
      if(this.hashPending || keyCode != KEY_POUND) {
         this.hashPending = false;
         int actionKeyCode = keyCode;
         // Non-positive codes are translated to game actions; positive codes are compared to the
         // action constants as they are.
         if(keyCode <= 0) {
            actionKeyCode = this.getGameAction(keyCode);
         }

         if(actionKeyCode == DOWN) {
            this.moveSelection(1);
         } else if(actionKeyCode == UP) {
            this.moveSelection(-1);
         } else if(actionKeyCode == LEFT) {
            this.scrollPage(-1);
         } else if(actionKeyCode == RIGHT) {
            this.scrollPage(1);
         } else if(keyCode > 0) {
            if(sharpPressed) {
               keyCode = -keyCode - 1000;
            }

            boolean found = false;

            int sel;
            for(sel = 0; sel < items.length; ++sel) {
               short keyId = getItemKey(sel);
               if(keyId == keyCode) {
                  found = true;
                  break;
               }
            }

            if(found && sel != this.selectedIndex) {
               this.swapKeys(sel, this.selectedIndex);
            }
         }

         // Runs after every handled key, even when nothing changed.
         this.scrollToSelection();
         this.repaint();
      } else {
         // a lone '#' turns the next key into a '#' combination
         this.hashPending = true;
         hashTime = System.currentTimeMillis();
      }
   }

   /**
    * Scrolls only when the selected item is not fully visible, putting its top at the canvas top.
    * With offset 0, height 100 and the item spanning 90–110, the offset becomes 90.
    */
   private void scrollToSelection() {
      int selTop = this.getHeightBefore(this.selectedIndex, Graphics.TOP);
      int selBottom = this.getHeightBefore(this.selectedIndex, Graphics.BOTTOM);
      if(selTop < this.scrollOffset || selBottom > this.getHeight() + this.scrollOffset) {
         this.scrollOffset = selTop;
      }
   }

   protected final void pointerPressed(int x, int y) {
      this.pointerStartY = y;
   }

   protected final void pointerDragged(int x, int y) {
      this.dragging = true;
   }

   protected final void pointerReleased(int x, int y) {
      int sel;
      // Moves over 15 px count as a swipe: a downward drag pages up via scrollPage(1), an upward
      // drag pages down.
      if(this.dragging && Math.abs(y - this.pointerStartY) > 15) {
         boolean dir = y - this.pointerStartY > 1;
         this.scrollPage(dir?1:-1);
      } else {
         // Converts the canvas y to content y before the hit test.
         int index = this.indexAtY(this.scrollOffset + y);
         if(index > items.length - 1) {
            return;
         }

         sel = index;
         // Only negative content y yields -1, which selects the last item.
         if(index < 0) {
            sel = items.length - 1;
         }

         this.selectedIndex = sel;
         this.scrollToSelection();
         this.repaint();
      }

      this.dragging = false;
   }

   // swaps the keys assigned to the two items
   private void swapKeys(int newSel, int sel) {
      // Both indices must be in range and different; otherwise the keys stay as they are.
      if(newSel >= 0 && newSel <= items.length - 1 && sel >= 0 && sel <= items.length - 1 && newSel != sel) {
         short keyCode = getItemKey(newSel);
         setItemKey(getItemKey(sel), newSel);
         setItemKey(keyCode, sel);
      }

   }

   /**
    * Wraps around: up from 0 goes to the last item, down from the last goes to 0.
    */
   private void moveSelection(int direction) {
      if(direction == -1) {
         --this.selectedIndex;
         if(this.selectedIndex < 0) {
            this.selectedIndex = items.length - 1;
         }
      } else if(direction == 1) {
         ++this.selectedIndex;
         if(this.selectedIndex > items.length - 1) {
            this.selectedIndex = 0;
         }
      }

   }

   /**
    * Direction -1 targets one screen height further down and 1 one screen up. It selects the item
    * at that y and lets scrollToSelection bring it into view. Past the end it wraps to the first
    * item. Before the start it goes to the last page when item 0 is already selected, otherwise to
    * item 0.
    */
   private void scrollPage(int direction) {
      if(direction == -1 || direction == 1) {
         int newOffset = 0;
         if(direction == -1) {
            newOffset += this.getHeight();
         } else {
            newOffset -= this.getHeight();
         }

         int targetY = this.scrollOffset + newOffset;
         int selection = this.indexAtY(targetY);
         if(selection < this.lineCounts.length) {
            if(selection < 0) {
               if(this.selectedIndex == 0) {
                  targetY = this.getHeightBefore(this.lineCounts.length - 1, Graphics.BOTTOM);
                  // Rounds down to a screen multiple: with height 100 and total 250, targetY is
                  // 200.
                  targetY = targetY / this.getHeight() * this.getHeight();
                  selection = this.indexAtY(targetY);
               } else {
                  selection = 0;
               }
            }
         } else {
            selection = 0;
         }

         this.selectedIndex = selection;
         this.scrollToSelection();
         this.repaint();
      }

   }

   /**
    * Estimates lines as the ceiling of width over text width: w 100 and maxWidth 60 give (100 +
    * 59) / 60 = 2. An empty label gets 0 lines, and so zero height, until paint corrects it.
    */
   private void buildLineCounts() {
      if(items == null || items.length == 0) {
         this.lineCounts = new byte[0];
      } else {
         this.lineCounts = new byte[items.length];
         int maxWidth = this.getTextWidth();

         for(int m = 0; m < items.length; ++m) {
            String str = (String)((Object[])items[m])[0];
            int w = StringUtil.stringWidth(this.fontId, str);
            int lines = (w + maxWidth - 1) / maxWidth;
            this.lineCounts[m] = (byte)lines;
         }

      }
   }

   /**
    * Three character widths, enough for the two boxes of a '#' combination.
    */
   private int getKeyColumnWidth() {
      return StringUtil.charWidth(this.fontId) * 3;
   }

   private int getTextWidth() {
      // The 5 px matches the text start at tw + 5 in paint.
      return this.getWidth() - this.getKeyColumnWidth() - 5;
   }

   private int getItemHeight(int itemIndex) {
      return this.lineCounts[itemIndex] * this.rowHeight;
   }

   // BOTTOM includes the item itself, giving its bottom edge
   private int getHeightBefore(int index, int align) {
      if(align == Graphics.BOTTOM) {
         ++index;
      }

      int height = 0;

      for(int m = 0; m < this.lineCounts.length && m < index; ++m) {
         height += this.getItemHeight(m);
      }

      return height;
   }

   /**
    * Maps content y to an item index, with a boundary y belonging to the upper item. With heights
    * 20, 20: y 20 gives 0, y 21 gives 1, and y 45 gives 2, past the end. Negative y gives -1.
    */
   private int indexAtY(int y) {
      int m = y < 0?-1:0;
      int h = 0;

      for(int i = 0; i < this.lineCounts.length; ++i) {
         h += this.getItemHeight(i);
         if(y <= h) {
            break;
         }

         ++m;
      }

      return m;
   }

   /**
    * Nulls items so the next constructor rebuilds the defaults, and builds keyMap.
    */
   public static void initStatics() {
      StringTable.get(59);
      items = null;
      // Some rows have no matching item: no default item has id -1022, so glyphsForKey(31) returns
      // null.
      keyMap = new short[][]{{48, 1}, {49, 102}, {51, 21}, {55, 12}, {57, 11}, {42, 14}, {-1001, 2}, {-1002, 28}, {-1003, 4}, {-1004, 22}, {-1005, 13}, {-1006, 5}, {-1007, 24}, {-1008, 44}, {-1009, 89}, {-1010, 122}, {-1011, 123}, {-1012, 124}, {-1013, -100}, {-1015, 33}, {-1016, 34}, {-1017, 45}, {-1018, 53}, {-1020, 61}, {-1021, 62}, {-1022, 31}};
   }

   /**
    * Lookups that read keyMap, such as mapToInternal, need initStatics to run again after this.
    */
   public static void clearStatics() {
      items = null;
      keyMap = null;
   }
}
