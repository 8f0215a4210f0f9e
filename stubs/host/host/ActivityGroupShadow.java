package host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Host piece: lets the framework's own ActivityGroup run in place of Robolectric's shadow. */
@Implements(ActivityGroup.class)
public class ActivityGroupShadow extends ActivityShadow {
}
