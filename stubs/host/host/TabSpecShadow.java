package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host piece: lets the framework's own TabHost.TabSpec run in place of Robolectric's shadow. */
@Implements(TabHost.TabSpec.class)
public class TabSpecShadow {
}
