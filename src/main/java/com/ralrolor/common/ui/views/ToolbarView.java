/*
 * Wires a panel of extra keyboard buttons and a drop-down main menu to a Connection, turning taps
 * into keysym presses, holds and releases sent through it. After construction, packWith must run
 * before any other method, because it stores the activity, connection, keyboard emulator and menu
 * views and attaches every listener. showKeyboard and hideKeyboard toggle the soft keyboard
 * together with the functional panels and the isKeyboardShown flag. Menu actions are posted to a
 * main-looper Handler; the screenshot action only raises a flag and a progress dialog that the
 * caller polls and clears.
 */
package com.ralrolor.common.ui.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ralrolor.common.DesktopActivity;
import com.ralrolor.common.R;
import com.ralrolor.common.backend.connection.Connection;
import com.ralrolor.common.backend.connection.IConnectionOwner;
import com.ralrolor.common.backend.keyboard.KeyboardEmulator;
import com.ralrolor.common.ui.dialogs.AboutDialog;
import com.ralrolor.common.ui.dialogs.SettingsDialog;

public class ToolbarView extends LinearLayout implements IConnectionOwner {

	private Context context;

	private DesktopActivity activity;

	private Handler handler;

	private Connection connection;

	private View functionalPanel;

	private View extendedFunctionalPanel;

	private KeyboardEmulator keyboardEmulator;

	private View mainMenu;

	private View extendedKeyboard;

	private View extendedKeyboardOlderFroyo;
	
	private Rect screenFrame;

	private boolean isKeyboardShown = false;

	private ProgressDialog shooting;

	private boolean screenshotRequested = false;
	
	private Button openExtendedPanel;

	/**
	 * Opens the settings dialog with the connection's current settings, then closes the menu; it
	 * reads the connection field when it runs, not when it is created.
	 */
	private Runnable settingsButtonRunnable = new Runnable() {
		public void run() {
			SettingsDialog.newInstance(connection
					.getSettings()).show(activity.getSupportFragmentManager(),
					"Settings dialog");
			hideMainMenu();
		}
	};

	/**
	 * Only sets screenshotRequested and shows the progress dialog; callers poll
	 * isScreenshotRequested, then call clearScreenshotRequest and dismissShooting.
	 */
	private final Runnable screenshotButtonRunnable = new Runnable() {
		public void run() {
			hideMainMenu();
			shooting = new ProgressDialog(context);
			shooting.setMessage(getResources().getString(R.string.shooting));
			shooting.show();
			screenshotRequested = true;
		}
	};

	private Runnable aboutButtonRunnable = new Runnable() {
		public void run() {
			hideMainMenu();
			new AboutDialog().show(activity.getSupportFragmentManager(),
					"About dialog");
		}
	};

	/**
	 * Asks the server for a refresh through the connection after closing the menu.
	 */
	private Runnable reloadButtonRunnable = new Runnable() {
		public void run() {
			hideMainMenu();
			connection.sendRefresh();
		}
	};

	/**
	 * Shared by both functional panels: on the first ACTION_MOVE of a gesture it nudges the
	 * touched view one pixel sideways and redraws it, once per gesture until ACTION_UP clears
	 * scrolled. Returning false leaves the event to the view's own handling, so normal scrolling
	 * still happens.
	 */
	private final OnTouchListener fixScrollOnTouchListener = new OnTouchListener() {

		private MotionEvent downEvent;
		private boolean scrolled = false;

		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downEvent = event;
			}

			if (event.getAction() == MotionEvent.ACTION_MOVE && !scrolled) {
				// A move with no recorded down event only records itself, so the nudge waits for
				// the next move.
				if (downEvent == null) {
					downEvent = event;
				} else {
					scrolled = true;
					final float deltaX = event.getX() - downEvent.getX();
					final float originX = Math.abs(deltaX);
					v.scrollBy(1, 0);
					v.invalidate();
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {

				scrolled = false;
			}
			return false;
		}
	};

