package com.ralrolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralrolor.common.utils.DataDelegate;
import com.ralrolor.common.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The drawer's items, the rate-us prompt's conditions and ThankYouActivity. */
public class DrawerTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		prefs().edit().clear().commit();
	}

	/** About, Help, Send feedback and Rate; the last two with no app to take them show a snackbar. */
	@Test
	public void drawerItems() {
		LoginActivity list = Host.launch(new Intent(Intent.ACTION_MAIN));
		ExportImportTest.drawer(list, R.id.about_button);
		Dialog about = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("About dialog")).getDialog();
		assertEquals("RR Viewer PRO", ((TextView) about.findViewById(R.id.title)).getText().toString());
		assertEquals("Version 3.5.1", ((TextView) about.findViewById(R.id.version)).getText().toString());
		about.dismiss();

		ExportImportTest.drawer(list, R.id.show_help_button);
		HelpActivity help = Host.top(HelpActivity.class);
		assertNotNull(help);
		assertEquals(help.getString(R.string.help_base_text),
				shadowOf((WebView) help.findViewById(R.id.help_web_view)).getLastLoadDataWithBaseURL().data);
		help.onSupportNavigateUp();
		Host.run(100);
		assertEquals(list, Host.top());

		ExportImportTest.drawer(list, R.id.send_feedback_button);
		Intent chooser = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		ExportImportTest.drawer(list, R.id.rate_app_button);
		Intent market = Host.outside.get(Host.outside.size() - 1);
		assertEquals("market://details?id=com.ralrolor.rrviewerpro", market.getDataString());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ExportImportTest.drawer(list, R.id.send_feedback_button);
		assertTrue(shows(list, list.getString(R.string.no_email_clients)));
		ExportImportTest.drawer(list, R.id.rate_app_button);
		assertTrue(shows(list, "Couldn't launch the market"));
	}

	/**
	 * After a session of over two minutes left with Back, the prompt shows only when the app was
	 * started 7 times, first 3 days ago, and was neither rated nor refused. Its Rate, here with no
	 * app store to take it, marks the app rated.
	 */
	@Test
	public void rateUsPromptConditions() throws Exception {
		try (VncServer server = VncServer.start("rate-desk", null)) {
			save("desk", "127.0.0.1", server.port);
			assertTrue(prompted(6, 4, null));
			assertTrue(prefs().getLong(Utils.FIRST_LAUNCH_PREF, 0) > System.currentTimeMillis() - 60000);
			assertFalse(prompted(5, 4, null));
			assertFalse(prompted(6, 2, null));
			assertFalse(prompted(6, 4, Utils.RATED_PREF));
			assertFalse(prompted(6, 4, Utils.NEVER_RATE_PREF));
		}
	}

	/** ThankYouActivity, once started, shows its HTML; Rate opens the market, marks the app rated and closes. */
	@Test
	public void thankYouActivity() {
		Host.launch(new Intent(Intent.ACTION_MAIN));
		app.startActivity(new Intent(app, ThankYouActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Host.run(100);
		ThankYouActivity thanks = Host.top(ThankYouActivity.class);
		assertEquals(app.getString(R.string.thank_you_promo_html_string),
				shadowOf((WebView) thanks.findViewById(R.id.thank_you_html_content)).getLastLoadDataWithBaseURL().data);
		thanks.findViewById(R.id.rate_button).performClick();
		Host.run(100);
		assertEquals("market://details?id=com.ralrolor.rrviewerpro", Host.outside.get(Host.outside.size() - 1).getDataString());
		assertTrue(prefs().getBoolean(Utils.RATED_PREF, false));
		assertNull(Host.top(ThankYouActivity.class));

		// with no app store the flag is stored and the screen closes all the same
		prefs().edit().clear().commit();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		app.startActivity(new Intent(app, ThankYouActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Host.run(100);
		Host.top(ThankYouActivity.class).findViewById(R.id.rate_button).performClick();
		Host.run(100);
		assertTrue(prefs().getBoolean(Utils.RATED_PREF, false));
		assertNull(Host.top(ThankYouActivity.class));
	}

	/**
	 * Sets the launch count, the first launch (days ago) and an optional rated/never flag, starts
	 * the app, connects the only row for three minutes, leaves with Back, tells if the prompt came.
	 */
	private boolean prompted(int launches, int days, String flag) {
		SharedPreferences.Editor editor = prefs().edit().clear()
				.putInt(Utils.LAUNCHES_COUNT_PREF, launches)
				.putLong(Utils.FIRST_LAUNCH_PREF, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
		if (flag != null) {
			editor.putBoolean(flag, true);
		}
		editor.commit();
		DataDelegate.desktopIsShown = false;
		LoginActivity list = openFirstRow();
		assertTrue("session started", Host.until(() -> DataDelegate.desktopIsShown, 30000));
		// the clock's part: the session began three minutes ago
		DataDelegate.startTime -= TimeUnit.MINUTES.toMillis(3);
		Host.top(DesktopActivity.class).onBackPressed();
		assertTrue("back on the list", Host.until(() -> Host.top() == list, 30000));
		DialogFragment prompt = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("Rate us dialog");
		if (prompt != null) {
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.run(100);
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
			assertTrue(prefs().getBoolean(Utils.RATED_PREF, false));
		}
		boolean shown = prompt != null;
		Host.close();
		return shown;
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE);
	}

	/** Whether a view showing the text is in the activity's window (a snackbar's text). */
	private static boolean shows(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	private static boolean find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (find(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
