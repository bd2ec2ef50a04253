/*
 * Stacks child activities inside one window through the group's LocalActivityManager, showing only
 * the topmost child's decor view. onCreate starts FrontActivity under the id "ListView" and
 * forwards the publication extras, plus a destination when the launch is external. openPage pushes
 * a child. finishFromChild pops the top child and restarts the one below it from its stored
 * intent. The back key finishes the top child, and the framework then routes that child's finish
 * into finishFromChild. tags and intents are parallel lists whose last element is the child on
 * screen.
 */
package cc.on.epaper;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Window;

import java.util.ArrayList;

import hk.teldato.model.EpaperSettings;

public class ActivitySwitcher extends ActivityGroup {

	/**
	 * Sends the "app enter foreground" broadcast on every resume.
	 */
	LocalBroadcastManager broadcastManager;
	ArrayList<Boolean> flags;
	/**
	 * Child ids in start order; the last one is the child whose window is shown.
	 */
	ArrayList<String> tags;
	/**
	 * Start intent for the tag at the same index, reused when a lower child is shown again after a
	 * pop.
	 */
	ArrayList<Intent> intents;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (flags == null) {
			flags = new ArrayList<Boolean>();
		}

		if (tags == null) {
			tags = new ArrayList<String>();
		}

		if (intents == null) {
			intents = new ArrayList<Intent>();
		}

		EpaperSettings.init(this);

		String pubcode = null;
		EpaperSettings.pingPublication(pubcode);

		Intent intent = new Intent(this, FrontActivity.class);
		String pc = getIntent().getStringExtra("pubcode");
		String pd = getIntent().getStringExtra("pubdate");

		// An external launch marks the front intent and forwards the destination, or -1 when the
		// caller gave none.
		if (getIntent().getAction() != null && getIntent().getAction().equals("cc.on.epaper.external")) {
			intent.putExtra("from external", true);
			intent.putExtra("destination", getIntent().getIntExtra("destination", -1));
		}

		// The publication extras are forwarded only as a pair; one without the other is dropped.
		if (pc != null && pd != null) {
			intent.putExtra("pubcode", pc);
			intent.putExtra("pubdate", pd);
		}

		openPage("ListView", intent);
	}
	
	protected void onNewIntent(Intent intent) {
		// Only an external launch resets the stack, so FrontActivity becomes the sole child; any
		// other new intent leaves the children as they are.
		if (intent.getAction() != null && intent.getAction().equals("cc.on.epaper.external")) {
			getLocalActivityManager().removeAllActivities();
			tags.clear();
			intents.clear();
			flags.clear();

			Intent frontIntent = new Intent(this, FrontActivity.class);
			frontIntent.putExtra("from external", true);
			frontIntent.putExtra("destination", intent.getIntExtra("destination", -1));

			openPage("ListView", frontIntent);
		}

		super.onNewIntent(intent);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}	

	public void onLowMemory() {
		super.onLowMemory();
	}

	public void onResume() {
		super.onResume();
		
		Intent intent = new Intent("app enter foreground");
		broadcastManager.sendBroadcast(intent);
	}

	public void onPause() {
		super.onPause();
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int orientation = newConfig.orientation;
	}
	
	// open with child activity
	private void pushActivity(String id, Intent intent, Boolean update) {
		// A null window means nothing is recorded or shown, so the lists only grow for children
		// that actually started.
		LocalActivityManager lam = getLocalActivityManager();
		Window window = lam.startActivity(id, intent);
		String parent = null;

		if (window != null) {
			if (tags.size() > 0) {
				parent = tags.get(tags.size() - 1);
			}

			// reopening ListView finishes every child above the first one
			if (id.equalsIgnoreCase("ListView")) {
				if (tags.size() > 0 && tags.contains(id)) {
					// Each finish() reaches finishFromChild, which removes the top tag, so the
					// loop reads the size again and stops when one entry is left. For example,
					// [ListView, A, B] becomes [ListView, A] and then [ListView].
					for (int i = tags.size(); i > 1; i = tags.size()) {
						Activity parent1 = lam.getActivity(tags.get(i - 1));
						if (parent1 != null) parent1.finish();
					}
				}
			}

			flags.add(update);
			tags.add(id);
			intents.add(intent);

			// Replaces the group's content with the new child's window, so earlier children stay
			// alive but are hidden.
			this.setContentView(window.getDecorView());
		}
	}

	public final void openPage(String windowId, Intent intent) {
		// Every push made through this entry point records false in flags.
		pushActivity(windowId, intent, false);
	}

	// a finished child is popped and the previous one is shown again
	public void finishFromChild(Activity activity)
	{
		LocalActivityManager lam = getLocalActivityManager();
		// Index of the top child.
		int size = tags.size() - 1;

		// With one child or none left there is nothing to return to, so the whole group closes.
		if (size <= 0) {
			this.finish();
			return;
		}

		// The popped child is destroyed, so that the next openPage with its id creates it anew.
		lam.destroyActivity(tags.remove(size), true);
		// Removed at the same index so intents stays aligned with tags.
		intents.remove(size);

		size--;

		// For [ListView, Detail], Detail is destroyed, size drops to 0, and ListView is started
		// again from its stored intent and shown.
		final Window window = lam.startActivity(tags.get(size), intents.get(size));
		this.setContentView(window.getDecorView());
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back finishes the topmost child unless it is the only one
			int n = tags.size();
			if (n > 1) {
				LocalActivityManager lam = getLocalActivityManager();
				Activity a = lam.getActivity(tags.get(n-1));
				if (a != null) a.finish();
			}
			// Back is always consumed, so it never closes the group directly; closing happens only
			// through finishFromChild when one child is left.
			return true;
		}
		// Every other key is consumed too and never reaches the default handling.
		return true;
	}
}