	public ToolbarView(Context context) {
		super(context);
		this.context = context;
		// Bound to the context's main looper, so menu runnables posted through packMainMenuButton
		// run on the UI thread.
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * Every key listener reads the connection field at click time, so a connection set here after
	 * packWith is the one they use.
	 */
	@Override
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void packWith(DesktopActivity activity,
			Connection connection,
			KeyboardEmulator keyboardEmulator,
			View extendedKeyboard,
			View extendedKeyboardOlderFroyo, View mainMenu) {
		// mainMenu must be assigned before setFunctionalPanelElements runs, because it ends in
		// packMainMenu, which looks up buttons inside mainMenu straight away.
		this.activity = activity;
		this.connection = connection;
		this.keyboardEmulator = keyboardEmulator;
		this.mainMenu = mainMenu;
		this.extendedKeyboard = extendedKeyboard;
		this.extendedKeyboardOlderFroyo = extendedKeyboardOlderFroyo;
		setFunctionalPanelElements(extendedKeyboard.findViewById(R.id.functional_panel), 
				extendedKeyboard.findViewById(R.id.extended_functional_panel), 
				extendedKeyboard.findViewById(R.id.open_extended_functional_panel));
	}
	
	private void setFunctionalPanelElements(
			View functionalPanel, 
			final View extendedFunctionalPanel, 
			final Button openExtendedPanel) {
		this.functionalPanel = functionalPanel;
		this.extendedFunctionalPanel = extendedFunctionalPanel;
		this.openExtendedPanel = openExtendedPanel;
		functionalPanel.setOnTouchListener(fixScrollOnTouchListener);
		extendedFunctionalPanel.setOnTouchListener(fixScrollOnTouchListener);
		openExtendedPanel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the extended panel, mirroring its visibility in the button's selected
				// state (touch handling resets the pressed one), which showKeyboard reads later.
				if (extendedFunctionalPanel.getVisibility() != View.VISIBLE) {
					extendedFunctionalPanel.setVisibility(View.VISIBLE);
					openExtendedPanel.setSelected(true);
				} else {
					extendedFunctionalPanel.setVisibility(View.GONE);
					openExtendedPanel.setSelected(false);
				}
				
			}
		});
		// Stays hidden until showKeyboard; both create methods below likewise hide their panels,
		// so the toolbar starts with the keyboard closed.
		openExtendedPanel.setVisibility(View.GONE);
		createFunctionalKeyboardPanel();
		createExtendedFunctionalKeyboardPanel();
		packMainMenu();
	}

	public boolean isKeyboardShown() {
		return isKeyboardShown;
	}

	public void hideKeyboard() {
		// Posted to the emulator's queue so the input method hides using the emulator's window
		// token when the view next runs its messages.
		keyboardEmulator.releaseHeldButtons();
		keyboardEmulator.post(new Runnable() {
			public void run() {
				((InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(
								keyboardEmulator.getWindowToken(), 0);
			}
		});
		// Each release acts only on a checked toggle, so modifiers that are not held send nothing.
		releaseKeyboardKey(R.id.ctrl_button);
		releaseKeyboardKey(R.id.alt_button);
		releaseKeyboardKey(R.id.shift_button);
		releaseKeyboardKey(R.id.win_button);
		releaseKeyboardKey(R.id.cmd_button);
		// openExtendedPanel keeps its selected state here, which is what lets showKeyboard restore
		// the extended panel.
		functionalPanel.setVisibility(View.GONE);
		openExtendedPanel.setVisibility(View.GONE);
		extendedFunctionalPanel.setVisibility(View.GONE);
		extendedKeyboardOlderFroyo.setVisibility(View.GONE);
		isKeyboardShown = false;
	}

	public boolean isScreenshotRequested() {
		return screenshotRequested;
	}

	public void clearScreenshotRequest() {
		screenshotRequested = false;
	}

	public boolean isMainMenuShown() {
		return mainMenu.getVisibility() == View.VISIBLE;
	}

	public void showMainMenu() {
		mainMenu.setVisibility(View.VISIBLE);
		// Slides the menu down from one menu height above its place to its place over 500 ms; the
		// height is read now, so a menu not yet laid out reports 0 and appears without sliding.
		TranslateAnimation translate = new TranslateAnimation(0, 0, -mainMenu.getHeight(), 0);
		translate.setDuration(500);
		mainMenu.startAnimation(translate);
	}

	public void hideMainMenu() {
		mainMenu.setVisibility(View.GONE);
	}

	public void dismissShooting() {
		// Null until the first screenshot request has created the dialog.
		if (shooting != null) {
			shooting.dismiss();
		}
	}
	public void updateKeyboard(int keyboardHeight) {
		Log.d("Remote Ripple", "Keyboard. ToolbarView.updateKeyboard. Height: " + keyboardHeight);
		// Moves the view by the keyboard height less its own measured height; with a 600 px
		// keyboard and a 120 px view it is shifted 480 px down.
		extendedKeyboardOlderFroyo.setTranslationY((keyboardHeight - extendedKeyboardOlderFroyo.getMeasuredHeight()));
	}

	public void showKeyboard() {
		keyboardEmulator.post(new Runnable() {
			public void run() {
				InputMethodManager imManager = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Focus must land on the emulator before showSoftInput, which opens the keyboard
				// for the focused view.
				keyboardEmulator.requestFocus();
				imManager.showSoftInput(keyboardEmulator,
						InputMethodManager.SHOW_FORCED);
			}
		});
		extendedKeyboardOlderFroyo.setVisibility(View.VISIBLE);
		functionalPanel.setVisibility(View.VISIBLE);
		openExtendedPanel.setVisibility(View.VISIBLE);
		// The selected state of openExtendedPanel records whether the extended panel was open, so
		// it reopens together with the keyboard.
		if (openExtendedPanel.isSelected()) {
			extendedFunctionalPanel.setVisibility(View.VISIBLE);
		}
		isKeyboardShown = true;
	}

	public void setScreenFrame(Rect screenFrame){
		this.screenFrame = screenFrame;
	}
	
	public Rect getScreenFrame() {
		return screenFrame;
	}

	public void cleanResources() {
	}

	/**
	 * Looks the toggle up inside functionalPanel, so ids outside that panel are not expected here.
	 */
	private void releaseKeyboardKey(int buttonId) {
		ToggleButton button = functionalPanel
				.findViewById(buttonId);
		if (button.isChecked()) {
			// Unchecking also fires the listener from createHoldableKeyboardKey, which clears the
			// emulator's hold and sends a key-up; the sendKey calls below then send a key-up of
			// their own for the same keysym.
			button.setChecked(false);
			if (buttonId == R.id.ctrl_button) {
				connection.sendKey(65507, false);
			} else if (buttonId == R.id.alt_button) {
				connection.sendKey(65513, false);
			} else if (buttonId == R.id.shift_button) {
				connection.sendKey(65505, false);
			} else if (buttonId == R.id.cmd_button) {
				connection.sendKey(65515, false);
			} else if (buttonId == R.id.win_button) {
				connection.sendKey(65515, false);
			}
		}
	}

	private void packMainMenu() {

		// Settings
		packMainMenuButton(mainMenu.findViewById(R.id.settings_button),
				settingsButtonRunnable);

		// Screenshot
		packMainMenuButton(mainMenu.findViewById(R.id.screenshot_button),
				screenshotButtonRunnable);

		// Reload
		packMainMenuButton(mainMenu.findViewById(R.id.reload_button),
				reloadButtonRunnable);

		// About
		packMainMenuButton(mainMenu.findViewById(R.id.about_button),
				aboutButtonRunnable);

	}

	/**
	 * The click is not handled inline: the runnable is posted on the main-looper handler and runs
	 * after onClick returns.
	 */
	private void packMainMenuButton(View button,
			final Runnable buttonRunnable) {
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handler.post(buttonRunnable);
			}
		});
	}

	// Key codes sent to the server are X11 keysyms
	private void createFunctionalKeyboardPanel() {
		createCtrlAltDeleteKeyboardKey(R.id.ctrl_alt_del);
		createClickableKeyboardKey(R.id.esc_button, 65307);
		createClickableKeyboardKey(R.id.tab_button, 65289);
		createHoldableKeyboardKey(R.id.ctrl_button, 65507);
		createHoldableKeyboardKey(R.id.alt_button, 65513);
		createHoldableKeyboardKey(R.id.shift_button,
				65505);
		createHoldableKeyboardKey(R.id.win_button, 65515);
		createHoldableKeyboardKey(R.id.cmd_button, 65515);
		createClickableKeyboardKey(R.id.left_arrow_button,
				65361);
		createClickableKeyboardKey(R.id.up_arrow_button,
				65362);
		createClickableKeyboardKey(R.id.right_arrow_button,
				65363);
		createClickableKeyboardKey(R.id.down_arrow_button,
				65364);
		functionalPanel.setVisibility(View.GONE);
	}

	private void createExtendedFunctionalKeyboardPanel() {
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.insert_button, 65379);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.delete_button, 65535);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.home_button, 65360);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.end_button, 65367);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.page_up_button, 65365);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.page_down_button, 65366);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.f1_button, 65470);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.f2_button, 65471);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.f3_button, 65472);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.f4_button, 65473);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.f5_button, 65474);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.f6_button, 65475);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.f7_button, 65476);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.f8_button, 65477);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.f9_button, 65478);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.f10_button, 65479);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.f11_button, 65480);
		createClickableKeyboardKey(extendedFunctionalPanel, 
				R.id.f12_button, 65481);
		extendedFunctionalPanel.setVisibility(View.GONE);
	}
	
	/**
	 * Sends down events for the keysyms used by the ctrl and alt buttons and by the extended
	 * panel's delete button, then the up events in the same order, as one chord per click.
	 */
	private void createCtrlAltDeleteKeyboardKey(int buttonId) {
		Button button = functionalPanel.findViewById(buttonId);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				connection.sendKey(65507, true);
				connection.sendKey(65513, true);
				connection.sendKey(65535, true);
				connection.sendKey(65507, false);
				connection.sendKey(65513, false);
				connection.sendKey(65535, false);
			}
		});
	}

	/**
	 * Defaults the container to functionalPanel; extended-panel keys use the three-argument form.
	 */
	private void createClickableKeyboardKey(int buttonId, final int keySym) {
		createClickableKeyboardKey(functionalPanel, buttonId, keySym);
	}

	private void createClickableKeyboardKey(View container, int buttonId, final int keySym) {
		Button button = container.findViewById(buttonId);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// One call per click, with no separate down or up, unlike the holdable keys.
				connection.sendKeyPressed(keySym);
			}
		});
	}

	/**
	 * A toggle key: checking it sends a key-down and marks the keysym as held in the emulator,
	 * unchecking sends the key-up and clears the hold. hideKeyboard unchecks any that are still
	 * on.
	 */
	private void createHoldableKeyboardKey(int buttonId, final int keySym) {
		ToggleButton button = functionalPanel
				.findViewById(buttonId);
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				keyboardEmulator.setHold(keySym, isChecked);
				connection.sendKey(keySym, isChecked);
			}
		});
	}

	public int getExtendedKeyboardHeight() {
		// Measured height, so it is 0 until the extended keyboard has gone through a measure pass.
		return extendedKeyboard.getMeasuredHeight();
	}

	public void clearText() {
		keyboardEmulator.clearText();
	}
}
