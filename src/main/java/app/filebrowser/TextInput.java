/*
 * Provides an inline multi-tap text editor drawn over the focused field of a page, plus
 * full-screen TextBox and history-list screens that feed text back into it. open() reads the
 * field's position from the focused item, saves the window's softkeys and menu, sets bit 0 of
 * flags, and starts or wakes the repaintThread worker. While that bit is set, onKeyPressed edits
 * the shared StringBuffer and cursorPos, paintField and paintModeBar draw them, and runBlinker on
 * the worker thread blinks the caret and commits pending multi-tap characters. close() passes the
 * text to commitText and restores the saved window state. commandAction serves both the TextBox
 * and the history screens, and navStack holds the screens to return to.
 */
package app.filebrowser;

import app.cn.uc.application.app.WebClient;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInput implements CommandListener {
  private byte flags = 0;                       // bit 0 is set while the inline editor is open
  private byte multiTapPending = 0;             // 1 while the last multi-tap character may still be replaced
  private int cursorPos = 0;                    // cursor position within the text (0..text.length())
  private int scrollOffset = 0;                 // horizontal scroll offset of the text in pixels

  private Thread repaintThread = null;          // background thread running runBlinker

  private StringBuffer text = null;             // the text being edited

  private Menu inputMenu = null;                // options menu shown while editing
  private Command2 deleteCommand = null;        // right softkey while the text is not empty
  private Command2 backCommand = null;          // right softkey while the text is empty; closes the editor

  private Command2 okCommand = null;            // left softkey; opens the input menu
  private short[] bounds;                       // x, y, width, height of the edit field on screen
  private int fontId;                           // font used to render the text
  private int lastKey = 0;                      // last key code pressed
  private short[] multiTapIndex = {0};          // position within the current key's character cycle
  private byte idleTicks = 0;                   // blinker ticks since the last key press
  private int blinkState = -1;                  // 1 = caret drawn, -1 = caret hidden
  private boolean visible = true;               // result of scrolling the field into view
  private boolean keyChanged = false;           // true when the last key pressed differs from the one before
  private static char[][] lowerKeyMap;          // multi-tap character map for lowercase input
  private static char[][] upperKeyMap;          // multi-tap character map for uppercase input
  private int maxLength;                        // maximum allowed text length
  private int constraints;                      // TextField constraint flags
  private byte caseMode = 0;                    // 0 = lowercase, 1 = uppercase
  private Command submitCommand;                // Submit command for the text box
  private Command historyCommand;               // History command for the text box
  private Command clearTextCommand;             // Clear Text command for the text box
  private Command cancelCommand;                // Cancel command for the text box
  private Command saveCommand;                  // Save command for the text box
  private Stack navStack = new Stack();         // screens to return to from the history sub-screens
  private AppContext display = AppContext.getInstance(); // application context used for rendering and event dispatch
  private Command2 savedLeftKey = null;         // left softkey before the editor opened (restored on close)
  private Command2 savedRightKey = null;        // right softkey before the editor opened (restored on close)
  private Menu savedMenu = null;                // menu before the editor opened (restored on close)
  private static TextInput instance;            // singleton instance

  private TextInput() {}

  /**
   * Returns null until initStatics has run and again after clearStatics.
   */
  public static TextInput getInstance() {
    return instance;
  }

  /**
   * Bit 0 of flags is set only by open() and cleared by close(), which sets flags to 0.
   */
  public final boolean isActive() {
    return StringUtil.testFlag(flags, 1);
  }

  /**
   * Draws the background, the border, the visible characters and the caret. scrollOffset is
   * updated first so that the cursor stays inside the field.
   */
  public final void paintField(Painter canvas) {
    if (!isActive())
      return;

    // Any Throwable raised while drawing is swallowed below, so restore() always runs and the clip
    // change cannot leak into later painting.
    canvas.save();
    canvas.graphics.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
    try {
      canvas.setColor(0xfeffa1);
      canvas.graphics.fillRect(bounds[0] + 1, bounds[1] + 1, bounds[2] - 2, bounds[3] - 2);

      canvas.setColor(Codec.styles[148]);
      canvas.drawBox(bounds[0], bounds[1], bounds[2], bounds[3], 0, false);

      short clipX = bounds[0];
      // Leaves 5 pixels of padding on each side, matching the +5 applied to drawX.
      int maxWidth = bounds[2] - 10;

      int cursorTextX = 0;
      if (cursorPos > 0)
        cursorTextX = StringUtil.stringWidth(fontId, text.toString().substring(0, cursorPos));

      // If the cursor's text width fits in maxWidth, the offset becomes 0. It can first be set to
      // -cursorTextX for one paint when the old offset would put the cursor left of the field.
      // Otherwise the cursor is pinned to the right edge: for maxWidth 90 and cursorTextX 120,
      // scrollOffset = -30, so the cursor lands 95 pixels into the field.
      if (scrollOffset + cursorTextX < maxWidth && cursorTextX < maxWidth) {
        if (scrollOffset + cursorTextX < 0)
          scrollOffset = -cursorTextX;
        else if (cursorTextX < maxWidth)
          scrollOffset = 0;
      } else
        scrollOffset = maxWidth - cursorTextX;

      int drawX = bounds[0] + scrollOffset + 5;

      int fontHeight = StringUtil.fontHeight(fontId);

      // The addition binds tighter than the shift, so the whole sum is halved: height 20 and font
      // height 13 give (20 - 13 + 1) >> 1 = 4 pixels above the text.
      int drawY = bounds[1] + (bounds[3] - fontHeight + 1 >> 1);

      // Keeps this value only when the character before the cursor was skipped as being left of
      // the clip.
      int cursorPixelX = 5;
      int textLen = text == null ? 0 : text.length();

      canvas.setFont(fontId);
      for (int i = 0; i < textLen; i++) {
        // The text is masked whenever the PASSWORD flag is set, also with other constraints. The
        // pending multi-tap character stays readable.
        char ch = (constraints & TextField.PASSWORD) != 0 ? '*' : text.charAt(i);

        if (i == cursorPos - 1 && multiTapPending == 1)
          ch = text.charAt(i);

        int charWidth = StringUtil.charWidth(fontId, ch);

        // Characters ending left of the field only advance drawX. Characters past the right edge
        // are still drawn and cut off by the clip set above.
        if (drawX + charWidth < clipX) {
          drawX += charWidth;
        } else {
          canvas.setColor(Codec.styles[170]);

          // The pending multi-tap character gets its own background and text colour, and is drawn
          // unmasked.
          if (i == cursorPos - 1 && multiTapPending == 1) {
            canvas.setColor(Codec.styles[173]);

            canvas.graphics.fillRect(drawX, drawY, charWidth, fontHeight);
            canvas.setColor(Codec.styles[171]);
            ch = text.charAt(i);
          }

          canvas.graphics.drawChar(ch, drawX, drawY + StringUtil.fontBaselines[fontId], Graphics.TOP | Graphics.LEFT);

          drawX += charWidth;

          // The caret sits at the right edge of the character just before the cursor, one pixel
          // in, and is moved one pixel right below.
          if (i == cursorPos - 1)
            cursorPixelX = drawX - 1;
        }
      }

      if (cursorPos == 0)
        cursorPixelX = bounds[0] + 5;

      cursorPixelX++;

      // The caret is hidden while a multi-tap character is pending, because that character is
      // highlighted instead. It is also hidden on the off phase of the blink.
      if (multiTapPending != 1 && blinkState == 1) {
        canvas.setColor(Codec.styles[186]);

        canvas.graphics.drawLine(cursorPixelX, drawY, cursorPixelX, drawY + fontHeight);
      }
    } catch (Throwable e) {
    }

    canvas.restore();
  }

  /**
   * Rebuilds the options menu with item ids 1 to 5, which match the cases in onMenuItem, and
   * installs it on the current window. The three softkey commands are created only when null.
   * close() clears deleteCommand and backCommand but not okCommand, so okCommand is reused across
   * sessions.
   */
  private void buildMenu() {
    if (inputMenu != null)
      inputMenu.clear();

    inputMenu = new Menu(5, -128, display);
    inputMenu.addItem(StringTable.get(489), (byte)1, null);
    inputMenu.addItem(StringTable.get(490), (byte)2, null);
    inputMenu.addItem(StringTable.get(491), (byte)3, null);
    // The label depends on caseMode, which is why onMenuItem rebuilds the menu after toggling
    // case.
    inputMenu.addItem(StringTable.get(caseMode == 1 ? 493 : 492), (byte)4, null);
    inputMenu.addItem(StringTable.get(494), (byte)5, null);

    if (okCommand == null)
      okCommand = new Command2(StringTable.get(395), (short)-1);

    if (deleteCommand == null)
      deleteCommand = new Command2(StringTable.get(224), (short)-1);

    display.getCurrentWindow().setMenu(inputMenu);

    if (backCommand == null)
      backCommand = new Command2(StringTable.get(223), (short)-1);

    // Picks Delete or Back for the right softkey from the current text.
    updateCommands();
  }

  /**
   * showTextBox creates new commands only when submitCommand is null, so clearing them here makes
   * the next call create fresh ones.
   */
  private void clearCommands() {
    submitCommand = null;
    historyCommand = null;
    clearTextCommand = null;
    cancelCommand = null;
    saveCommand = null;
  }

  /**
   * Ids 1 to 5 come from the menu built in buildMenu, and handleEditKey also calls ids 1 and 3. Id
   * 6 deletes a character, like the Delete softkey.
   */
  public final void onMenuItem(int selectedItem) {
    switch (selectedItem) {
      case 1:
        close();
        break;

      case 2:
        showHistory();
        break;

      case 3:
        // Opens the full-screen box seeded with the inline text and the same length and constraint
        // limits.
        showTextBox(text.toString(), maxLength, constraints);
        break;

      case 4:
        if (caseMode == 0) {
          caseMode = 1;

          buildMenu();
          break;
        }

        caseMode = 0;

        buildMenu();
        break;

      case 5:
        setText("");
        break;

      case 6:
        deleteChar();
        break;
    }
  }

  /**
   * Requires text to be non-null, so it works only while the editor is open. The cursor moves to
   * the end and any pending multi-tap character counts as committed.
   */
  private void setText(String str) {
    text.setLength(0);
    text.append(str);

    cursorPos = text.length();
    multiTapPending = 0;

    updateCommands();
    display.refresh();
  }

  /**
   * When a TextBox is the current screen and the inline editor is open, the box text replaces the
   * inline buffer. Otherwise the characters are inserted into the focused page item. Both paths
   * then go back one screen.
   */
  private void commitText(String text) {
    if (display.lcdDisplay.getCurrent() instanceof TextBox && isActive())
      setText(text);
    else
      display.getCurrentWindow().getFocusedItem().insertChars(text.toCharArray());

    display.goBack();
  }

  /**
   * Returns false for any key it does not handle, so onKeyPressed goes on to treat the key as
   * character input. Keys it handles always end any pending multi-tap character and trigger a
   * repaint.
   */
  private boolean handleEditKey(int key) {
    if (key != Canvas.UP && key != Canvas.LEFT && key != Canvas.RIGHT && key != Canvas.DOWN && key != Canvas.FIRE && key != 10 && key != 13 && key != Canvas.KEY_STAR)
      return false;

    switch (key) {
      case Canvas.UP:
      case Canvas.DOWN:
        close();
        break;

      case Canvas.LEFT:
      case Canvas.RIGHT:
        if (key == Canvas.LEFT) {
          // The cursor wraps around: with text "ab", LEFT at position 0 goes to position 2, and
          // RIGHT at position 2 goes back to 0.
          cursorPos--;

          if (cursorPos < 0)
            cursorPos = text.length();
        } else {
          cursorPos++;

          if (cursorPos > text.length())
            cursorPos = 0;
        }

        multiTapPending = 0;
        break;

      case Canvas.FIRE:
      case 10:
      case 13:
        // Fire, 10 and 13 commit and close the editor, the same as menu entry 1.
        onMenuItem(1);

        multiTapPending = 0;
        break;

      case Canvas.KEY_STAR:
        // '*' opens the full-screen text box with the current text.
        onMenuItem(3);
        break;
    }

    multiTapPending = 0;

    display.flushRepaint();

    return true;
  }

  /**
   * Only nativeCode values 1 and 2 are processed; any other value just flushes a repaint. After
   * translation, delete keys, softkeys, keys for an open menu and navigation keys are handled in
   * that order, and the remaining digit or printable keys insert text.
   */
  public final void onKeyPressed(int key, int nativeCode) {
    // Both values compare with the previous key. keyChanged is later cleared when a character is
    // inserted; isDifferentKey is not.
    boolean isDifferentKey = lastKey != key;

    // Resetting the idle count delays runBlinker's commit of the pending character by a further
    // two idle ticks.
    idleTicks = 0;
    keyChanged = lastKey != key;
    // Another key commits the pending character first, so a pending character always belongs to
    // the digit in lastKey.
    if (isDifferentKey)
      multiTapPending = 0;
    lastKey = key;

    int keyCode = display.translateKey(key, false);
    // The right softkey deletes when it shows the Delete command, and is then handled the same as
    // code -8 below.
    if (keyCode == -7 && display.getCurrentWindow().getRightKey() == deleteCommand)
      keyCode = -8;

    switch (nativeCode) {
      case 1:
      case 2:
        // For nativeCode 2, the right softkey showing Back is ignored here and does not close the
        // editor.
        if (nativeCode == 2 && keyCode == -7 && display.getCurrentWindow().getRightKey() == backCommand)
          return;

        // 127 is the ASCII DEL code.
        if (keyCode == -8 || keyCode == 127) {
          deleteChar();
          break;
        }

        boolean sentToMenu;
        // Softkeys, and any key while the menu's state is 1, go to display.sendKey and stop
        // further processing.
        if (keyCode != -6 && keyCode != -7 && display.getCurrentWindow().getMenu().state != 1)
          sentToMenu = false;
        else {
          display.sendKey(keyCode);
          sentToMenu = true;
        }

        if (sentToMenu || handleEditKey(keyCode))
          break;

        boolean isPressed = nativeCode == 1;
        boolean isDown = nativeCode == 2;

        // At the limit, the only change still allowed is cycling a pending character with the same
        // key. A new character or a different key is refused.
        if (text.length() > maxLength) {
          multiTapPending = 0;
          break;
        }
        if (text.length() == maxLength && multiTapPending == 0) {
          multiTapPending = 0;
          break;
        }
        if (text.length() == maxLength && keyChanged) {
          multiTapPending = 0;
          break;
        }

        // set only for printable keys that are not digits
        boolean isPrintable = false;

        // Because of short-circuit evaluation, isPrintable is evaluated, and so can only be true,
        // when the key is not a digit.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || (isPrintable = keyCode >= 32 && keyCode <= 126)) {
          // Printable non-digit codes, and digits on touch platforms, are inserted directly as
          // their character code with no multi-tap cycle.
          boolean isNumericMode = isPrintable || keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && Platform.hasTouch();
          char[][] keyChars = caseMode == 0 ? lowerKeyMap : upperKeyMap;

          // For nativeCode 2 on a multi-tap digit, the pending character is replaced by the last
          // entry of that key's row, which is the digit itself: key 2 gives '2' from {a, b, c, 2}.
          if (!isPressed && !isNumericMode) {
            if (isDown && multiTapPending == 1) {
              // Subtracting KEY_NUM0 maps the key to a row index from 0 to 9.
              char newChar = keyChars[keyCode - Canvas.KEY_NUM0][keyChars[keyCode - Canvas.KEY_NUM0].length - 1];
              char oldChar = text.charAt(cursorPos - 1);

              text.setCharAt(cursorPos - 1, newChar);
              updateCommands();

              // The refresh is posted only when the character actually changed.
              if (oldChar != newChar)
                display.post(516);

              multiTapPending = 1;
            }

          } else {

            if (isDifferentKey)
              multiTapIndex[0] = 0;

            // The counter is used and then incremented, modulo the row length. Pressing 7
            // repeatedly gives p, q, r, s, 7 and then p again.
            char inputChar = isNumericMode ? (char)keyCode : keyChars[keyCode - Canvas.KEY_NUM0][multiTapIndex[0]++ % keyChars[keyCode - Canvas.KEY_NUM0].length];

            // Masking keeps the counter in the range 0 to 127, so it cannot overflow the short.
            multiTapIndex[0] &= 0x7f;

            // Another press of the same key while a character is pending replaces it in place. Any
            // other case inserts at the cursor, but only if there is room.
            if (multiTapPending == 1 && !isDifferentKey && !isNumericMode) {
              text.setCharAt(cursorPos - 1, inputChar);
            } else if (text.length() < maxLength) {
              text.insert(cursorPos, inputChar);

              cursorPos++;
              keyChanged = false;
            }

            // Direct characters are committed at once. Multi-tap characters stay pending until
            // another key, a navigation key or runBlinker's idle timeout commits them.
            multiTapPending = isNumericMode ? (byte)0 : (byte)1;

            updateCommands();
            display.post(516);
          }

          display.flushRepaint();
        }
        break;
    }

    display.flushRepaint();
  }

  /**
   * Command2 ids 600 to 606 drive the history list and its edit box, and any other command is
   * matched by identity against the TextBox commands from showTextBox. Exceptions in either part
   * lead to display.goBack().
   */
  public final void commandAction(Command command, Displayable displayable) {
    try {
      // An unlabelled SCREEN command from a ChoiceList whose style is not 2 is replaced by that
      // list's default command.
      if (command.getLabel().length() == 0 && command.getCommandType() == Command.SCREEN && displayable instanceof ChoiceList && ((ChoiceList)displayable).style != 2)
        command = ((ChoiceList)displayable).defaultCommand;

      if (command instanceof Command2) {
        String input;
        switch (((Command2)command).commandId) {
          case 600:
            int index = -1;
            // With nothing selected, the list is dismissed and the screen saved on navStack comes
            // back.
            if ((index = ((List)displayable).getSelectedIndex()) == -1) {
              display.lcdDisplay.setCurrent((Displayable)navStack.pop());

              return;
            }

            input = (String)AppContext.history.elementAt(index);
            Displayable target = (Displayable)navStack.pop();

            try {
              if (target instanceof TextBox) {
                TextBox textBox = (TextBox)target;
                
                try {
                  int availableSpace = textBox.getMaxSize() - textBox.size();
                
                  // When the entry does not fit, the target is pushed back so that navStack stays
                  // balanced, and the history list remains on screen.
                  if (input.length() > availableSpace) {
                    display.showAlert(StringTable.get(142));
                
                    navStack.push(target);
                
                    return;
                  }
                
                  textBox.insert(input, textBox.getCaretPosition());
                } catch (Exception e) {
                  // Falls back to appending the entry at the end if inserting at the caret throws.
                  textBox.setString(textBox.getString() + input);
                }
              } else {
                int availableSpace = maxLength - text.length();
                
                if (input.length() > availableSpace) {
                  display.showAlert(StringTable.get(142));
                
                  navStack.push(target);
                
                  return;
                }
                
                // Inserts into the inline buffer at the cursor and moves the cursor past the
                // inserted text.
                text.insert(cursorPos, input);
                
                cursorPos += input.length();
                multiTapPending = 0;
              }
            } catch (Exception e) {
              display.showError();
            
              return;
            }
            
            display.lcdDisplay.setCurrent(target);
          
            break;

          case 601:
            int removeIndex = -1;
     
            if ((removeIndex = ((List)displayable).getSelectedIndex()) == -1)
              break;
     
            // The history vector and the list share indices, so the same index is removed from
            // both.
            AppContext.history.removeElementAt(removeIndex);
            ((List)displayable).delete(removeIndex);
            break;

          case 602:
            if (AppContext.history.isEmpty())
              break;

            navStack.push(displayable);
            StringUtil.showAlert(display.lcdDisplay, StringTable.get(158), displayable, 0, 0, display.alertIcon);
            break;

          case 603:
            display.lcdDisplay.setCurrent((Displayable)navStack.pop());
            break;

          case 605:
            // The title was built as "[index]" in case 604, so stripping its first and last
            // characters recovers the index: "[3]" becomes 3.
            TextBox editBox = (TextBox)displayable;
            String indexText = (input = editBox.getTitle()).substring(1, input.length() - 1);
            String entry = editBox.getString();
            int position = Integer.parseInt(indexText);
            List historyList = (List)navStack.pop();

            // Saving a blank entry deletes it, while any other entry replaces the old one. The
            // list label is cut to 100 characters, as in showHistory.
            if (StringUtil.isBlank(entry)) {
              AppContext.history.removeElementAt(position);
              historyList.delete(position);
            } else {
              AppContext.history.setElementAt(entry, position);

              if (entry.length() > 100)
                entry = entry.substring(0, 100);

              historyList.set(position, entry, null);
            }

            display.lcdDisplay.setCurrent(historyList);
            break;

          case 604:
            if ((index = ((List)displayable).getSelectedIndex()) == -1) {
              display.showAlert(StringTable.get(80));

              return;
            }

            navStack.push(displayable);
            input = (String)AppContext.history.elementAt(index);

            // Leaves room for 512 more characters, capped by the platform limit: a 40-character
            // entry under a limit of 1000 gets 552.
            int maxLen = Math.min(input.length() + 512, Platform.getConfig().maxTextLength);
            TextBox editTextBox = new TextBox("[" + index + "]", input, maxLen, 0);

            editTextBox.addCommand(new Command2(StringTable.get(82), (short)605));
            editTextBox.addCommand(new Command2(StringTable.get(86), (short)606, Command.CANCEL, 3));
            editTextBox.setCommandListener(this);

            display.lcdDisplay.setCurrent(editTextBox);
            break;

          case 606:
            display.lcdDisplay.setCurrent((List)navStack.pop());
            break;
        }

        // Command2 commands never reach the TextBox handling below.
        return;
      }
    } catch (Exception e) {
      // After going back, execution continues into the TextBox handling below.
      display.goBack();
    }
    try {
      if (displayable instanceof TextBox) {
        TextBox box = (TextBox)displayable;
        String text = box.getString();

        if (command == submitCommand) {
          commitText(text);

          // While the inline editor stays open, the commands are kept for reuse. Once it is
          // closed, they are dropped so that the next showTextBox builds new ones.
          if (!isActive())
            clearCommands();
        } else if (command == cancelCommand)
          display.goBack();
        else if (command == clearTextCommand)
          box.setString("");
        else if (command == historyCommand)
          showHistory();
        else if (command == saveCommand) {
          display.showMessage(text, null);
        }

        display.refresh();

        return;
      }

      if (command == cancelCommand)
        display.goBack();
    } catch (Exception e) {
      display.goBack();
    }
  }

  /**
   * The right softkey is Delete while there is text and Back when the text is empty, so pressing
   * it on an empty field closes the editor.
   */
  private final void updateCommands() {
    if (text != null && text.length() > 0) {
      display.getCurrentWindow().setKeys(okCommand, deleteCommand);

      display.post(8);
    } else {
      display.getCurrentWindow().setKeys(okCommand, backCommand);

      display.post(8);
    }

    display.flushRepaint();
  }

  /**
   * Removes the character before the cursor, including a pending multi-tap character. At position
   * 0 nothing is removed and the clamp keeps the cursor at 0.
   */
  private void deleteChar() {
    if (multiTapPending == 0 || multiTapPending == 1) {
      if (cursorPos - 1 >= 0)
        text.deleteCharAt(cursorPos - 1);

      cursorPos--;

      if (cursorPos < 0)
        cursorPos = 0;

      display.post(512);
    }

    multiTapPending = 0;

    updateCommands();
    display.flushRepaint();
  }

  private final void showHistory() {
    // The current screen is pushed so that cases 600 and 603 in commandAction can return to it.
    navStack.push(display.lcdDisplay.getCurrent());
    
    if (AppContext.history.size() == 0) {
      display.showAlert(StringTable.get(80));
    
      return;
    }
    
    ChoiceList historyList = new ChoiceList(StringTable.get(81));
    
    for (int i = 0; i < AppContext.history.size(); i++) {
      String item = (String)AppContext.history.elementAt(i);
    
      // Only the list label is shortened. The stored entry stays whole, so case 600 inserts the
      // full text.
      item = StringUtil.displayName(item);
    
      if (item.length() > 100)
        item = item.substring(0, 100);
    
      historyList.append(item, null);
    }
    
    historyList.setSelectedIndex(0, true);
    // Each command id is handled by the matching case in commandAction.
    historyList.addCommand(new Command2(StringTable.get(82), (short)600, Command.OK, 1));
    historyList.addCommand(new Command2(StringTable.get(115), (short)604, Command.OK, 1));
    historyList.addCommand(new Command2(StringTable.get(84), (short)601, Command.OK, 1));
    historyList.addCommand(new Command2(StringTable.get(85), (short)602, Command.OK, 1));
    historyList.addCommand(new Command2(StringTable.get(86), (short)603, Command.CANCEL, 1));
    historyList.setCommandListener(this);
    
    display.lcdDisplay.setCurrent(historyList);
  }

  /**
   * The five commands are created once and reused until clearCommands runs. If the TextBox
   * constructor rejects the text with IllegalArgumentException, the text is adjusted and a second
   * box is created.
   */
  public final void showTextBox(String textBoxText, int maxLength, int inputConstraint) {
    if (submitCommand == null) {
      submitCommand = new Command(StringTable.get(400), Command.OK, 1);
      historyCommand = new Command(StringTable.get(413), Command.OK, 3);
      clearTextCommand = new Command(StringTable.get(412), Command.OK, 3);
      cancelCommand = new Command(StringTable.get(396), Command.CANCEL, 99);
      saveCommand = new Command(StringTable.get(354), Command.OK, 3);
    }

    TextBox textBox = null;

    try {
      textBox = new TextBox(StringTable.get(143), textBoxText, maxLength, inputConstraint);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();

      // The TextBox constructor rejected the text. For a numeric box, non-digits are dropped
      // and the inline buffer is updated as well. Text longer than the box's maximum is cut to it,
      // and creation is retried.
      String str = textBoxText;

      if ((inputConstraint & TextField.NUMERIC) != 0) {
        StringBuffer stringBuffer = new StringBuffer(textBoxText);

        // keep only digits for a numeric box
        for (int index = 0; index < stringBuffer.length(); index++) {
          // The index is stepped back after a deletion so that the character moved into this slot
          // is also checked: "12a3" becomes "123".
          if (stringBuffer.charAt(index) < '0' || stringBuffer.charAt(index) > '9') {
            stringBuffer.deleteCharAt(index);
            index--;
          }
        }

        str = stringBuffer.toString();

        // While the inline editor is open, its buffer is kept in step with the digits-only text.
        if (isActive())
          setText(stringBuffer.toString());
      }

      // Text longer than maxLength is cut to it: "1234567" with a maximum of 5 becomes "12345".
      textBox = new TextBox(StringTable.get(143), str.length() > maxLength ? str.substring(0, maxLength) : str, maxLength, inputConstraint);
    }

    textBox.addCommand(submitCommand);
    textBox.addCommand(historyCommand);
    textBox.addCommand(clearTextCommand);
    textBox.addCommand(cancelCommand);

    // The Save command is not offered for a box with the PASSWORD flag set.
    if ((inputConstraint & TextField.PASSWORD) == 0)
      textBox.addCommand(saveCommand);

    textBox.setCommandListener(this);

    display.lcdDisplay.setCurrent(textBox);
  }

  /**
   * Does nothing if the editor is already open. The focused item supplies the field's position,
   * size and font, and the page is scrolled until the field's row is visible. The window's
   * softkeys and menu are saved for close(), then the buffer starts as initialText with the cursor
   * at its end.
   */
  public final void open(String initialText, int maxLen, int constraint, byte[] attributes) {
    if (isActive())
      return;

    MarkupWriter markupWriter = display.getCurrentWindow().getFocusedItem();

    int[] fieldPos = new int[2];
    markupWriter.readBounds(markupWriter.pos, attributes, fieldPos);

    short inputW = (short)DataRecord.readWidth(attributes, markupWriter);
    short inputH = (short)DataRecord.readHeight(attributes, markupWriter);
    fontId = DataRecord.resolveFont(markupWriter, DataRecord.fontKey(attributes));
    // A resolved font of -1 falls back to the default font.
    fontId = fontId != -1 ? fontId : AppContext.defaultFont;

    int rowHeight = StringUtil.fontHeight(fontId) + 6;
    boolean inView = true;

    // scroll the field into view when it lies above or below the visible area
    if (fieldPos[1] < markupWriter.top + rowHeight) {
      inView = markupWriter.scrollBy(0, -(markupWriter.top - fieldPos[1] + rowHeight + 4));

      markupWriter.top = markupWriter.topBase;
    } else if (fieldPos[1] + rowHeight > markupWriter.top + markupWriter.height) {
      inView = markupWriter.scrollBy(0, fieldPos[1] - (markupWriter.top + markupWriter.height) + rowHeight + 4);
      markupWriter.top = markupWriter.topBase;
    }

    // The result of scrolling is stored for isEnabled().
    TextInput.getInstance().visible = inView;
    // The position is read again because scrolling changed it.
    markupWriter.readBounds(markupWriter.pos, attributes, fieldPos);
    display.addFlags(262144);

    BrowserWindow window = display.getCurrentWindow();

    savedLeftKey = window.getLeftKey();
    savedRightKey = window.getRightKey();
    savedMenu = window.getMenu();

    flags |= 1;

    maxLength = maxLen;
    constraints = constraint;
    text = new StringBuffer(initialText);
    cursorPos = text.length();

    // Converts page coordinates to screen coordinates, adding topOffset once more for a scrollable
    // item.
    int screenX = fieldPos[0] - markupWriter.leftMargin;
    int screenY = fieldPos[1] - markupWriter.top + markupWriter.topOffset;

    if (markupWriter.isScrollable())
      screenY += markupWriter.topOffset;

    bounds = new short[] {(short)screenX, (short)screenY, inputW, inputH};

    buildMenu();

    // The first open creates the worker. Later opens wake it with notify, which must hold this
    // object's lock, the same one runBlinker waits on while the editor is closed.
    if (repaintThread == null) {
      repaintThread = new Worker(24, this);
      repaintThread.start();
    } else
      synchronized (this) {
        notify();
      }

    display.post(62);
    display.flushRepaint();
  }

  /**
   * Requires text to be non-null, so it must not run twice. The text is committed first, then the
   * session state is dropped and the saved menu and softkeys are restored. flags = 0 ends the
   * session, so paintField returns at once and runBlinker parks.
   */
  private void close() {
    commitText(text.toString());

    WebClient.instance.onTextInputClosed();

    text.setLength(0);
    text = null;
    inputMenu = null;
    deleteCommand = null;
    backCommand = null;
    bounds = null;

    clearCommands();

    display.getCurrentWindow().setMenu(savedMenu);
    display.getCurrentWindow().setKeys(savedLeftKey, savedRightKey);
    flags = 0;
    multiTapPending = 0;
    cursorPos = 0;
    scrollOffset = 0;
    display.busy = 0;
    lastKey = 0;
    multiTapIndex[0] = 0;
    idleTicks = 0;

    display.refresh();
  }

  /**
   * Returns true only when the platform has pointer motion and is not locked.
   */
  public static boolean isInputAllowed() {
    if (!Platform.hasPointerMotion())
      return false;

    if (Platform.isLocked())
      return false;

    return true;
  }

  // toggles the caret and commits a pending multi-tap character after two idle ticks;
  // waits while the editor is closed
  public final void runBlinker() {
    // Each pass either records a changed eventSeq, or commits and toggles when idleTicks has
    // reached 2, or otherwise counts one idle tick while display.busy is 0. From -1 the count
    // needs three quiet passes, so the caret toggles every fourth pass, about 800 ms at 200 ms per
    // pass. A key press resets idleTicks to 0, so a pending character is committed on the third
    // quiet pass.
    int eventSeq = display.eventSeq;

    // The outer loop restarts the inner one after any Throwable, so the worker never returns.
    while (true) {
      try {
        while (true) {
          if (eventSeq != display.eventSeq)
            eventSeq = display.eventSeq;
          else if (idleTicks >= 2) {
            idleTicks = -1;
            // The next press of the same key starts its cycle again at the first character.
            multiTapIndex[0] = 0;

            if (multiTapPending == 1) {
              multiTapPending = 0;
              display.post(4);
            }
            blinkState = -blinkState;
          } else if (display.busy == 0)
            idleTicks++;

          // A repaint is posted on every pass, including the last pass before the thread parks.
          display.post(512);
          display.flushRepaint();

          if (isActive()) {
            Thread.sleep(200);

            continue;
          }

          // The thread parks here while the editor is closed. open() wakes it with notify(); the
          // check inside the lock keeps a notify from an open() just before from being missed.
          synchronized (this) {
            if (!isActive())
              wait();
          }
        }
      } catch (Throwable e) {
      }
    }
  }

  /**
   * Draws the case label and, on platforms without touch, a box that lists the cycle of the last
   * key with the pending character highlighted. text must be non-null, so the editor must be open.
   */
  public final void paintModeBar(Painter canvas, int lineHeight) {
    if (lineHeight == 0 || text.length() > maxLength)
      return;

    char[][] charMap;
    String modeLabel;

    if (caseMode == 0) {
      charMap = TextInput.lowerKeyMap;
      modeLabel = "abc";
    } else {
      charMap = TextInput.upperKeyMap;
      modeLabel = "ABC";
    }

    byte fontIndex = (byte)AppContext.defaultFont;

    // The row comes from the raw lastKey: '5' (code 53) gives row 5, {j, k, l, 5}.
    int keyIndex = lastKey - Canvas.KEY_NUM0;

    int arrowW = StringUtil.fontInset(AppContext.defaultFont);

    int boxHeight = StringUtil.fontHeight(AppContext.defaultFont) + 2;
    int labelX = arrowW + 6;
    // The shift applies to the difference, which centres the box vertically in the line.
    int boxY = lineHeight - boxHeight >> 1;

    canvas.setColor(Codec.styles[188]);
    canvas.setFont(AppContext.defaultFont);

    canvas.graphics.drawString(modeLabel, labelX, boxY + 1, Graphics.TOP | Graphics.LEFT);

    if (!Platform.hasTouch() && multiTapPending == 1) {
      int charsWidth = StringUtil.charsWidth(fontIndex, charMap[keyIndex]) + 6;
      char currentChar = text.charAt(cursorPos - 1);
      // Places the box so that its right edge is twice the arrow width from the right side of the
      // screen.
      int x = AppContext.screenWidth - charsWidth - (arrowW << 1);

      canvas.setColor(Codec.styles[187]);
      canvas.drawBox(x, boxY, charsWidth, boxHeight, 0, false);
      canvas.graphics.fillRect(x + 1, boxY + 1, charsWidth - 2, boxHeight - 2);

      x += 3;

      for (int index = 0; index < charMap[keyIndex].length; index++) {
        canvas.setColor(Codec.styles[188]);

        // Highlights the entry that matches the character before the cursor, which is the pending
        // one.
        if (currentChar == charMap[keyIndex][index]) {
          canvas.setColor(Codec.styles[189]);
          canvas.graphics.fillRect(x, boxY + 1, StringUtil.charWidth(fontIndex, charMap[keyIndex][index]), boxHeight - 2);
          canvas.setColor(Codec.styles[188]);
        }

        canvas.graphics.drawChar(charMap[keyIndex][index], x, boxY + 1 + StringUtil.fontBaselines[AppContext.defaultFont], Graphics.TOP | Graphics.LEFT);
        x += StringUtil.charWidth(fontIndex, charMap[keyIndex][index]);
      }
    }
  }

  /**
   * The editor's three softkey commands are handled here, and any other command is passed on to
   * the current window.
   */
  public final void onCommand(Command2 command) {
    if (command == backCommand) {
      close();

      return;
    }
    if (command == deleteCommand) {
      deleteChar();

      return;
    }
    if (command == okCommand) {
      inputMenu.open(display.getCurrentWindow());
      display.refresh();

      return;
    }

    display.getCurrentWindow().dispatchCommand(command);
  }

  /**
   * Returns whether scrolling the field into view succeeded during the last open().
   */
  public final boolean isEnabled() {
    return visible;
  }

  /**
   * Each row is indexed by its digit and ends with that digit, which the nativeCode 2 path in
   * onKeyPressed relies on. A new singleton is also created here.
   */
  public static void initStatics() {
    lowerKeyMap = new char[][] { { ' ', '0' }, { '.', '?', '!', ',', ':', '-', '\'', '(', ')', '"', '@', '1' }, { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' } };

    upperKeyMap = new char[][] { { ' ', '0' }, { '.', '?', '!', ',', ':', '-', '\'', '(', ')', '"', '@', '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };

    instance = new TextInput();
  }

  /**
   * After this, getInstance() returns null and key handling has no character maps until
   * initStatics runs again.
   */
  public static void clearStatics() {
    lowerKeyMap = null;
    upperKeyMap = null;
    instance = null;
  }

  static {
    // Registers the class and fills the statics when the class is loaded.
    Static.regClass(1);
    initStatics();
  }
}
