/*
 * Binds a list of contact beans to rows that show a name, the first phone or email, a photo and a
 * letter header, and indexes the rows by the first letter of each sort key for SectionIndexer. The
 * constructor builds the letter index once. getView then draws each row and gives it a gesture
 * listener that turns a tap, fling or long press into a dialog. Those dialogs reach other screens
 * through static fields of Contacts, DialPadActivity and Luncher, so those fields must be set
 * before any row is touched. Picking a number in the phone list switches to the Calls tab and
 * places the call.
 */
package com.dalnodex.callcard.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalnodex.callcard.ClickGestureListener;
import com.dalnodex.callcard.Contacts;
import com.dalnodex.callcard.DialPadActivity;
import com.dalnodex.callcard.Luncher;
import com.dalnodex.callcard.R;
import com.dalnodex.callcard.bean.ContactsBean;
import com.dalnodex.callcard.util.Consts;
import com.dalnodex.callcard.util.VnetLog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter implements
		SectionIndexer {

	private static String TAG = "ContactsListAdapter";
	/**
	 * Held by reference and indexed only once in the constructor, so later changes to this list do
	 * not update alphaIndexer or sections.
	 */
	private List<ContactsBean> list;
	private LayoutInflater inflater;
	/**
	 * Maps each letter to the position of the first item that carries it.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Holds one letter per list position, not one per distinct letter; positions whose key is null
	 * or empty stay null.
	 */
	private String[] sections;
	private Context context;

	public ContactsListAdapter(Context context, List<ContactsBean> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;

		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[list.size()];
		this.context = context;
		for (int i = 0; i < list.size(); i++) {
			// get the first letter of the sort key
			String sortkey = list.get(i).getSortkey();
			// Items with a null or empty key get no index entry here, although getView still heads
			// them with "#" through getAlpha.
			if (sortkey != null && !"".equals(sortkey)) {
				String name = GetAlphas.getAlpha(sortkey);

				// Only the first item of a letter is kept, so each letter maps to where its group
				// starts. For example, keys "Adam", "Amy", "Bob" give A→0 and B→2.
				if (!alphaIndexer.containsKey(name)) {
					alphaIndexer.put(name, i); // map the first letter to this position
				}
				sections[i] = name;
			}
		}
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contacts_list_item, null);
			holder = new ViewHolder();
			holder.relative = (RelativeLayout) convertView
					.findViewById(R.id.relative);
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.number = (TextView) convertView.findViewById(R.id.number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactsBean cb = list.get(position);
		String name = cb.getName();
		String number = "";
		// Prefers the first phone, then the first email, and otherwise leaves the number empty; a
		// contact with no phones and one email shows that email.
		if (cb.getAmountOfEmail() > 0 || cb.getAmountOfPhone() > 0) {
			if (cb.getAmountOfPhone() > 0) {
				number = cb.getPhoneList().get(0);
			} else if (cb.getAmountOfPhone() == 0 && cb.getAmountOfEmail() > 0) {
				number = cb.getEmailList().get(0);
			}
		}

		holder.name.setText(name);
		holder.number.setText(number);

		String currentStr = GetAlphas.getAlpha(list.get(position).getSortkey());

		String previewStr;

		// The first row compares against " ", which getAlpha never returns because it reads the
		// first character after trimming, so row 0 always shows its header. For keys "Adam",
		// "Amy", "Bob", rows 0 and 2 show A and B, and row 1 hides its header.
		if ((position - 1) >= 0) {
			previewStr = GetAlphas.getAlpha(list.get(position - 1).getSortkey());
		} else {
			previewStr = " ";
		}

		// show the section header only on the first item of each letter
		if (!previewStr.equals(currentStr)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(currentStr);
		} else {
			holder.alpha.setVisibility(View.GONE);
		}

		byte[] photo = cb.getPhoto();
		// Resets to the default picture first because a recycled view may still hold the previous
		// contact's photo, and loadPhonePhoto changes it only when bytes exist.
		holder.photo.setBackgroundResource(R.drawable.head);
		loadPhonePhoto(holder.photo, photo);

		// A new listener is bound on every call, so a recycled row acts on the contact it now
		// shows rather than the one it was built for.
		holder.relative.setOnTouchListener(new gestureListener(context, cb));
		holder.relative.setFocusable(true);
		holder.relative.setClickable(true);
		holder.relative.setLongClickable(true);
		return convertView;
	}

	/**
	 * Wraps a GestureDetector whose callbacks are the overrides below, and is fed by onTouch for
	 * one row's contact.
	 */
	class gestureListener extends ClickGestureListener {

		private GestureDetector gd = new GestureDetector(this);
		private ContactsBean cb;
		private Context context;

		public gestureListener(Context context, ContactsBean cb) {
			gd.setIsLongpressEnabled(true);
			this.cb = cb;
			this.context = context;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// The detector's result decides whether the touch is consumed.
			return gd.onTouchEvent(event);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			VnetLog.d(TAG, "onSingleTapUp");

			// Contacts with only emails get the attention message instead of a list, since the
			// phone list dialog shows phones only.
			if (cb.getAmountOfPhone() > 0) {
				PhoneListDialog plDialog = new PhoneListDialog(
						Contacts.contactsActivity, R.style.dialog, cb);
				plDialog.show();
			} else {
				Consts.Methods.showDialog(Contacts.contactsActivity, context
						.getText(R.string.Attention).toString(), context
						.getText(R.string.Attention_34).toString());
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			VnetLog.d(TAG, "onFling");

			// A fling anywhere on the row asks to confirm deletion; "No" only closes the dialog,
			// and "Yes" hands the contact to the Contacts screen.
			new AlertDialog.Builder(Contacts.contactsActivity)
					.setMessage(
							context.getText(R.string.Notification_18)
									.toString() + cb.getName() + " ?")
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									((Contacts) Contacts.contactsActivity)
											.deleteOneContact(context,
													cb);
								}
							}).show();

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			VnetLog.d(TAG, "onLongPress");
			// Opens the per-contact action menu.
			CustomDialog dialog = new CustomDialog(Contacts.contactsActivity,
					R.style.dialog, cb);
			dialog.show();
		}

	}

	/**
	 * Menu dialog offering rename, detail and delete for one contact.
	 */
	class CustomDialog extends Dialog {

		private Context context;
		private ContactsBean cb;
		public TextView modify_display_name, show_detail, delete_contact, contact_description;

		public CustomDialog(Context context, ContactsBean cb) {
			super(context);
			this.context = context;
			this.cb = cb;
		}

		public CustomDialog(Context context, int theme, ContactsBean cb) {
			super(context, theme);
			this.context = context;
			this.cb = cb;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.contact_item_dialog);
			setTitle(cb.getName());
			contact_description = (TextView) findViewById(R.id.contact_description);
			modify_display_name = (TextView) findViewById(R.id.modify_display_name);
			show_detail = (TextView) findViewById(R.id.show_detail);
			delete_contact = (TextView) findViewById(R.id.delete_contact);
			contact_description.setText(cb.getName());
			// onClick tells the actions apart by comparing the clicked view with these fields, so
			// they must be assigned before the listeners can fire.
			modify_display_name.setOnClickListener(new clickListener());
			show_detail.setOnClickListener(new clickListener());
			delete_contact.setOnClickListener(new clickListener());
		}

		class clickListener implements android.view.View.OnClickListener {

			@Override
			public void onClick(View v) {
				if (v == modify_display_name) {
					((Contacts) Contacts.contactsActivity)
							.modifyDisplayName(context, cb);
					dismiss();
				} else if (v == show_detail) {

					// The detail action reuses the phone list dialog, so picking a number from it
					// also places a call.
					PhoneListDialog plDialog = new PhoneListDialog(context,
							R.style.dialog, cb);
					plDialog.show();
					dismiss();

				} else if (v == delete_contact) {

					new AlertDialog.Builder(context)
							.setMessage(
									context.getText(R.string.Notification_18)
											.toString() + cb.getName() + " ?")
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											((Contacts) Contacts.contactsActivity)
													.deleteOneContact(context,
															cb);
										}
									}).show();
					// The menu closes at once while the confirmation stays open, and the deletion
					// happens only later, when "Yes" is pressed.
					dismiss();
				}
			}

		}

		@Override
		protected void onStop() {
			VnetLog.d(TAG, TAG
					+ "; +++++++++++++++++++++++++++");
		}

	}

	/**
	 * Lists the contact's phone numbers; picking one dials it and closes the dialog.
	 */
	class PhoneListDialog extends Dialog {

		private Context context;
		private ContactsBean cb;
		private TextView descriptionTv;
		private ListView phone_list;

		public PhoneListDialog(Context context, int theme, ContactsBean cb) {
			super(context, theme);
			this.context = context;
			this.cb = cb;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.phone_list_dialog);
			setTitle("Custom Dialog");
			descriptionTv = (TextView) findViewById(R.id.description);
			phone_list = (ListView) findViewById(R.id.phone_list);

			descriptionTv.setText(cb.getName());

			ArrayList<String> phones = cb.getPhoneList();
			phone_list.setVerticalScrollBarEnabled(false);
			PhoneAdapter adapter = new PhoneAdapter(Contacts.contactsActivity,
					phones);
			phone_list.setAdapter(adapter);
			phone_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					VnetLog.d(TAG, TAG + ": Number = "
							+ phone_list.getItemAtPosition(position).toString()
							+ "; Name = " + cb.getName());

					// Switches to the Calls tab before handing the number to the dial screen, then
					// closes this dialog.
					Luncher.tabHost.setCurrentTabByTag("Calls");

					((DialPadActivity) DialPadActivity.dialActivity)
							.makePhoneCall(phone_list.getItemAtPosition(
									position).toString());
					dismiss();
				}

			});

		}

		class clickListener implements android.view.View.OnClickListener {

			@Override
			public void onClick(View v) {
			}

		}

		@Override
		protected void onStop() {
			VnetLog.d(TAG, TAG
					+ "; CustomDialog onStop()+++++++++++++++++++++++++++");
		}

	}

	/**
	 * Shows one text row per string, reusing convertView when one is given.
	 */
	public class PhoneAdapter extends BaseAdapter {

		Context context;
		ArrayList<String> array;

		public PhoneAdapter(Context context, ArrayList<String> array) {
			this.context = context;
			this.array = array;
		}

		public int getCount() {
			return array.size();
		}

		public Object getItem(int position) {

			return array.get(position);
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.phone_list_item, null);
			}
			// No holder is cached here, so the text view is looked up on every bind.
			TextView tv = (TextView) convertView.findViewById(R.id.simple_item);
			tv.setText(array.get(position));
			return convertView;
		}
	}

	@Override
	public int getPositionForSection(int section) {
		// Sections are indexed like list items: section 5 reads sections[5]. An item without a
		// letter keeps its own position.
		String k = sections[section];
		Integer position = alphaIndexer.get(k);
		return position == null ? section : position;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	/**
	 * Decodes the stored bytes into a bitmap and sets it as the background; null bytes leave the
	 * default set in getView.
	 */
	private void loadPhonePhoto(ImageView imagePhoto, byte[] bmp) {
		if (bmp != null) {
			ByteArrayInputStream in = new ByteArrayInputStream(bmp);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			imagePhoto.setBackgroundDrawable(bd);
		}

	}

	/**
	 * Kept in the row's tag so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		TextView alpha;
		ImageView photo;
		TextView name;
		TextView number;
		RelativeLayout relative;
	}
}
