package host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Host piece: lets the framework's own TabActivity run in place of Robolectric's shadow. */
@Implements(TabActivity.class)
public class TabActivityShadow extends ActivityShadow {
}
