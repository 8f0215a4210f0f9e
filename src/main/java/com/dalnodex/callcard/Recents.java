/*
 * Shows the call history from a DatabaseManager as a list, and opens one party's call detail from
 * it, with search, delete-all and delete-one. Almost all state is static and shared: the activity
 * reference, the inflated views, the open cursors and callCurrentPage. onCreate creates calldbM
 * and then calls showReceivedCalls, which queries receivedCursor and binds it to a CallsAdapter.
 * showCallDetail loads callCursor, fills a detail view and slides it in; recentsResume slides the
 * list back. getHistoryDetail needs call_show_all, which showCallDetail sets, so it must run after
 * showCallDetail. onDestroy closes every cursor and the manager.
 */
package com.dalnodex.callcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnodex.callcard.adapter.CallsAdapter;
import com.dalnodex.callcard.db.DatabaseHelper;
import com.dalnodex.callcard.db.DatabaseManager;
import com.dalnodex.callcard.service.CallcardService;
import com.dalnodex.callcard.service.StartService;
import com.dalnodex.callcard.util.Consts;
import com.dalnodex.callcard.util.ImageHelper;
import com.dalnodex.callcard.util.VnetLog;

public class Recents extends Activity {
	private static final String TAG = "Recents";
	
	/**
	 * Set in onCreate and cleared in onDestroy. The static recentsResume, the dialog handlers and
	 * the detail view reach the activity through it.
	 */
	public static Activity recentsActivity = null;

	public static Context context;

	/**
	 * Set in onCreate and then used by showReceivedCalls, showCallDetail and searchHistoryFromName
	 * to inflate their layouts.
	 */
	LayoutInflater flater;

	/**
	 * The view last installed as content. recentsResume compares it with call_view to tell whether
	 * a detail view is on screen.
	 */
	private static View current_view;
	/**
	 * The list page. showReceivedCalls and searchHistoryFromName each replace it with a fresh
	 * inflation.
	 */
	private static View call_view;
	private static View call_content_view;

	/**
	 * Only CALL_PAGE_RECEIVED has a branch in deleteAllCalls and deleteOneCall. After a search
	 * sets CALL_PAGE_SEARCHED, those switches take no branch; showCallDetail and getAmount read a
	 * searched party's calls as on the received page.
	 */
	private static int callCurrentPage = 1;

	private static final int CALL_PAGE_RECEIVED = 1;
	private static final int CALL_PAGE_SEARCHED = 3;

	/**
	 * Created in onCreate before any query and closed in onDestroy. The fetch methods,
	 * deleteOneCall and searchHistoryFromName all use it.
	 */
	private static DatabaseManager calldbM = null;

	private static ListView receivedList;
	private static ListView searchedList;

	// navigation on call history
	public final static String NAVIGATION_RECEIVED = "Received";
	public final static String NAVIGATION_TRASH = "Trash";
	private static int direction = 1;

	private static CallsAdapter receivedAdapter;
	private static CallsAdapter searchedAdapter;

	/**
	 * Shared cursors. onDestroy closes each one that is not null and sets it back to null.
	 */
	public static Cursor receivedCursor;
	public static Cursor missedCursor;
	public static Cursor trashCursor;
	public static Cursor callCursor;
	public static Cursor searchCursor;

	public static TextView call_show_all;
	private static TextView add_favorite;
	public static TextView tickTimer;
	public static TextView tv1;
	public static TextView tv2;

	/**
	 * Holds the part of the last shown remote name before its first '@', so "abc@xyz" becomes
	 * "abc". An empty or null name keeps the earlier value.
	 */
	public static String currentRemoteName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recentsActivity = this;
		context = getBaseContext();

		// Must exist before showReceivedCalls, because fetchReceivedCalls queries through it.
		calldbM = new DatabaseManager(this);

		flater = getLayoutInflater();

		// This inflation is replaced right away, since showReceivedCalls inflates calls again and
		// installs that copy.
		call_view = flater.inflate(R.layout.calls, null);

