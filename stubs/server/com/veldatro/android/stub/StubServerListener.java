/*
 * Part of the server stand-in: Surefire starts this listener before any test, so the shared
 * StubServer runs outside Robolectric's sandbox and the app's base URLs point at it from the
 * moment its classes load. Each test starts on the data file's state, before its App is created.
 */
package com.veldatro.android.stub;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {

	@Override
	public void testRunStarted(Description description) {
		StubServer.shared();
	}

	@Override
	public void testStarted(Description description) {
		StubServer.shared().reset();
	}
}
