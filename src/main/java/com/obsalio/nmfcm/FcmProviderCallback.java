package com.obsalio.nmfcm;

import android.util.Log;

import com.obsalio.callbacks.NMProviderRegistrationCallback;

/**
 * Only logs registration outcomes under tag OBSALIO; nothing is retried or stored.
 */
public final class FcmProviderCallback implements NMProviderRegistrationCallback {
	@Override
	public void onSuccess() {
		Log.i("OBSALIO", "Obsalio FCM Component was initialized.");
	}

	@Override
	public void onSuccessBySwitch() {
		Log.i("OBSALIO", "Obsalio FCM Component was reselected as NMProvider.");
	}

	@Override
	public void onFailure(String reason) {
		// Failure also logs at info level; a null reason prints as "null".
		Log.i("OBSALIO", "Obsalio FCM Component was NOT initialized. Reason :: " + reason);
	}
}
