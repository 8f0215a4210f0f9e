package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Host piece: what Android's LocalActivityManager does for a TabHost. Each tab's activity is
 * built once; showing a tab pauses the one shown before and resumes its own.
 */
@Implements(LocalActivityManager.class)
public class LocalActivityManagerShadow {
	private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
	private ActivityController<? extends Activity> shown;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> controller = activities.get(id);
		// A tab id already built keeps its first activity whatever intent comes later; Android's
		// LocalActivityManager recreates it, or delivers the new intent, when the intent differs.
		if (controller == null) {
			Class<? extends Activity> cls = ActivityManagerHost.activityClass(intent);
			controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
			activities.put(id, controller);
		}
		if (shown != controller) {
			if (shown != null) {
				shown.pause();
			}
			controller.resume();
			shown = controller;
		}
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return shown == null ? null : shown.get();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = activities.get(id);
		return controller == null ? null : controller.get();
	}
}
