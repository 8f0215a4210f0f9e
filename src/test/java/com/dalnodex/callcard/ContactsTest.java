/*
 * Robolectric tests for the contacts tab. The provider holds five contacts, and the list shows
 * four of them. The tests cover sorting by sort key with the letter index, search, tapping to
 * call, and the long-press menu and the fling for editing and deleting. Rows are driven by
 * synthetic MotionEvents sent to each row's touch view, and the main looper is idled so the
 * gesture detector's delayed callbacks run.
 */
package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnodex.callcard.adapter.ContactsListAdapter;
import com.dalnodex.callcard.bean.ContactsBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import host.ActivityManagerHost;

public class ContactsTest extends ProgramTest {
	private Luncher luncher;
	private Contacts contacts;

	private ListView open() throws Exception {
		// Signs up, starts the app and selects the contacts tab; contactsActivity is the tab's
		// static instance.
		luncher = openTab("15550301", R.id.rb_contacts);
		contacts = (Contacts) Contacts.contactsActivity;
		return (ListView) contacts.findViewById(android.R.id.list);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// Names are read from the adapter rather than from views, so the result reflects the
		// current filter.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((ContactsBean) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ContactsBean) list.getAdapter().getItem(i)).getName().equals(name)) {
				// Builds a fresh row from the adapter instead of using the row on screen;
				// R.id.relative is the view the tests send touches to.
				return list.getAdapter().getView(i, null, list).findViewById(R.id.relative);
			}
		}
		throw new AssertionError("no row for " + name);
	}

	private static void touch(View view, int action, float x, long down, long at) {
		// Touches land at x, 20 with no modifier keys; down is when the gesture started and at is
		// this event's time.
		view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, 20, 0));
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, 10, t, t);
		touch(view, MotionEvent.ACTION_UP, 10, t, t + 30);
		// Runs the tap callbacks that the detector posts to the main looper.
		ShadowLooper.idleMainLooper();
	}

	private static void longPress(View view) {
		long t = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, 10, t, t);
		// Idling for one second passes the long-press timeout, so a long press is reported without
		// any up event.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	@Test
	public void contactsWithNameAndNumberAreSortedWithLetterIndex() throws Exception {
		ListView list = open();
		// Order follows the sort key, not case or script: carol comes after Bob, and 王伟 comes last
		// through its key wangwei.
		assertEquals(java.util.Arrays.asList("Alice Smith", "Bob Li", "carol jones", "王伟"), names(list));
		ListView index = (ListView) contacts.findViewById(R.id.contacts_index);
		List<String> letters = new ArrayList<>();
		for (int i = 0; i < index.getAdapter().getCount(); i++) {
			letters.add((String) index.getAdapter().getItem(i));
		}
		assertEquals(java.util.Arrays.asList("A", "B", "C", "W"), letters);
		// Clicking the fourth letter, W, shows it in the overlay and selects the first contact
		// filed under W, at position 3.
		index.performItemClick(null, 3, 3);
		assertEquals("W", Contacts.mDialogText.getText().toString());
		assertEquals(View.VISIBLE, Contacts.mDialogText.getVisibility());
		assertEquals(3, list.getSelectedItemPosition());
	}

	@Test
	public void searchMatchesNameSortKeyPhoneOrEmail() throws Exception {
		open();
		EditText search = (EditText) contacts.findViewById(R.id.search_contacts);
		// Each setText filters at once; a match on the name, the pinyin key, a number or an e-mail
		// address keeps a contact.
		search.setText("Bob");
		assertEquals(java.util.Arrays.asList("Bob Li"), names((ListView) contacts.findViewById(android.R.id.list)));
		search.setText("wang");
		assertEquals(java.util.Arrays.asList("王伟"), names((ListView) contacts.findViewById(android.R.id.list)));
		search.setText("5550203");
		assertEquals(java.util.Arrays.asList("Bob Li"), names((ListView) contacts.findViewById(android.R.id.list)));
		search.setText("mail.example");
		assertEquals(java.util.Arrays.asList("Alice Smith", "carol jones"),
				names((ListView) contacts.findViewById(android.R.id.list)));

		// back on the tab, the whole list shows again
		luncher.rbRecents.setChecked(true);
		ActivityManagerHost.run(300);
		((android.widget.RadioButton) luncher.findViewById(R.id.rb_contacts)).setChecked(true);
		ActivityManagerHost.run(300);
		assertEquals(4, names((ListView) contacts.findViewById(android.R.id.list)).size());
	}

	@Test
	public void letterSectionsStartAtTheFirstContactOfTheirLetter() {
		List<ContactsBean> beans = new ArrayList<>();
		// Section 1 maps to adam at 0 and section 2 to bob at 2, the first contacts under a and b;
		// amy starts no section.
		for (String key : new String[] { "adam", "amy", "bob" }) {
			ContactsBean cb = new ContactsBean();
			cb.setSortkey(key);
			beans.add(cb);
		}
		ContactsListAdapter adapter = new ContactsListAdapter(app, beans);
		assertEquals(0, adapter.getPositionForSection(1));
		assertEquals(2, adapter.getPositionForSection(2));
	}

	@Test
	public void tapOffersTheNumbersAndDials() throws Exception {
		ListView list = open();
		// A tap on carol jones only shows Attention_34, while Bob Li, who has two numbers, gets a
		// list to choose from.
		tap(row(list, "carol jones"));
		assertEquals(contacts.getString(R.string.Attention_34), RegActivityTest.lastDialogMessage());

		tap(row(list, "Bob Li"));
		Dialog choice = ShadowDialog.getLatestDialog();
		ListView phones = (ListView) choice.findViewById(R.id.phone_list);
		assertEquals(2, phones.getAdapter().getCount());
		// Picking the second number, 5550203, dials it as 15550203.
		phones.performItemClick(null, 1, 1);
		ActivityManagerHost.run(1500);
		assertTrue(CallTest.seen("to 15550203"));
	}

	@Test
	public void menuModifiesNameThroughEditorAndDeletes() throws Exception {
		ListView list = open();
		longPress(row(list, "Alice Smith"));
		// Modify sends the system editor an edit intent for contact 1; the test then updates the
		// provider the way the editor would.
		ShadowDialog.getLatestDialog().findViewById(R.id.modify_display_name).performClick();
		ActivityManagerHost.run(100);
		Intent edit = ActivityManagerHost.otherApps.get(ActivityManagerHost.otherApps.size() - 1);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1"), edit.getData());
		// the contacts editor saves a new name
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, "Alice Brown");
		app.getContentResolver().update(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1"), values, null, null);
		// Idling lets the reload caused by the provider change run, so the new name appears in
		// contactslist.
		ShadowLooper.idleMainLooper();
		assertEquals("Alice Brown", Contacts.contactslist.get(0).getName());
		values.put(ContactsContract.Contacts.DISPLAY_NAME, "Alice Green");
		app.getContentResolver().update(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1"), values, null, null);
		ShadowLooper.idleMainLooper();
		// A second rename checks that the reload keeps the contact's number and e-mail address.
		assertEquals(java.util.Arrays.asList("5550101"), Contacts.contactslist.get(0).getPhoneList());
		assertEquals(java.util.Arrays.asList("alice@mail.example"), Contacts.contactslist.get(0).getEmailList());

		longPress(row(list, "Bob Li"));
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_contact).performClick();
		ShadowLooper.idleMainLooper();
		// Delete asks for confirmation first, and only the positive button removes the contact
		// from both the list and the provider.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(!names(list).contains("Bob Li"));
		Cursor left = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		// Four of the provider's five contacts remain after the delete.
		assertEquals(4, left.getCount());
		left.close();
	}

	@Test
	public void flingDeletesAfterConfirming() throws Exception {
		ListView list = open();
		EditText search = (EditText) contacts.findViewById(R.id.search_contacts);
		// Typing and then clearing a search first means the fling runs on a list the filter has
		// rebuilt.
		search.setText("c");
		search.setText("");
		View carol = row(list, "carol jones");
		long t = SystemClock.uptimeMillis();
		touch(carol, MotionEvent.ACTION_DOWN, 10, t, t);
		// A move of 290 pixels in 40 ms, about 7250 px/s, is fast enough for the detector to
		// report a fling.
		touch(carol, MotionEvent.ACTION_MOVE, 150, t, t + 20);
		touch(carol, MotionEvent.ACTION_UP, 300, t, t + 40);
		ShadowLooper.idleMainLooper();
		// The fling only asks for confirmation; carol is gone only after the positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(!names(list).contains("carol jones"));
	}
}
