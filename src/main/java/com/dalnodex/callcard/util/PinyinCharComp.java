/*
 * Orders contact entries by their sort key string, either as ContentValues rows or as ContactsBean
 * objects, using an English-locale Collator. The untyped compare picks the typed overload from the
 * first argument's class and casts the second to that same class, so both arguments must be of one
 * kind.
 */
package com.dalnodex.callcard.util;

import android.content.ContentValues;

import com.dalnodex.callcard.bean.ContactsBean;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class PinyinCharComp implements Comparator {
	private static String TAG = "PinyinCharComp";

	@Override
	public int compare(Object o1, Object o2) {
		int ret = 0;
		if (o1 instanceof ContentValues) {
			ret = compare((ContentValues) o1, (ContentValues) o2);
		} else if (o1 instanceof ContactsBean) {
			ret = compare((ContactsBean) o1, (ContactsBean) o2);
		} else {
			// Any other type compares as greater, whichever side it is on.
			VnetLog.e(TAG, TAG + "Can't find suitable Comparator!");
			ret = 1;
		}
		return ret;
	}

	public int compare(ContentValues lhs, ContentValues rhs) {
		int ret = 0;
		// A fresh Collator is fetched on each comparison, and its result is reduced to -1, 0 or 1.
		Collator myCollator = Collator.getInstance(Locale.ENGLISH);
		// ContentValues rows are ordered by their "SORTKEY" column.
		String str1 = lhs.getAsString("SORTKEY");
		String str2 = rhs.getAsString("SORTKEY");

		if (myCollator.compare(str1, str2) < 0) {
			ret = -1;
		} else if (myCollator.compare(str1, str2) > 0) {
			ret = 1;
		} else {
			ret = 0;
		}
		return ret;
	}

	public int compare(ContactsBean lhs, ContactsBean rhs) {
		int ret = 0;
		Collator myCollator = Collator.getInstance(Locale.ENGLISH);
		String str1 = lhs.getSortkey();
		String str2 = rhs.getSortkey();

		if (myCollator.compare(str1, str2) < 0) {
			ret = -1;
		} else if (myCollator.compare(str1, str2) > 0) {
			ret = 1;
		} else {
			ret = 0;
		}
		return ret;
	}
}
