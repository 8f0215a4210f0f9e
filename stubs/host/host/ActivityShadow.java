package host;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host piece: Robolectric's shadow answers getCurrentFocus() only with a view a test set; a
 * device answers with the window's focused view.
 */
@Implements(Activity.class)
public class ActivityShadow extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	protected View getCurrentFocus() {
		return activity.getWindow() == null ? null : activity.getWindow().getCurrentFocus();
	}
}
