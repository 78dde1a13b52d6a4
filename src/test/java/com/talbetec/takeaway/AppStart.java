/*
 * Drives the app in Robolectric as a user would. It keeps its own stack of activity controllers,
 * because nothing else moves the activities through their lifecycle. open builds an activity and
 * pauses, stops and, if finishing, destroys the one below. follow keeps opening whatever the top
 * activity asked to start. goThroughHelp and leave act on the top of that stack, and print writes
 * each screen to standard output.
 */
package com.talbetec.takeaway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start (mvn -q test -Dtest=AppStart; surefire leaves it out of the normal test run). It does
 * the host's part only: the replacement server runs and the app points at it (ServerTestCase), the
 * launcher activity that the package manager resolves from the manifest starts with the real
 * TakeAwayApplication, the splash's 2 s pass on the main looper, each activity that the app starts is
 * started and a finished one destroyed, and the screen that shows is printed with its texts.
 * -Dstart.runs=N starts the app N times in one app process; before each further start the user goes
 * through the help pages (swipe to the last, press its start button) and leaves the app with back.
 */
public class AppStart extends ServerTestCase {

	/**
	 * The top of the stack is the last element. It holds only activities that are set up and not
	 * yet destroyed.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	@Test
	public void start() {
		// Defaults to one run. A value that is not a number makes parseInt throw before anything
		// starts.
		int runs = Integer.parseInt(System.getProperty("start.runs", "1"));
		for (int run = 1; run <= runs; run++) {
			System.out.println("\n======== start " + run);
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			open(launch);
			// Advancing the main looper's clock by 2 s runs the splash's delayed work, which asks
			// for the next activity. follow then opens it.
			shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
			System.out.println("-------- 2 s later");
			follow();
			if (run < runs) {
				goThroughHelp();
				leave();
			}
		}
	}

	/** Starts the activity an intent names, as the system does: the one below pauses, then stops. */
	private void open(Intent intent) {
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) {
			// The activity below is paused before the new one is built, in the same order the
			// system uses.
			below.pause();
		}
		// setup runs create, start, postCreate, resume and visible, so the new activity is on
		// screen when printed.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
		stack.add(controller);
		idle();
		if (below != null) {
			below.stop();
			// An activity that called finish while starting the next one is destroyed and dropped.
			// Any other activity stays below in the stack.
			if (below.get().isFinishing()) {
				below.destroy();
				stack.remove(below);
			}
		}
		print(controller.get());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// This needs an intent that names its component. An intent carrying only an action
			// would make getComponent return null.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts each activity the app has asked for, until it asks for none. */
	private void follow() {
		Intent next;
		// getNextStartedActivity removes the intent it returns, so each request is opened once.
		// The loop ends when the top activity has asked for nothing more.
		while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivity()) != null) {
			open(next);
		}
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The user swipes the help pages to the last one and presses its button. */
	private void goThroughHelp() {
		ViewPager pager = find(top().getWindow().getDecorView(), ViewPager.class);
		// Without a ViewPager on the top screen the help walk is skipped, and leave starts from
		// that screen.
		if (pager == null) {
			return;
		}
		for (int page = 1; page < pager.getAdapter().getCount(); page++) {
			// Passing false skips the scroll animation, so the page changes at once.
			pager.setCurrentItem(page, false);
			idle();
			System.out.println("-------- swiped to page " + (page + 1));
			print(top());
		}
		// The search starts at the pager and returns the first btn_start that is shown, passing
		// over the hidden copies on other pages.
		shown(pager, R.id.btn_start).performClick();
		idle();
		follow();
	}

	/** The user presses back until no activity of the app is left; each finished one ends. */
	private void leave() {
		int presses = 0;
		// At most five presses, so an activity that ignores back cannot loop forever. Whatever is
		// left is reported below.
		while (!stack.isEmpty() && presses++ < 5) {
			ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
			Activity activity = controller.get();
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			idle();
			System.out.println("-------- back pressed on " + activity.getClass().getSimpleName());
			if (activity.isFinishing()) {
				// After the top activity ends, the one below comes back with restart and resume,
				// as the system does.
				controller.pause().stop().destroy();
				stack.remove(controller);
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().resume();
				}
			}
		}
		if (!stack.isEmpty()) {
			System.out.println("-------- the app stays on " + top().getClass().getName());
		}
	}

	private static void print(Activity activity) {
		StringBuilder out = new StringBuilder("[screen] ").append(activity.getClass().getName());
		if (activity instanceof FragmentActivity) {
			// Only a fragment held in R.id.content is reported.
			Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
			if (fragment != null) {
				out.append("  [fragment] ").append(fragment.getClass().getName());
			}
		}
		ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
		if (pager != null) {
			out.append("  [page] ").append(pager.getCurrentItem() + 1).append('/').append(pager.getAdapter().getCount());
		}
		System.out.println(out);
		texts(activity.getWindow().getDecorView(), "  ");
		// Only the latest dialog is checked, and it is printed only while showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [dialog]");
			texts(dialog.getWindow().getDecorView(), "    ");
		}
	}

	/** Prints the texts of the TextViews (buttons too) that are shown and on the screen. */
	private static void texts(View view, String indent) {
		// getGlobalVisibleRect is false for a view with no visible part on screen, so its text and
		// its children's are skipped.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String kind = view.getClass().getSimpleName();
			System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' ')
					+ (kind.equals("TextView") ? "" : "   (" + kind + ")"));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), indent);
			}
		}
	}

	/** The shown view of that id (every help page holds a btn_start; the last one shows it). */
	private static View shown(View view, int id) {
		// Only a view that is itself shown matches. A hidden match is passed over, and the search
		// goes on into later siblings.
		if (view.getId() == id && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = shown(group.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// The search is depth-first in child order, so the first match in layout order wins, and
		// that includes the root itself.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
