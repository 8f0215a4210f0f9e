/*
 * Reacts to change notifications for the contacts data by reloading the one contact that
 * Contacts.modifyDisplayName last handed to the system editor. On each change it re-reads that
 * contact's data rows and rewrites the name, pinyin sort key, phones and emails in place on the
 * same bean held in Contacts.contactslist. When Contacts.modified_CB is null, a change does
 * nothing. contactslist is not re-sorted and the index letters are not rebuilt here, so a renamed
 * contact stays in its old position.
 */
package com.dalnodex.callcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.dalnodex.callcard.util.Consts;
import com.dalnodex.callcard.util.VnetLog;

import java.util.ArrayList;

public class ContactsObserver extends ContentObserver {
	private static final String TAG = "ContactsObserver";
	/**
	 * Static, so every instance queries through the Context of the most recently constructed
	 * observer.
	 */
	static Context context;
	static ArrayList<String> arr = new ArrayList<String>();
	
	public ContactsObserver(Handler handler, Context context) {
		super(handler);
		ContactsObserver.context = context;
	}

	/**
	 * 监听系统联系人数据库的更改。
	 */
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		VnetLog.d(TAG, TAG + ":: onChange()");
    	
    	if(Contacts.modified_CB != null) {
    		ContentResolver cr = context.getContentResolver();
        	// The bean's id is the contact id used by getAllContacts, so the same data path is
        	// queried.
        	int name_id = Contacts.modified_CB.getId();
        	// query the contact's data rows (name, phones, emails)
    		Uri phoneNumberUri = Uri.parse("content://com.android.contacts/contacts/" + name_id + "/data");
    		String phone_sel = "((" + ContactsContract.Contacts.Data.DATA1 + " NOT NULL) AND ("
					+ ContactsContract.Contacts.Data.DATA1 + " != '' ))";
    		Cursor phone = cr.query(phoneNumberUri, new String[] { ContactsContract.Contacts.Data.DATA1, 
					ContactsContract.Contacts.Data.MIMETYPE }, phone_sel, null, null);
    		// The phone and email lists are refreshed from the rows. A null cursor is treated the
    		// same as no rows.
    		Contacts.modified_CB.getPhoneList().clear();
    		Contacts.modified_CB.getEmailList().clear();
    		while (phone != null && phone.moveToNext()) {
				String phoneNumber_or_email = phone.getString(0); // 电话或Email
				String type_str = phone.getString(1); // mimetype

				// The name and sort key change only if a name row is present; otherwise the old
				// values stay.
				if ("vnd.android.cursor.item/name".equals(type_str)) {
					// 名字
					Contacts.modified_CB.setName(phoneNumber_or_email);
					Contacts.modified_CB.setSortkey(Consts.Methods.getPinYin(phoneNumber_or_email));
				} else if ("vnd.android.cursor.item/phone_v2".equals(type_str)) {
					// 电话号码
					if (phoneNumber_or_email != null && !"".equals(phoneNumber_or_email)) {
						// Dashes are stripped the same way as in getAllContacts, so getDisplayName
						// matches numbers from either path alike.
						phoneNumber_or_email = phoneNumber_or_email.replaceAll("[-]", "");
						Contacts.modified_CB.getPhoneList().add(phoneNumber_or_email);
					} else {
						VnetLog.d(TAG, TAG + ": ContactsObserver(), empty phoneNo");
					}
				} else if ("vnd.android.cursor.item/email_v2".equals(type_str)) {
					// email
					Contacts.modified_CB.getEmailList().add(phoneNumber_or_email);
				}
			}
    		if (phone != null) {
    			phone.close();
    		}
    	}
    	
	}
	

}
