/*
 * Lets implicit service intents through while the running application targets an SDK below
 * Lollipop, and defers to Robolectric's check otherwise. The target is read from the application
 * at each call, so raising it to 21 or above brings the refusal back with no change here.
 * OptionsTest relies on this when it starts the update service by its action.
 */
package com.seldevo.findcar;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses every implicit service intent; Android refuses them only from apps that target Lollipop or
 * later, and this app targets 19. The host follows Android's rule here.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class TargetSdkContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
