/*
 * Launches the app under Robolectric the way a launcher would, then prints the first real screen
 * as text. start asks the package manager for the manifest's launch intent and builds and sets up
 * that activity. It then takes the next activity that one started and builds it visible. print
 * walks that screen's decor view depth-first, printing each text view's text and each list's row
 * count.
 */
package com.dormeno.callrecorderpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: launches the launcher activity that the manifest declares,
 * follows the activity it starts and prints what that screen shows. Not part of the test run:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns null when no launcher activity is declared, and the
		// next line would then fail.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		// The launcher has to start another activity during setup. That intent is turned into a
		// live, visible activity here so its layout can be walked.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().visible().get();
		System.out.println("Started " + launcher.getClass().getSimpleName() + ", which opened "
				+ screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
		print(screen.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ListView) {
			System.out.println(indent + "list of " + ((ListView) view).getCount() + " calls");
		}
		// Children get the same indent, so the output is flat rather than nested.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
