package host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host piece: bindService with BIND_AUTO_CREATE creates the app's service, as Android does, and
 * the connection hears of it only when onBind gives a binder.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ContextImplShadow extends ShadowContextImpl {

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		// Only the app's own services are created here; any other binding goes to Robolectric's
		// default bindService.
		ComponentName component = intent.getComponent();
		if (component != null && (flags & Context.BIND_AUTO_CREATE) != 0
				&& component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			IBinder binder = ActivityManagerHost.service(intent).get().onBind(intent);
			if (binder == null) {
				return true;
			}
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, binder);
		}
		return super.bindService(intent, connection, flags);
	}
}
