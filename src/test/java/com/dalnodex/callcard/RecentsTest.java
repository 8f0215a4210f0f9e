/*
 * Covers the Recents tab of Luncher. History rows are written straight into the database through
 * DatabaseManager before launch, and the tests then check how the list groups them by party and
 * counts them. Opening a detail, going back, trash, fling-to-delete, search and the long-press
 * rename are all driven through clicks and raw touch events. Rows are read by rebuilding them from
 * the list adapter, so checks do not depend on layout, except the tap test, which needs rows that
 * are laid out on screen. open must run first, since it sets the luncher and recents fields that
 * the other helpers and steps use.
 */
package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnodex.callcard.db.DatabaseManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import host.ActivityManagerHost;

public class RecentsTest extends ProgramTest {
	/**
	 * Set by open; holds the shared title bar buttons (trash, search, back) and the detail title.
	 */
	private Luncher luncher;
	/**
	 * The Recents activity reached through its static recentsActivity once the tab is shown; holds
	 * the list and the detail views.
	 */
	private Recents recents;

	/**
	 * Inserts one CallHistory row for local account 1001. Direction 1 also sets carrier to
	 * isPhoneCall, any other direction sets "0"; time, duration, status and direction are all
	 * stored as strings.
	 */
	private void history(String remote, String name, int status, int direction, long time) {
		ContentValues values = new ContentValues();
		values.put("calllocalid", 1001);
		values.put("callremoteid", remote);
		values.put("callremotename", name);
		values.put("callcontactid", -1);
		values.put("carrier", direction == 1 ? "isPhoneCall" : "0");
		values.put("calltime", Long.toString(time));
		values.put("callduration", "0");
		values.put("callstatus", Integer.toString(status));
		values.put("calldirection", Integer.toString(direction));
		DatabaseManager db = new DatabaseManager(app);
		db.insertNewCall(values);
		db.close();
	}

	/** Two calls to Alice, one to Bob, one missed call from 5559999; the Recents tab shown. */
	private ListView open() {
		saveAccount();
		history("5550101", "Alice Smith", 2, 1, 1700000000L);
		history("5550101", "Alice Smith", 2, 1, 1700000600L);
		history("5550202", "Bob Li", 2, 1, 1700000900L);
		// A status 1, direction 0 row; the list built from these four rows has only two entries,
		// one for Alice and one for Bob, so this row does not show up there.
		history("5559999", "5559999", 1, 0, 1700001200L);
		luncher = (Luncher) launch();
		// Checking the radio button switches the tab; the 200 ms run lets Recents be created
		// before its static field is read.
		luncher.rbRecents.setChecked(true);
		ActivityManagerHost.run(200);
		recents = (Recents) Recents.recentsActivity;
		return (ListView) recents.findViewById(R.id.calls_history);
	}

	private static View row(ListView list, int position) {
		// Builds a new row view from the adapter with no view to reuse, so the position does not
		// need to be on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static TextView title(View row) {
		return (TextView) row.findViewById(R.id.call_row_number);
	}

	/**
	 * Linear search by the row's title text, for example "Alice Smith (2)"; returns -1 when no row
	 * has that title, which is why callers compare against 0.
	 */
	private static int rowOf(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title(row(list, i)).getText().toString().equals(title)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Idles the looper so the dialog is shown, presses its positive button, then idles again so
	 * the work the button posts has finished before the caller checks anything.
	 */
	private static void confirm() {
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void touch(View view, int action, float x, long down, long at) {
		// Every event in a gesture passes the same down time; y is fixed at 20, so only x changes.
		view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, 20, 0));
	}

