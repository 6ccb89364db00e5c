package com.ralrolor.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android would do it: runs the main looper (its clock follows the real one),
 * builds each activity and service of the app that the app asks to start from the intent it gave,
 * keeps the activity stack (pause, stop, results, resume on finish) and stops services, also those
 * that stop themselves. Intents for other apps are only recorded.
 */
public final class Host {

	public static final List<Intent> outside = new ArrayList<>();
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static final List<Intent> stackIntents = new ArrayList<>();
	private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

	private static long lastStep = System.currentTimeMillis();

	private Host() {
	}

	/** Starts the launcher activity with the given intent (its data may be a vnc:// URI). */
	public static com.ralrolor.rrviewerpro.LoginActivity launch(Intent intent) {
		stack.clear();
		stackIntents.clear();
		services.clear();
		outside.clear();
		intent.setClass(RuntimeEnvironment.getApplication(), com.ralrolor.rrviewerpro.LoginActivity.class);
		start(intent);
		step();
		return (com.ralrolor.rrviewerpro.LoginActivity) stack.get(0).get();
	}

	/** Runs the app for the given time. */
	public static void run(long millis) {
		until(() -> false, millis);
	}

	/** Runs the app until the condition holds or the time is over; tells which. */
	public static boolean until(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The activity on top of the stack. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T top(Class<T> type) {
		Activity top = top();
		return type.isInstance(top) ? (T) top : null;
	}

	/** The running service of the given type, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		for (ServiceController<? extends Service> controller : services) {
			if (type.isInstance(controller.get())) {
				return (T) controller.get();
			}
		}
		return null;
	}

	/** Finishes every activity and stops every service, as leaving the app does. */
	public static void close() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).get().finish();
		}
		step();
		for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
			controller.destroy();
		}
		services.clear();
	}

	/** Turns the device to "land" or "port" and tells the top activity, as Android does. */
	public static void rotate(String orientation) {
		RuntimeEnvironment.setQualifiers("+" + orientation);
		stack.get(stack.size() - 1).configurationChange();
		step();
	}

	/** Writes a PNG of each activity window and each dialog shown to the folder. */
	public static List<File> screenshots(File folder) throws IOException {
		List<View> views = new ArrayList<>();
		for (ActivityController<? extends Activity> controller : stack) {
			views.add(controller.get().getWindow().getDecorView());
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				views.add(dialog.getWindow().getDecorView());
			}
		}
		folder.mkdirs();
		List<File> files = new ArrayList<>();
		for (View view : views) {
			if (view.getWidth() == 0 || view.getHeight() == 0) {
				continue;
			}
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File file = new File(folder, "window-" + files.size() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			files.add(file);
		}
		return files;
	}

	private static void step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, Math.max(1, now - lastStep))));
		lastStep = now;
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		Intent intent;
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			start(intent);
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			Class<? extends Service> type = appClass(intent, Service.class);
			if (type != null && service(type) == null) {
				ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
				services.add(controller);
				controller.startCommand(0, services.size());
			} else if (type != null) {
				service(type).onStartCommand(intent, 0, services.size());
			}
		}
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
				if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
					services.remove(controller);
					controller.destroy();
				}
			}
		}
		for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				services.remove(controller);
				controller.destroy();
			}
		}
		finishActivities();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void start(Intent intent) {
		Class<? extends Activity> type = appClass(intent, Activity.class);
		if (type == null) {
			outside.add(intent);
			return;
		}
		ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (previous != null) {
			previous.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(controller);
		stackIntents.add(intent);
		controller.setup();
		if (previous != null && !controller.get().isFinishing()) {
			previous.stop();
		}
	}

	private static void finishActivities() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			Activity activity = controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			boolean wasTop = i == stack.size() - 1;
			Intent startIntent = stackIntents.remove(i);
			stack.remove(i);
			controller.pause();
			if (i > 0) {
				Activity parent = stack.get(i - 1).get();
				try {
					shadowOf(parent).receiveResult(startIntent, shadowOf(activity).getResultCode(),
							shadowOf(activity).getResultIntent());
				} catch (RuntimeException notForResult) {
					// started with startActivity: no result goes back
				}
				if (wasTop) {
					stack.get(i - 1).restart().resume();
				}
			}
			controller.stop().destroy();
		}
	}

	private static <T> Class<? extends T> appClass(Intent intent, Class<T> base) {
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(base);
		} catch (ClassNotFoundException | ClassCastException e) {
			return null;
		}
	}
}
