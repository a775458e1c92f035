/*
 * The device around the app, for runs on Robolectric: the application class that registers the
 * Google Play billing stand-in (PlayBillingService) as the service that binding by its action
 * reaches. Named in robolectric.properties.
 */
package org.sydetro.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import static org.robolectric.Shadows.shadowOf;

public class HostApplication extends Application {

	public static PlayBillingService s_billingService;

	@Override
	public void onCreate() {
		super.onCreate();
		s_billingService = new PlayBillingService(this);
		Intent v_bind = new Intent(PlayBillingService.K_BIND_ACTION).setPackage(PlayBillingService.K_PACKAGE);
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(v_bind,
			new ComponentName(PlayBillingService.K_PACKAGE, PlayBillingService.class.getName()), s_billingService);
	}
}