	@Test
	public void listShowsEachPartyWithCountAndDetail() {
		ListView list = open();
		assertEquals(2, list.getAdapter().getCount());
		View alice = row(list, rowOf(list, "Alice Smith (2)"));
		assertTrue(rowOf(list, "Bob Li (1)") >= 0);
		assertTrue(((TextView) alice.findViewById(R.id.call_row_timestamp)).getText().length() > 0);

		alice.findViewById(R.id.call_detail).performClick();
		assertEquals("Alice Smith", ((TextView) luncher.findViewById(R.id.call_content_title)).getText().toString());
		String detail = ((TextView) recents.findViewById(R.id.call_content_detail)).getText().toString();
		// Counts occurrences by splitting, so two Outgoing entries give three parts and a result
		// of 2; this holds as long as text follows the last occurrence.
		assertEquals(2, detail.split("Outgoing: ").length - 1);
		// Checks that no empty field leaves two separators next to each other in the detail text.
		assertFalse(detail.contains(": :"));

		luncher.findViewById(R.id.button_back_calls).performClick();
		assertTrue(recents.findViewById(R.id.calls_history) != null);
		assertTrue(luncher.findViewById(R.id.button_trash_calls) != null);

		// a tap on the name of a laid-out row calls the party
		ActivityManagerHost.run(200);
		list = (ListView) recents.findViewById(R.id.calls_history);
		View name = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title(list.getChildAt(i)).getText().toString().equals("Bob Li (1)")) {
				name = title(list.getChildAt(i));
			}
		}
		int[] at = new int[2];
		int[] origin = new int[2];
		name.getLocationInWindow(at);
		list.getLocationInWindow(origin);
		long t = SystemClock.uptimeMillis();
		// The tap point is the name's window position minus the list's, plus 5 pixels, which gives
		// list-relative coordinates; a name at (40,300) in a list at (0,200) gives (45,105).
		float x = at[0] - origin[0] + 5;
		float y = at[1] - origin[1] + 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Tapping the name places a call, which moves Luncher to the Calls tab.
		assertEquals("Calls", Luncher.tabHost.getCurrentTabTag());
	}

	@Test
	public void trashClearsAfterConfirmingOrSaysNone() {
		ListView list = open();
		luncher.findViewById(R.id.button_trash_calls).performClick();
		confirm();
		list = (ListView) recents.findViewById(R.id.calls_history);
		// The list is read again because confirming the trash rebuilds it with no rows.
		assertEquals(0, list.getAdapter().getCount());

		// Resets the shadow so the next dialog read is the one shown by the second trash press,
		// not the earlier confirm dialog.
		ShadowAlertDialog.reset();
		luncher.findViewById(R.id.button_trash_calls).performClick();
		ShadowLooper.idleMainLooper();
		// A second trash press on an empty list shows a notice instead of asking to confirm.
		assertEquals("No received call!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
	}

	@Test
	public void detailDeleteAndFlingDeleteOneParty() {
		ListView list = open();
		// Deleting from the detail view removes every call to Alice, leaving only Bob's row.
		row(list, rowOf(list, "Alice Smith (2)")).findViewById(R.id.call_detail).performClick();
		recents.findViewById(R.id.call_detail_delete).performClick();
		list = (ListView) recents.findViewById(R.id.calls_history);
		assertEquals(1, list.getAdapter().getCount());

		View bob = row(list, 0);
		long t = SystemClock.uptimeMillis();
		// A horizontal swipe across Bob's row: x goes from 10 to 150 to 300 in 40 ms, 290 pixels
		// to the right, which brings up the delete confirmation.
		touch(bob, MotionEvent.ACTION_DOWN, 10, t, t);
		touch(bob, MotionEvent.ACTION_MOVE, 150, t, t + 20);
		touch(bob, MotionEvent.ACTION_UP, 300, t, t + 40);
		confirm();
		assertEquals(0, ((ListView) recents.findViewById(R.id.calls_history)).getAdapter().getCount());
	}

	@Test
	public void searchFiltersByNameAndCancelReturns() {
		open();
		luncher.findViewById(R.id.button_search_calls).performClick();
		((EditText) luncher.findViewById(R.id.search_edit_content)).setText("Ali");
		ListView list = (ListView) recents.findViewById(R.id.calls_history);
		assertEquals(1, list.getAdapter().getCount());
		luncher.findViewById(R.id.search_cancel_button).performClick();
		list = (ListView) recents.findViewById(R.id.calls_history);
		assertEquals(2, list.getAdapter().getCount());

		// a found party counts its calls and opens its detail
		luncher.findViewById(R.id.button_search_calls).performClick();
		((EditText) luncher.findViewById(R.id.search_edit_content)).setText("Ali");
		View alice = row((ListView) recents.findViewById(R.id.calls_history), 0);
		assertEquals("Alice Smith (2)", title(alice).getText().toString());
		alice.findViewById(R.id.call_detail).performClick();
		assertEquals("Alice Smith", ((TextView) luncher.findViewById(R.id.call_content_title)).getText().toString());
		luncher.findViewById(R.id.button_back_calls).performClick();

		// a quote in the name matches itself
		history("5550303", "Dan O'Brien", 2, 1, 1700001500L);
		luncher.findViewById(R.id.button_search_calls).performClick();
		((EditText) luncher.findViewById(R.id.search_edit_content)).setText("Dan O'");
		assertEquals(1, ((ListView) recents.findViewById(R.id.calls_history)).getAdapter().getCount());
	}

	@Test
	public void longPressMenuEditsDisplayName() {
		ListView list = open();
		View alice = row(list, rowOf(list, "Alice Smith (2)"));
		long t = SystemClock.uptimeMillis();
		touch(alice, MotionEvent.ACTION_DOWN, 10, t, t);
		// Only a down event is sent, and an idle of one second passes the long-press timeout, so
		// the menu dialog opens.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.edit_name).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		EditText name = (EditText) edit.findViewById(R.id.edit_displayname);

		name.setText("");
		edit.findViewById(R.id.edit_ok).performClick();
		// An empty name is refused with a notice when OK is pressed.
		assertEquals(recents.getString(R.string.Attention_12), RegActivityTest.lastDialogMessage());
		name.setText("Al!ce");
		// No click is made here, so the notice for the bad character is shown as soon as the text
		// changes.
		assertEquals(recents.getString(R.string.Attention_28), RegActivityTest.lastDialogMessage());
		name.setText("Aunt Alice");
		edit.findViewById(R.id.edit_ok).performClick();
		// Reloads the list so it picks up the new display name.
		luncher.findViewById(R.id.calls_received).performClick();
		list = (ListView) recents.findViewById(R.id.calls_history);
		assertTrue(rowOf(list, "Aunt Alice (2)") >= 0);
	}
}
