/*
 * Turns a text field into a keyboard for a remote session and forwards typing as X keysyms through
 * the shared Connection. Hardware keys go through onKeyDown and onKeyUp. Modifiers are sent as
 * separate press and release events, and arrows, Tab, Escape and F keys are sent as full presses.
 * Soft-keyboard input goes through onTextChanged, which compares the field's text with
 * lastTypedText so that corrections can be replayed as backspaces plus the new text.
 * needToFireOnTextChanged links the two paths: text changes that arrive between a key down and its
 * key up are not sent.
 */
package com.ralrolor.common.backend.keyboard;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralrolor.common.backend.ViewerMode;
import com.ralrolor.common.backend.connection.Connection;
import com.ralrolor.common.backend.connection.IConnectionOwner;
import com.ralrolor.common.utils.DataDelegate;
import com.ralrolor.utils.Keymap;

public class KeyboardEmulator extends EditText implements IConnectionOwner, KeyEvent.Callback {
    /**
     * Set through setConnection. The key handlers use it without a null check, so it must be set
     * before the view gets key events; onTextChanged checks it for null.
     */
    private Connection connection;

    public KeyboardEmulator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Asks the input method for a visible-password text field without the full-screen extract
        // editor, and allows multiple lines so that newlines can reach onTextChanged.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setSingleLine(false);
    }

    /**
     * Each flag records that a modifier press has already been sent. Key repeat calls onKeyDown
     * again while the key stays down, and the flag keeps the remote side from getting a second
     * press before the release.
     */
    private boolean ctrlCaught = false;
    private boolean altCaught = false;
    private boolean shiftCaught = false;
    /**
     * Cleared on key down and set again on key up and at the end of every onTextChanged, so
     * onTextChanged sends nothing while a hardware key is between down and up.
     */
    private boolean needToFireOnTextChanged;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Remote Ripple", "KeyboardEmulator: onKeyDown");
        needToFireOnTextChanged = false;

        // view-only mode
        if (DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE) {
            // In view-only mode every key is consumed so nothing reaches the remote side. The
            // exceptions are Back and Menu, which return false so the activity can still handle
            // them.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
                return false;
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                // Only the first down event of a held Shift sends a press; the matching release
                // and flag reset happen in onKeyUp.
                if (!shiftCaught) {
                    connection.sendKey(0xFFE1, true); // XK_Shift_L
                    shiftCaught = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                connection.sendKeyPressed(0xFF54); // XK_Down
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                connection.sendKeyPressed(0xFF51); // XK_Left
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                connection.sendKeyPressed(0xFF53); // XK_Right
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                connection.sendKeyPressed(0xFF52); // XK_Up
                break;
            case KeyEvent.KEYCODE_TAB:
                connection.sendKeyPressed(0xFF09); // XK_Tab
                // Starting a fresh field after Tab resets lastTypedText, so a later correction
                // will not send backspaces for text typed before the Tab.
                clearText();
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                connection.sendKeyPressed(0xFF1B); // XK_Escape
                break;
            case KeyEvent.KEYCODE_F1:
                connection.sendKeyPressed(0xFFBE); // XK_F1
                break;
            case KeyEvent.KEYCODE_F2:
                connection.sendKeyPressed(0xFFBF); // XK_F2
                break;
            case KeyEvent.KEYCODE_F3:
                connection.sendKeyPressed(0xFFC0); // XK_F3
                break;
            case KeyEvent.KEYCODE_F4:
                connection.sendKeyPressed(0xFFC1); // XK_F4
                break;
            case KeyEvent.KEYCODE_F5:
                connection.sendKeyPressed(0xFFC2); // XK_F5
                break;
            case KeyEvent.KEYCODE_F6:
                connection.sendKeyPressed(0xFFC3); // XK_F6
                break;
            case KeyEvent.KEYCODE_F7:
                connection.sendKeyPressed(0xFFC4); // XK_F7
                break;
            case KeyEvent.KEYCODE_F8:
                connection.sendKeyPressed(0xFFC5); // XK_F8
                break;
            case KeyEvent.KEYCODE_F9:
                connection.sendKeyPressed(0xFFC6); // XK_F9
                break;
            case KeyEvent.KEYCODE_F10:
                connection.sendKeyPressed(0xFFC7); // XK_F10
                break;
            case KeyEvent.KEYCODE_F11:
                connection.sendKeyPressed(0xFFC8); // XK_F11
                break;
            case KeyEvent.KEYCODE_F12:
                connection.sendKeyPressed(0xFFC9); // XK_F12
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                if (!ctrlCaught) {
                    connection.sendKey(0xFFE3, true); // XK_Control_L
                    ctrlCaught = true;
                }
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                if (!altCaught) {
                    connection.sendKey(0xFFE9, true); // XK_Alt_L
                    altCaught = true;
                }
                break;
                // Keys without a mapping are reported as not consumed on key down; printable
                // characters are sent later by onKeyUp's default branch.
                default:
                    return false;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Set before the mode check, so text changes after any key up can be sent again.
        needToFireOnTextChanged = true;
        Log.d("Remote Ripple", "KeyboardEmulator: onKeyUp");

        // view-only mode
        if (DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
                return false;
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                connection.sendKey(0xFFE1, false); // XK_Shift_L
                shiftCaught = false;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_F5:
            case KeyEvent.KEYCODE_F6:
            case KeyEvent.KEYCODE_F7:
            case KeyEvent.KEYCODE_F8:
            case KeyEvent.KEYCODE_F9:
            case KeyEvent.KEYCODE_F10:
            case KeyEvent.KEYCODE_F11:
            case KeyEvent.KEYCODE_F12:
                 // Arrow, Tab, Escape and F keys were already sent as a full press on key down;
                 // they are consumed here so nothing goes out twice.
                 break;

            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                connection.sendKey(0xFFE3, false); // XK_Control_L
                ctrlCaught = false;
                break;
            case KeyEvent.KEYCODE_ENTER:
                connection.sendKeyPressed(0xFF0D); // XK_Return
                // Clearing after Return starts the next word empty, the same as the newline branch
                // in onTextChanged.
                clearText();
                break;
            case KeyEvent.KEYCODE_DEL:
                // An empty field still resets lastTypedText. Without that, a word already deleted
                // through the input method would be counted again, and the next correction would
                // send extra backspaces.
                if ("".equals(getText().toString())) {
                    clearText();
                }
                connection.sendKeyPressed(0xFF08); // XK_BackSpace
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                connection.sendKey(0xFFE9, false); // XK_Alt_L
                altCaught = false;
                break;
            default:
                if (!ctrlCaught && !altCaught) {
                    // getUnicodeChar() applies the event's own meta state, so Shift gives the
                    // shifted character, for example 'A' rather than 'a'.
                    connection.sendKeyPressed(Keymap.unicode2keysym(event.getUnicodeChar()));
                    Log.d("Remote Ripple", "unicode:" + event.getUnicodeChar(0));
                } else {
                    // With Ctrl or Alt held, getUnicodeChar(0) ignores the meta state and sends
                    // the base character. The modifier itself already went out as a separate
                    // press.
                    connection.sendKeyPressed(Keymap.unicode2keysym(event.getUnicodeChar(0)));
                    Log.d("Remote Ripple", "unicode:" + event.getUnicodeChar(0));
                }
                // Returns false after sending, so the key up is reported as not consumed.
                return false;
        }
        return true;
    }

    private static final String BLANK_STRING = "";
    private boolean shouldClearTextFlag =  false;
    /**
     * Set by setHold for Shift, Control or Alt and cleared only by releaseHeldButtons. While it is
     * set, typed text goes out one character at a time and is not kept as a word.
     */
    private boolean isModifierHold = false;
    /**
     * The text already sent for the current word. Its length is the number of backspaces needed to
     * erase that word remotely before a changed version is sent.
     */
    private String lastTypedText = "";

    /**
     * On-text-changed listener to support auto-correction capabilities
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after){
        Log.d("Remote Ripple", "needTFOTC:"+needToFireOnTextChanged+" KeyboardEmulator:onTextChanged: " + "text=" + text.toString() + ";before=" + before + ";after=" + after);
        // The isEmpty test also stops the nested call that clearText's setText("") triggers, so
        // clearing never sends anything itself.
        if(needToFireOnTextChanged && text != null && ! text.toString().isEmpty() && connection != null && DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE){
            Log.d("Remote Ripple", "KeyboardEmulator:onTextChanged: "
                    + "text=" + text.toString() + ";before=" + before
                    + ";after=" + after);
            if(shouldClearTextFlag) {
                shouldClearTextFlag = false;
                clearText();
            }
            if(isModifierHold) {
                // The characters are copied before the loop, so the clearText inside it does not
                // cut the loop short: typing "ab" sends 'a' and then 'b'.
                char[] chars = getText().toString().toCharArray();
                for (char ch : chars) {
                    int keySym = Keymap.unicode2keysym(ch);
                    connection.sendKeyPressed(keySym);
                    clearText();
                }
            }
            else {
                // we have first char of autocorrection and space
                if (text.toString().contains(" ")) {
                    // Clearing resets lastTypedText before the space is sent, so the next word
                    // starts with no backspaces to send.
                    clearText();
                    connection.sendKeyPressed(Keymap.unicode2keysym(' '));
                }
                // new-line character is sent as Return
                else if (text.toString().contains("\n")) {
                    connection.sendKeyPressed(0xFF0D); // XK_Return
                    clearText();
                }
                // if user opened some suggestion from dropdown
                else if (before == 0 && after == 1 && getText().length() > 1) {
                    // send only the last char of the current text
                    int keySym = Keymap.unicode2keysym(getText().charAt(getText().length() - 1));
                    // The text grew by one character but holds more than one, for example "ab"
                    // after a suggestion. Only 'b' is sent, because the earlier characters already
                    // went out.
                    connection.sendKeyPressed(keySym);
                    clearText();
                } else {
                    // we stay in word and just changing it
                    int deletableCharsCnt = lastTypedText.length();
                    for (int i = 0; i < deletableCharsCnt; ++i) {
                        connection.sendKeyPressed(0xFF08); // XK_BackSpace
                    }
                    char[] chars = getText().toString().toCharArray();
                    for (char ch : chars) {
                        int keySym = Keymap.unicode2keysym(ch);
                        Log.d("Remote Ripple", "keySym:" + keySym+"; unicode:"+(int) ch);
                        connection.sendKeyPressed(keySym);
                    }
                    lastTypedText = getText().toString();
                }
            }
        }
        // Runs on every path, including skipped calls, so after any text change the next one is
        // sent unless a key down clears the flag first.
        needToFireOnTextChanged = true;
    }

    /**
     * Resets the field and the word memory together. setText calls onTextChanged again with empty
     * text, and that call sends nothing.
     */
    public void clearText() {
        lastTypedText = BLANK_STRING;
        setText(BLANK_STRING);
    }


    @Override
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Modifier key handler
     */
    public void setHold(int keySym, boolean pressed) {
        // XK_Shift_L, XK_Control_L, XK_Alt_L
        if(keySym == 0xFFE1 || keySym == 0xFFE3 || keySym == 0xFFE9)
        {
            Log.d("Remote Ripple", "Hold: "+keySym+" = "+pressed);
            // Only the three modifier keysyms set the flag. A release (pressed false) does not
            // clear it; only releaseHeldButtons does.
            isModifierHold = true;
        }
    }

    public void releaseHeldButtons() {
        // Ends the character-by-character mode, so soft-keyboard text is tracked as words again.
        isModifierHold = false;
    }
}