		// Render callhistory
		showReceivedCalls();
	}

	/**
	 * list all received calls 
	 */
	private void fetchReceivedCalls( String[] from) {
		VnetLog.d(TAG, TAG + ": fetchReceivedCalls()");
		// A previous cursor is closed before the new query replaces it.
		if( receivedCursor == null) {
			receivedCursor = calldbM.getPickupCalls(from);
		} else {
			receivedCursor.close();
			receivedCursor = calldbM.getPickupCalls(from);
		}
		if(receivedCursor == null || receivedCursor.getCount() <= 0)
			VnetLog.d(TAG, TAG + ": fetchReceivedCall(), receivedCursor is null");
		else
			VnetLog.d(TAG, TAG + ": fetchReceivedCalls(), #call = " + receivedCursor.getCount());
	}

	/**
	 * Rebuilds the received list from scratch: a new layout, a new query and a new adapter.
	 * setContentView must come before findViewById, because the lookup searches the activity's
	 * current content.
	 */
	private void showReceivedCalls() {
		VnetLog.d(TAG, TAG + ": showReceivedCalls()");

		call_view = flater.inflate(R.layout.calls, null);
		setContentView(call_view);
		receivedList = (ListView) findViewById(R.id.calls_history);

		String[] from = new String[] { "callremotename" };

		// The same from array serves as the query's column list and as the adapter's source
		// columns.
		fetchReceivedCalls(from);

		int[] to = new int[] { R.id.call_row_id, R.id.call_row_number,
				R.id.call_row_timestamp };

		receivedAdapter = new CallsAdapter(this, R.layout.call_row,
				receivedCursor, from, to);

		int sz = receivedAdapter.getCount();
		VnetLog.d(TAG, TAG + ": showReceivedCalls(), sz = " + sz);

		receivedList.setAdapter(receivedAdapter);

		// With this page set, deleteAllCalls and deleteOneCall take their received branch.
		callCurrentPage = CALL_PAGE_RECEIVED;
		current_view = call_view;
	}

	/**
	 * Delete all 
	 */
	private void deleteAllCalls() {
		DatabaseManager dbm = new DatabaseManager(recentsActivity);
		// The third column is an SQLite datetime expression that turns calltime, taken as Unix
		// seconds, into a local date-time string. These columns are used for the query again after
		// Yes.
		String[] from = new String[] { "_id",
				"callremotename",
				"datetime(calltime, 'unixepoch', 'localtime')" };
		
		int[] to = new int[] { R.id.call_row_id, R.id.call_row_number,
				R.id.call_row_timestamp };

		switch (callCurrentPage) {
		case CALL_PAGE_RECEIVED:
			VnetLog.d(TAG, TAG + ": deleteAllCalls() : deleteAllCalls");
			if( receivedCursor == null || receivedCursor.getCount() == 0) {
				new AlertDialog.Builder(this)
				.setMessage("       No received call!       ")
				.setPositiveButton("OK", null)
				.show();
				// Leaves the switch without asking for confirmation.
				break;
			}
			new AlertDialog.Builder(this)
			.setMessage("Do you want to clear all received calls ?")
			.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Nothing to do
						}
					}).setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dbm.deleteAllCall();
							((Luncher)Luncher.luncherActivity).recentsTitle(Luncher.RECENTS_RECEIVED);
							
							// list all calls
							fetchReceivedCalls(from);

							// fetchReceivedCalls has closed the cursor the adapter held and made a
							// new one, so the adapter must be switched to it before the list is
							// bound again.
							receivedAdapter.changeCursor(receivedCursor);
							receivedList.setAdapter(receivedAdapter);
						}
					}).show();
			break;
		}
		
		dbm.close();
	}

	/**
	 * "Received" rebuilds the list and "Trash" asks to delete all calls. Any other string only
	 * resets current_view. string must not be null, because equals is called on it.
	 */
	public void recentsNavigation(String string) {
		VnetLog.d(TAG, TAG + ": callNavigation(), string = " + string);
		if (string.equals(NAVIGATION_RECEIVED))
			showReceivedCalls();
		else if (string.equals(NAVIGATION_TRASH)) {
			deleteAllCalls();
		}
		// Marks the list as current, so a later recentsResume does nothing.
		current_view = call_view;
	}

	/**
	 * On the received page, deletes by remote id and then refreshes the list. On any other page
	 * nothing is deleted. The row count returned by the delete is only logged.
	 */
	public void deleteOneCall(String remoteID) {
		VnetLog.d(TAG, TAG + ": deleteOneCall(), remoteID = " + remoteID);
		// Used only when receivedCursor is null and a new query has to be made.
		String[] from = new String[] { "_id",
				"callremotename",
				"datetime(calltime, 'unixepoch', 'localtime')" };
		
		int rc = 0;
		switch (callCurrentPage) {
		case CALL_PAGE_RECEIVED:
			rc = calldbM.deleteOneReceivedCall(remoteID);

			VnetLog.d(TAG, TAG + ": deleteOneReceivedCall...... " + rc);

			// refresh
			if( receivedCursor == null)
				receivedCursor = calldbM.getPickupCalls(from);
			else
				receivedCursor.requery();

			receivedList.setAdapter(receivedAdapter);
			break;
		}
	}

	/**
	 * Same close-then-replace pattern as fetchReceivedCalls, but for one party's rows, stored in
	 * callCursor.
	 */
	private void fetchReceivedCallDetail(String rid) {
		VnetLog.d(TAG, TAG + ": fetchReceivedCallDetail()");
		if(callCursor == null) {
			callCursor = calldbM.getReceivedCallDetail(rid);
		} else {
			callCursor.close();
			callCursor = calldbM.getReceivedCallDetail(rid);
		}
		if( callCursor == null || callCursor.getCount() <= 0)
			VnetLog.d(TAG, TAG + ": fetchReceivedCallDetail(), callCursor is null");	
		else
			VnetLog.d(TAG, TAG + ": callCursor.getCount() = " + callCursor.getCount());
	}

	/**
	 * Show call detail 
	 */
	public void showCallDetail(String rid, String carrier) {
		VnetLog.d(TAG, TAG + ": showCallDetail(), rid = " + rid);

		switch (callCurrentPage) {
		case CALL_PAGE_RECEIVED:
		case CALL_PAGE_SEARCHED:
			// Show received result
			fetchReceivedCallDetail(rid);
			break;
		}

		if (callCursor == null || callCursor.getCount() < 1) {
			VnetLog.d(TAG, TAG + ": showCallDetail(), no row");
		} else {
			// Positions the cursor on the first row for the column reads; getHistoryDetail later
			// moves the same cursor again.
			callCursor.moveToFirst();
			String callid = callCursor.getString(callCursor
					.getColumnIndex("callerid"));
			final String remoteID = callCursor.getString(callCursor
					.getColumnIndex("callremoteid"));
			String remoteName = callCursor.getString(callCursor
					.getColumnIndex("callremotename"));
			int contactID = callCursor.getInt(callCursor
					.getColumnIndex("callcontactid"));
			direction = callCursor.getInt(callCursor
					.getColumnIndex("calldirection"));

			VnetLog.d(TAG, TAG + ": showCallDetail(), callid = " + callid);
			VnetLog.d(TAG, TAG + ": showCallDetail(), remoteID = " + remoteID);
			VnetLog.d(TAG, TAG + ": showCallDetail(), remoteName = " + remoteName);
			VnetLog.d(TAG, TAG + ": showCallDetail(), contactID = " + contactID);

			if (remoteName != null && !"".equals(remoteName))
				currentRemoteName = remoteName.split("@")[0];

			call_content_view = flater.inflate(R.layout.calls_content, null);
			ImageView call_photo = (ImageView) call_content_view
					.findViewById(R.id.call_photo);
			TextView call_name = (TextView) call_content_view
					.findViewById(R.id.call_name);
			TextView call_phoneoremail = (TextView) call_content_view
					.findViewById(R.id.call_phoneoremail);
			TextView make_call = (TextView) call_content_view
					.findViewById(R.id.call_detail_makecall);
			TextView send_text = (TextView) call_content_view
					.findViewById(R.id.call_detail_sendtext);
			add_favorite = (TextView) call_content_view
					.findViewById(R.id.call_detail_favorite);
			TextView call_delete = (TextView) call_content_view
					.findViewById(R.id.call_detail_delete);

			TextView call_content_detail = (TextView) call_content_view
					.findViewById(R.id.call_content_detail);
			call_show_all = (TextView) call_content_view
					.findViewById(R.id.call_show_all);

			call_name.setText(remoteName);
			call_phoneoremail.setText(remoteID);
			// all=0, so a party with more than three calls shows only the first three plus an
			// ellipsis line.
			call_content_detail.setText(Html
					.fromHtml(getHistoryDetail(callCursor, 0)));

			// The photo is looked up by contact id as a string. The head drawable is used when
			// none is found.
			byte[] photo = ImageHelper.getPhoto(Integer.toString(contactID),
					context);
			if (photo != null) {
				ImageHelper.loadPhonePhoto(call_photo, photo);
			} else {
				call_photo.setBackgroundResource(R.drawable.head);
			}

			add_favorite.setVisibility(View.GONE);

			if (carrier.equals("isPhoneCall")) {
				add_favorite.setVisibility(View.GONE);
				send_text.setVisibility(View.GONE);
			}
			// Rebuilds the text with all=1 from the same callCursor. This works only while that
			// cursor has not been replaced or closed.
			call_show_all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					call_content_detail.setText(Html
							.fromHtml(getHistoryDetail(callCursor, 1)));
				}
			});

			make_call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VnetLog.d(TAG, TAG + ": showCallDetail(), make_call.onClick()");
					// The Calls tab is always selected first. The call is placed only for phone
					// carriers; other carriers just switch tabs.
					Luncher.tabHost.setCurrentTabByTag("Calls");
					if (carrier.equals("isPhoneCall"))
						((DialPadActivity) DialPadActivity.dialActivity).makePhoneCall(remoteID);
				}
			});

			send_text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VnetLog.d(TAG, TAG + ": showCallDetail(), send_text.onClick()");
					if (carrier.equals("isPhoneCall"))
						Consts.Methods.showDialog(recentsActivity, getText(R.string.Attention).toString(),
								getText(R.string.Attention_31).toString());
				}
			});

			add_favorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VnetLog.d(TAG, TAG + ": showCallDetail(), add_favorite.onClick(), addToFavorite()");
				}
			});

			call_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VnetLog.d(TAG, TAG + ": showCallDetail(), call_delete.onClick()");
					// Deletes every row for this party. On the received page the launcher title is
					// then reset to the received view.
					deleteOneCall(remoteID);
					switch (callCurrentPage) {
					case CALL_PAGE_RECEIVED:
						((Luncher)Luncher.luncherActivity).recentsTitle(Luncher.RECENTS_RECEIVED);
						break;
					}
				}
			});

			((Luncher)Luncher.luncherActivity).Change_Recents_title(Luncher.RECENTS_CONTENT);

			// Startup animation
			if (call_view != null)
				call_view.startAnimation(AnimationUtils.loadAnimation(
						recentsActivity, R.anim.slide_right));
			recentsActivity.setContentView(call_content_view);
			call_content_view.startAnimation(AnimationUtils.loadAnimation(
					recentsActivity, R.anim.slide_left));
			current_view = call_content_view;

			Luncher.recents_current_page = Luncher.RECENTS_CONTENT;
		}
	}

	/**
	 * Builds the HTML list of call directions and start times
	 */
	public String getHistoryDetail(Cursor c, int all) {
		if (c == null)
			return "null";
		StringBuilder sb = new StringBuilder();

		VnetLog.d(TAG, TAG + ": getHistoryDetail c.getCount(): "
				+ c.getCount());
		VnetLog.d(TAG, TAG + ": getHistoryDetail CALL_DIRECTION: "
				+ c.getColumnIndex("calldirection"));
		VnetLog.d(TAG, TAG + ": getHistoryDetail CALL_STARTTIME: "
				+ c.getColumnIndex("calltime"));

		String[] startTime = new String[c.getCount()];
		if (c.getCount() > 3 && all == 0) {
			if (c.moveToFirst()) {
				for (int i = 0; i < 3; i++) {
					startTime[i] = c.getString(11);
					startTime[i] = startTime[i].replace("\n", " ");
					startTime[i] = startTime[i].replace("\r", " ");

					if (c.getInt(8) == DatabaseHelper.CALL_DIRECTION_OUTGOING)
						sb.append("<span><small>" + getText(R.string.Outgoing)
								+ ": </small><span>");
					else
						sb.append("<span><small>" + getText(R.string.Incoming)
								+ ": </small><span>");
					sb.append("<span><small>" + startTime[i]
							+ "</small><span><br>");
					c.moveToNext();

					VnetLog.d(TAG, TAG + ": startTime[" + i + "]" + startTime[i]);
				}
			}
			sb.append("<span><small>...</small><span><br>");
		} else {
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					startTime[i] = c.getString(11);
					startTime[i] = startTime[i].replace("\n", " ");
					startTime[i] = startTime[i].replace("\r", " ");

					if (c.getInt(8) == DatabaseHelper.CALL_DIRECTION_OUTGOING)
						sb.append("<span><small>" + getText(R.string.Outgoing)
								+ ": </small><span>");
					else
						sb.append("<span><small>" + getText(R.string.Incoming)
								+ ": </small><span>");
					sb.append("<span><small>" + startTime[i]
							+ "</small><span><br>");
					c.moveToNext();

					VnetLog.d(TAG, TAG + ": startTime[" + i + "]" + startTime[i]);
				}
			}
			// The full list is now shown, so the show-all link is hidden. call_show_all must
			// already be set by showCallDetail.
			call_show_all.setVisibility(View.GONE);
		}
		return sb.toString();
	}

	/**
	 * Returns the number of rows for rid on the received or searched page. It returns 1 when
	 * there are no rows or no cursor. Its own DatabaseManager is closed on every path.
	 */
	public int getAmount(String rid) {
		DatabaseManager dbm = new DatabaseManager(this);
		int count = 1;
		Cursor cur = null;
		switch (callCurrentPage) {
		case CALL_PAGE_RECEIVED:
		case CALL_PAGE_SEARCHED:
			cur = dbm.getReceivedCallDetail(rid);
			break;
		}
		if (cur != null && cur.moveToFirst()) {
			count = cur.getCount();
			cur.close();
			dbm.close();
		} else {
			if (cur != null)
				cur.close();
			dbm.close();
		}
		return count;
	}

	/**
	 * When a detail view is current, slides it out and reinstalls call_view with an incoming
	 * slide. current_view is not reset here, so calling again repeats the animation.
	 */
	public static void recentsResume() {
		if (current_view != null && current_view != call_view) {
			// Rollback animation
			current_view.startAnimation(AnimationUtils.loadAnimation(
					recentsActivity, R.anim.slide_back));
			if (call_view != null) {
				recentsActivity.setContentView(call_view);
				call_view.startAnimation(AnimationUtils.loadAnimation(
						recentsActivity, R.anim.slide_come));
			}
		}
	}

	/**
	 * Works like showReceivedCalls, but with getSearchCalls, its own cursor and adapter, and the
	 * searched page.
	 */
	public void searchHistoryFromName(String searchText) {
		call_view = flater.inflate(R.layout.calls, null);
		setContentView(call_view);
		searchedList = (ListView) findViewById(R.id.calls_history);

		String[] from = new String[] { "callremotename" };
		int[] to = new int[] { R.id.call_row_id, R.id.call_row_number,
				R.id.call_row_timestamp };

		// The earlier search cursor is closed before getSearchCalls replaces it.
		if (searchCursor != null) {
			searchCursor.close();	
		}

		if (searchCursor == null || searchCursor.getCount() == 0)
			searchCursor = calldbM.getSearchCalls(searchText);					
		else{
			searchCursor.close();							
			searchCursor = calldbM.getSearchCalls(searchText);					
		}

		// A null result is only logged; the adapter is still built with it.
		if (searchCursor == null) {
			VnetLog.d(TAG, TAG + ": searchCalls(), searchCall is null");				
		}

		searchedAdapter = new CallsAdapter(this, R.layout.call_row,
				searchCursor, from, to);

		int sz = searchedAdapter.getCount();
		VnetLog.d(TAG, TAG + ": searchCalls(), sz = " + sz);

		searchedList.setAdapter(searchedAdapter);

		// On this page the delete methods do nothing, while showCallDetail and getAmount read rows
		// as on the received page.
		callCurrentPage = CALL_PAGE_SEARCHED;
		current_view = call_view;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Closes the shared cursors and the manager after the superclass call, then clears
	 * recentsActivity so static callers stop using this instance.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (callCursor != null) {
			callCursor.close();
			callCursor = null;
		}
		if( receivedCursor != null) {
			receivedCursor.close();
			receivedCursor = null;
		}
		if( trashCursor != null) {
			trashCursor.close();
			trashCursor = null;
		}
		if( missedCursor != null) {
			missedCursor.close();
			missedCursor = null;
		}
		if( searchCursor != null) {
			searchCursor.close();
			searchCursor = null;
		}

		if( calldbM != null)
			calldbM.close();
		
		recentsActivity = null;
	}

	/**
	 * Menu does nothing. Back asks whether to leave; Yes cancels all notifications, stops both
	 * services and kills the process. Returning true for every key keeps the default handling,
	 * such as Back finishing the activity, from running.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU) {
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.Leave)
					.setNegativeButton(R.string.No,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Nothing to do
								}
							})
					.setPositiveButton(R.string.YES,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								    NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								    mNM.cancelAll();           

									stopService(new Intent(recentsActivity,                                             
										StartService.class));
									stopService(new Intent(recentsActivity,                                             
										CallcardService.class));
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}).show();
		}
		return true;
	}

}
