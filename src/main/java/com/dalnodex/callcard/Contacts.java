/*
 * Shows the device's contacts in a list with a search box, a side letter index and a floating
 * letter overlay, keeping its state in static fields that other classes read and set.
 * getAllContacts fills the shared contactslist from the contacts provider and sorts it.
 * initContacts then binds that list to the list view and builds the letter index. onResume calls
 * initContacts only once loadTime is nonzero and no load is running. Typing in the search box
 * swaps in an adapter over the matching contacts, and the next initContacts swaps the full list
 * back. The overlay TextView is added to the window in onCreate and removed in onDestroy, while
 * scrolling and index clicks toggle its visibility.
 */
package com.dalnodex.callcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnodex.callcard.adapter.CharAdapter;
import com.dalnodex.callcard.adapter.ContactsListAdapter;
import com.dalnodex.callcard.adapter.GetAlphas;
import com.dalnodex.callcard.bean.ContactsBean;
import com.dalnodex.callcard.service.CallcardService;
import com.dalnodex.callcard.service.StartService;
import com.dalnodex.callcard.util.Consts;
import com.dalnodex.callcard.util.ImageHelper;
import com.dalnodex.callcard.util.PinyinCharComp;
import com.dalnodex.callcard.util.VnetLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Contacts extends Activity {
	private static String TAG = "Contacts";

	/**
	 * Set in onCreate and used by the static methods as the Context for adapters, so initContacts
	 * and the index listeners need onCreate to have run first.
	 */
	public static Activity contactsActivity;

	private static Context context;

	/**
	 * Adds the overlay as a separate window in onCreate and removes it in onDestroy.
	 */
	private static WindowManager mWindowManager;

	// 所有的联系人信息
	public static List<ContactsBean> contactslist = new ArrayList<ContactsBean>();
	
	public static ProgressDialog loadContacts_progressDialog; // 加载联系人时，显示的旋转进度框
	/**
	 * While it is 0, onResume shows the progress dialog instead of binding the list; this class
	 * only reads it.
	 */
	public static int loadTime = 0; // 不是第一次加载，才需要点击右下角按钮，才刷新联系人列表
	public static boolean isLoadingContacts = false; // 正在读取系统联系人

	// ContactsAdapter
	public static ContactsListAdapter contactsListAdapter;

	/**
	 * Set by modifyDisplayName before the system editor opens; ContactsObserver rewrites this
	 * bean's fields when the provider reports a change.
	 */
	public static ContactsBean modified_CB; // Modify Contacts Display Name
	
	public static EditText search_contacts; // 搜索联系人
	public static List<ContactsBean> searchContactsList; // 符合搜索结果的联系人列表
	public static ListView contacts_list, contacts_index; //联系人list、右侧字母索引
	public TextView searchtips_tv; // 默认的“无搜索结果”提示
	public static TextView mDialogText; // 显示当前首字母
	
	/**
	 * Filled only while empty, so a later call to initContactsIndex reuses the letters from the
	 * first build; letters keep the order in which they first appear in contactslist.
	 */
	static ArrayList<String> alphaList = new ArrayList<String>(); // 存放理有联系人的首字母
	static boolean mReady = true; // 字母Overlay准备标志
	static boolean mShowing; // 字母Overlay显示标志
	static char mPrevLetter = Character.MIN_VALUE;
	private static int scrollState; // ListView滚动状态
	/**
	 * Delay in milliseconds before the overlay is hidden after scrolling stops or an index letter
	 * is clicked.
	 */
	static long SPLASH_DISPLAY_LENGHT = 500; // 500毫秒 SCROLLER_DISAPPEAR
	public static boolean isSearchContacts = false; // if true:正在搜索联系人模式
	
	public LayoutInflater flater;
	public static View contacts_view;
	
	private static Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contactsActivity = this;
		context = getBaseContext();
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		flater = getLayoutInflater();
		
		contacts_view = flater.inflate(R.layout.contacts, null);
		setContentView(contacts_view);
		contacts_list = (ListView) findViewById(android.R.id.list);
		contacts_index = (ListView) findViewById(R.id.contacts_index);
		searchtips_tv = (TextView) findViewById(R.id.searchtips_tv);
		
		// The overlay is inflated on its own, not into the layout, because it is added to the
		// WindowManager as a separate floating view.
		mDialogText = (TextView) flater.inflate(R.layout.contact_dialog, null);
		mDialogText.setVisibility(View.INVISIBLE);
		search_contacts = (EditText) findViewById(R.id.search_contacts);
		// Not touchable and not focusable, so the overlay never takes touches or key focus from
		// the list beneath it; translucent so its background can blend.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);

		search_contacts.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit. Empty text matches every contact, because any string
				// contains "", so clearing the box shows the full list again as search results.
				String searchText = search_contacts.getText().toString();
				searchContactsList = fuzzySearchContacts(context, searchText);
				// A result adapter is made only once an adapter already exists; before the first
				// initContacts the list is given a null adapter.
				if(contactsListAdapter != null) {
					contactsListAdapter = new ContactsListAdapter(contactsActivity, searchContactsList);
				}
				// This flag makes the next initContacts rebuild the adapter over the full list,
				// and makes index clicks search the results instead.
				isSearchContacts = true;
				contacts_list.setAdapter(contactsListAdapter);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
			
			}});
	}
	
	@Override
	protected void onResume() {
		VnetLog.d(TAG, TAG + " -> onResume");
		super.onResume();
		// Loading contacts
		if(loadTime == 0 && loadContacts_progressDialog == null) {
			loadContacts_progressDialog = ProgressDialog.show(contactsActivity, "", getText(R.string.Notification_17).toString());
		}
		// Later visits rebind the shared list unless a provider read is still running.
		if(loadTime != 0 && isLoadingContacts == false) { // 非首次加载，且不在读取联系人
			initContacts(contactslist);
		}
	}
	
	@Override
	protected void onPause() {
		VnetLog.d(TAG, TAG + " -> onPause()");
		super.onPause();
		
		// Hides the overlay and clears mReady, so index clicks are ignored until initContactsIndex
		// sets it again.
		removeWindow();
		mReady = false;
		if(mDialogText != null) {
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onStop() {
		VnetLog.d(TAG, TAG + " -> onStop()");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		VnetLog.d(TAG, TAG + " -> onDestroy()");
		super.onDestroy();
		// Undoes the addView from onCreate.
		mWindowManager.removeView(mDialogText);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    boolean handled = false;  
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Back never finishes the activity directly: it asks first, and "No" only closes the
	    	// dialog.
	    	new AlertDialog.Builder(this).setMessage(R.string.Leave)  
            .setNegativeButton("No", new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int which) {  
                }  
            })  
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
                // "Yes" cancels all of this app's notifications, stops both services, then kills
                // the whole process.
                public void onClick(DialogInterface dialog, int whichButton) {  
                	NotificationManager mNM  =  (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                	mNM.cancelAll();
                	stopService(new Intent(contactsActivity, StartService.class));
                	stopService(new Intent(contactsActivity, CallcardService.class));
                    android.os.Process.killProcess(android.os.Process.myPid());  
                }  
            }).show();
	    	
	    	handled = true;  
	    } else {  
	        handled = super.onKeyDown(keyCode, event);  
	    }
	    
	    return handled;  
	}  

	/**
	 * Appends to contactslist without clearing it, so calling it twice adds every contact twice.
	 */
	public static void getAllContacts(Context context) {
		// get ContentResolver object
		ContentResolver cr = context.getContentResolver();

		// define the resolver of every block
		Uri nameUri = Uri.parse("content://com.android.contacts/contacts");

		// query the name data
		String sel = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOT NULL) AND ("
				+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";

		// Only contacts whose display name is non-null and non-empty are read, and only their _ID.
		Cursor c = cr.query(nameUri, new String[] { ContactsContract.Contacts._ID }, sel, null, null);

		while (c.moveToNext()) {
			ContactsBean cb = new ContactsBean();

			int name_id = c.getInt(0);
			// query the contact's data rows (name, phones, emails)
			Uri phoneNumberUri = Uri.parse("content://com.android.contacts/contacts/" + name_id + "/data");
			
			String phone_sel = "((" + ContactsContract.Contacts.Data.DATA1 + " NOT NULL) AND ("
					+ ContactsContract.Contacts.Data.DATA1 + " != '' ))";
			Cursor phone = cr.query(phoneNumberUri, new String[] { ContactsContract.Contacts.Data.DATA1, 
					ContactsContract.Contacts.Data.MIMETYPE }, phone_sel, null, null);
			
			// Each data row is one value whose kind is given by its MIME type: the name row gives
			// name and pinyin sort key, a phone row gives a number, and an email row gives an
			// address.
			while (phone.moveToNext()) {
				String phoneNumber_or_email = phone.getString(0); // 电话或Email
				String type_str = phone.getString(1); // mimetype

				if ("vnd.android.cursor.item/name".equals(type_str)) {
					// 名字
					cb.setName(phoneNumber_or_email);
					cb.setSortkey(Consts.Methods.getPinYin(phoneNumber_or_email));
				} else if ("vnd.android.cursor.item/phone_v2".equals(type_str)) {
					// 电话号码
					if (phoneNumber_or_email != null && !"".equals(phoneNumber_or_email)) {
						// Dashes are removed, e.g. "010-1234-5678" becomes "01012345678"; spaces
						// and other characters stay.
						phoneNumber_or_email = phoneNumber_or_email.replaceAll("[-]", "");
						cb.getPhoneList().add(phoneNumber_or_email);
					} else {
						Log.v(TAG, TAG + ": getAllContacts(), empty phoneNo");
					}
				} else if ("vnd.android.cursor.item/email_v2".equals(type_str)) {
					// email
					cb.getEmailList().add(phoneNumber_or_email);
				}
			}
			
			cb.setId(name_id);
			
			// Contacts without a sort key, or with neither phone nor email, are dropped.
			if(cb.getSortkey() != null && !"".equals(cb.getSortkey()) && (cb.getAmountOfPhone() > 0 || cb.getAmountOfEmail() > 0)) { // Only contacts with a phone or an email
				contactslist.add(cb);
			}
			
			phone.close();
		}
		c.close();
		
		Comparator cmp = new PinyinCharComp();
		// The sort runs after all contacts are added, so the list is in PinyinCharComp order only
		// once the call returns.
		Collections.sort(contactslist,cmp);
	}
	
	public static void loadContactsPhoto(final Context context, final List<ContactsBean> contactslist) {
		// Photos load on a background thread and are set on the beans as they arrive; a null photo
		// leaves the bean's photo as it was.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for(int k = 0; k < contactslist.size(); k++) {
	    			ContactsBean cb = contactslist.get(k);
	    			int cId = cb.getId();
	    			byte[] photoid = ImageHelper.getPhoto(Integer.toString(cId), context);
	    			if(photoid != null) {
	    				cb.setPhoto(photoid);
	    			}
	    		}
			}
		}).start();
	}
	
	/**
	 * Each contact becomes one string "name|sortkey|phone…|email…|" and matches if searchText is a
	 * case-sensitive substring of it. For example, phone "13800001111" matches the text "0000",
	 * and text containing "|" can match across two fields.
	 */
	public List<ContactsBean> fuzzySearchContacts(Context context, String searchText) {
		List<ContactsBean> searchContactsList = new ArrayList<ContactsBean>();
		for(int k = 0; k < contactslist.size(); k++) {
			String name = contactslist.get(k).getName();
			String sortkey = contactslist.get(k).getSortkey();
			StringBuilder searchSB = new StringBuilder();
			searchSB.append(name).append("|");
			searchSB.append(sortkey).append("|");
			if(contactslist.get(k).getAmountOfPhone() > 0) {
				ArrayList<String> phones = contactslist.get(k).getPhoneList();
				for(int m = 0; m < phones.size(); m++) {
					searchSB.append(phones.get(m)).append("|");
				}
			}
			if(contactslist.get(k).getAmountOfEmail() > 0) {
				ArrayList<String> emails = contactslist.get(k).getEmailList();
				for(int n = 0; n < emails.size(); n++) {
					searchSB.append(emails.get(n)).append("|");
				}
			}
			if(searchSB.toString().contains(searchText)) {
				searchContactsList.add(contactslist.get(k));
			}
		}
		return searchContactsList;
	}
	
	/**
	 * The contact is deleted by its id, and its raw contacts by their contact id. The adapter
	 * must already exist before notifyDataSetChanged is called.
	 */
	public void deleteOneContact(Context context, ContactsBean cb) {
		//Delete contact with id.
		ContentResolver mContentResolver = context.getContentResolver();
		int rawContactId = cb.getId();
		mContentResolver.delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rawContactId), null, null);
		mContentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + " = ?",
				new String[] { Integer.toString(rawContactId) });
		
		// The contact is removed from both lists, so whichever of them the shown adapter holds
		// loses the row.
		contactslist.remove(cb); //删除本地list中cb
		if (searchContactsList != null) searchContactsList.remove(cb);
		contactsListAdapter.notifyDataSetChanged();
	}
	
	public void modifyDisplayName(Context context, ContactsBean cb) {
		// The bean is remembered so that ContactsObserver can refresh it after the editor saves.
		modified_CB = cb;
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_EDIT);
	    Uri lkup = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cb.getId());
	    Log.v(TAG, TAG + ": edit uri = " + lkup.toString());
	    intent.setData(lkup);
	    startActivity(intent);
	}
	
	// get contacts name by phone number
 	public static String getDisplayName(String num) {
		// Returns the name of the first contact, in list order, with a stored number containing
		// num, e.g. num "12345" matches "01012345678". If nothing matches, num itself is returned.
		for(int k = 0; k < contactslist.size(); k++) {
			if(contactslist.get(k).getAmountOfPhone() > 0) {
				ArrayList<String> phones = contactslist.get(k).getPhoneList();
				for(int m = 0; m < phones.size(); m++) {
					if(phones.get(m).contains(num)) {
						num = contactslist.get(k).getName();
						return num;
					}
				}
			}
		}
		return num;
	}
 	
 	/**
 	 * Same matching as getDisplayName, but it returns the contact id, or -1 when no number
 	 * contains num.
 	 */
 	public static int getContactID(String num) {
		for(int k = 0; k < contactslist.size(); k++) {
			if(contactslist.get(k).getAmountOfPhone() > 0) {
				ArrayList<String> phones = contactslist.get(k).getPhoneList();
				for(int m = 0; m < phones.size(); m++) {
					if(phones.get(m).contains(num)) {
						return contactslist.get(k).getId();
					}
				}
			}
		}
		return -1;
	}
 	
	public String getContactsName(String num) {
		ContentResolver resolver = getContentResolver();
		// The provider's phone filter does the matching here; num is appended to the path as
		// given.
		Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/" + num);
		Cursor cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		String name = null;
		// Only the first matching row is used; the result is null when no row matches.
		if (cursor.moveToFirst()) {
			name = cursor.getString(0);
		}
		cursor.close();
		return name;
	}
	
	/**
	 * The adapter is created once and reused; after a search, whose adapter holds only the
	 * results, it is made again over the given list.
	 */
	public static void initContacts(final List<ContactsBean> contactslist) {
		if (contactsListAdapter == null || isSearchContacts) {
			contactsListAdapter = new ContactsListAdapter(contactsActivity, contactslist);
			isSearchContacts = false;
		}
		contacts_list.setAdapter(contactsListAdapter);
		// The letter index and both listeners are set up again on every call.
		initContactsIndex();
	}
	
	private static void initContactsIndex() {
		if(alphaList.size() == 0) {
			for(int k = 0; k < contactslist.size(); k++) {
				ContactsBean cb = contactslist.get(k);
				String sortkey = cb.getSortkey();
				// For example, sort keys "anna", "bo" and "andy" give the letters A, B and A, so
				// alphaList ends as [A, B].
				String str = GetAlphas.getAlpha(sortkey);
				// Seeds the list with the first letter so that the inner loop has an entry to
				// compare against.
				if(alphaList.size() == 0) {
					alphaList.add(str);
				}
				for(int j = 0; j < alphaList.size(); j++) {
					if(alphaList.get(j).equals(str)) {
						break;
					} else if(j == alphaList.size()-1 && !alphaList.get(j).equals(str)) {
						alphaList.add(str);
						break;
					}
				}
			}
		}
		
		contacts_index.setVerticalScrollBarEnabled(false);
		CharAdapter adapter = new CharAdapter(contactsActivity, alphaList);
		contacts_index.setAdapter(adapter);
		
		// 右侧联系人索引字母滑动
		mReady = true;
		// A new runnable is made on each call, so removeCallbacks cancels only a hide posted by
		// this instance.
		disapearThread = new DisapearThread();
		
		contacts_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollStateTmp) {
				scrollState = scrollStateTmp;
				// The pending hide is removed first, so the 500 ms delay restarts from the last stop.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { // 停止滚动
					handler.removeCallbacks(disapearThread);
					handler.postDelayed(disapearThread, SPLASH_DISPLAY_LENGHT);
				} else {
					// Any scrolling state other than idle shows the overlay.
					mDialogText.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount) {
				// The check needs a row after the top one; it tests contactslist, not the list the
				// adapter shows.
				if(contactslist.size() > 0 && firstVisibleItem+1 < totalItemCount) {
					String SORT_KEY = ((ContactsBean) view.getItemAtPosition(firstVisibleItem)).getSortkey();
					String SORT_KEY_PRE = ((ContactsBean) view.getItemAtPosition(firstVisibleItem+1)).getSortkey();
					// The letter is updated only when the top row's full sort key differs from the
					// next row's. For example, "zhang" above "zhao" shows "Z", while two rows that
					// are both "zhang" hide the overlay.
					if(!"".equals(SORT_KEY) && !SORT_KEY.equals(SORT_KEY_PRE)) {
						String str = String.valueOf(SORT_KEY.charAt(0));
						mDialogText.setText(str.toUpperCase());
					} else {
						mDialogText.setVisibility(View.INVISIBLE);
					}
				} else {
					mDialogText.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// 右侧联系人索引字母点击
		contacts_index.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, 
					int position, long id) {
				String index = alphaList.get(position);
				if (mReady) {
					// The overlay is made visible only when it is not already marked showing and
					// the letter differs from mPrevLetter.
					if (!mShowing && index.charAt(0) != mPrevLetter) {
						mShowing = true;
						mDialogText.setVisibility(View.VISIBLE);
					}
					mDialogText.setText(index);
					
					// A match at row 0 and no match both leave this at 0, so in neither case does
					// the list scroll.
					int contactPosition = 0; // 点击了m，需要自动滚动到第一个Sort_key为m的联系人
					// The rows searched are the ones shown: the search results while a search holds.
					List<ContactsBean> shown = isSearchContacts ? searchContactsList : contactslist;
					if(shown.size() > 0) {
						for(int k = 0; k< shown.size(); k++) {
							String SORT_KEY = shown.get(k).getSortkey();
							// Matches the letter against the first character of the sort key,
							// ignoring case.
							if(index.equalsIgnoreCase(String.valueOf(SORT_KEY.charAt(0)))) {
								contactPosition = k;
								break;
							}
						}
					}
					
					if(contactPosition != 0) {
						contacts_list.setSelectionFromTop(contactPosition, 0); // 显示对应的第一个字母
					}
					// 延时隐藏字母Overlay
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							removeWindow();
						}
					}, SPLASH_DISPLAY_LENGHT);
				}
			}
		});
	}
	
	public static DisapearThread disapearThread;
	/**
	 * When it runs, it hides the overlay only if scrolling is still idle, so a scroll restarted
	 * within the delay keeps the overlay showing.
	 */
	private static class DisapearThread implements Runnable {

		public void run() {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mDialogText.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Only the index click sets mShowing, so an overlay shown by scrolling is not hidden here.
	 */
	static void removeWindow() {
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}
	
}
