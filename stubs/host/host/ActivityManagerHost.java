package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host piece: what Android's activity manager does, which Robolectric leaves out. It builds each
 * activity and service the app starts (or binds with BIND_AUTO_CREATE), stops the activity it
 * covers, destroys finished activities and stopped services, and runs the main looper.
 */
public final class ActivityManagerHost {
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** The activity each started activity reports its result to. */
	private static final Map<Activity, Activity> callers = new HashMap<>();
	/** Intents the app sent to other apps (contacts, mail, …), which are not started here. */
	public static final List<Intent> otherApps = new ArrayList<>();

	private ActivityManagerHost() {
	}

	/** Android runs AsyncTasks of apps that target API 12 or lower on its thread pool. */
	public static void boot() {
		stack.clear();
		services.clear();
		callers.clear();
		otherApps.clear();
		GeneralShadow.reset();
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		ShadowAudioRecord.setSource(new Microphone());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the device plays the app's sounds and recordings: each lasts a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
	}

	/** The device's microphone: a 440 Hz tone, 16-bit little-endian. */
	private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private long sample;

		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			for (int i = offset; i + 1 < offset + size; i += 2) {
				short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 8000));
				data[i] = (byte) value;
				data[i + 1] = (byte) (value >> 8);
			}
			return size;
		}
	}

	@SuppressWarnings("unchecked")
	static <T> Class<T> componentClass(Intent intent) {
		try {
			return (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static Class<? extends Activity> activityClass(Intent intent) {
		return componentClass(intent);
	}

	/** Starts the activity as the launcher would and follows what it starts for the given time. */
	public static Activity launch(Intent intent, long millis) {
		startActivity(intent);
		run(millis);
		return top();
	}

	public static Activity top() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (!activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}

	/** The Home key: the app's task goes to the background, its top activity stops. */
	public static void home() {
		ActivityController<? extends Activity> top = topController();
		top.pause().stop();
		ShadowLooper.idleMainLooper();
	}

	/** The app's task comes back to the front, as from the recent apps. */
	public static void back() {
		ActivityController<? extends Activity> top = topController();
		top.restart().resume();
		ShadowLooper.idleMainLooper();
	}

	/** The running service of that class, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Runs the main looper and follows the app for the given (real and looper) time. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			follow();
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			follow();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
		follow();
	}

	/** One pass over what the app asked for since the last pass. */
	public static void follow() {
		Application app = RuntimeEnvironment.getApplication();
		boolean changed = true;
		while (changed) {
			changed = false;
			Intent intent;
			// A stopped service is destroyed here at once, even while it is bound; Android keeps a
			// service bound with BIND_AUTO_CREATE running until it is unbound.
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
				if (controller != null) {
					controller.destroy();
				}
				changed = true;
			}
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// Every start passes flags 0 and startId 1, unlike Android, which gives each new
				// start of a running service a higher startId.
				service(intent).startCommand(0, 1);
				changed = true;
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				startActivity(intent);
				changed = true;
			}
			for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
				if (controller.get().isFinishing()) {
					stack.remove(controller);
					controller.pause().stop().destroy();
					deliverResult(controller.get());
					ActivityController<? extends Activity> under = topController();
					if (under != null && controller == lastShown) {
						under.restart().resume();
						lastShown = under;
					}
					changed = true;
				}
			}
			ShadowLooper.idleMainLooper();
		}
	}

	private static ActivityController<? extends Activity> lastShown;

	private static ActivityController<? extends Activity> topController() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private static void startActivity(Intent intent) {
		// An intent without a component is only recorded in otherApps and starts nothing; Android
		// would resolve it to a matching activity or throw ActivityNotFoundException.
		if (intent.getComponent() == null) {
			otherApps.add(intent);
			return;
		}
		ActivityController<? extends Activity> previous = topController();
		// Here FLAG_ACTIVITY_SINGLE_TOP, like REORDER_TO_FRONT, brings a matching activity
		// anywhere in the stack to the front. In Android, SINGLE_TOP reuses only the top activity
		// and otherwise creates a new instance.
		if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
			for (ActivityController<? extends Activity> controller : stack) {
				if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())
						&& !controller.get().isFinishing()) {
					if (controller == previous) {
						controller.newIntent(intent);
						return;
					}
					previous.pause();
					stack.remove(controller);
					stack.add(controller);
					controller.newIntent(intent).restart().resume();
					previous.stop();
					lastShown = controller;
					return;
				}
			}
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
		if (current() != null) {
			callers.put(controller.get(), current());
		}
		if (stack.isEmpty()) {
			recordTask(controller.get(), intent);
		}
		if (previous != null && !previous.get().isFinishing()) {
			previous.pause();
		}
		stack.add(controller);
		controller.setup();
		if (previous != null && !previous.get().isFinishing()) {
			previous.stop();
		}
		lastShown = controller;
	}

	/** The activity in front: the top one, or the tab shown in it. */
	private static Activity current() {
		Activity top = top();
		if (top instanceof ActivityGroup && ((ActivityGroup) top).getCurrentActivity() != null) {
			return ((ActivityGroup) top).getCurrentActivity();
		}
		return top;
	}

	/** A finished activity that was started for a result hands it to the activity that asked. */
	private static void deliverResult(Activity finished) {
		Activity caller = callers.remove(finished);
		if (caller == null || caller.isFinishing()) {
			return;
		}
		try {
			shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
					shadowOf(finished).getResultIntent());
		} catch (RuntimeException notForResult) {
			// started without asking for a result
		}
	}

	/** The app's task, as getRecentTasks reports it. */
	private static void recordTask(Activity root, Intent intent) {
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.id = root.getTaskId();
		task.persistentId = task.id;
		task.baseIntent = intent;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// getRecentTasks always reports exactly this one task, set only when the first activity
		// enters an empty stack.
		shadowOf(am).setRecentTasks(Collections.singletonList(task));
	}

	/** The service of the intent's class, created when it does not run yet. */
	static ServiceController<? extends Service> service(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			controller = Robolectric.buildService(ActivityManagerHost.<Service>componentClass(intent), intent);
			services.put(name, controller);
			controller.create();
		}
		return controller;
	}
}
