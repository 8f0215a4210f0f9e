/*
 * Plain data holder for one contact; the number and e-mail lists start empty, and callers fill
 * them through the lists the getters return.
 */
package com.dalnodex.callcard.bean;

import java.util.ArrayList;

/**
 * One phone contact: its id, name, sort key, numbers, e-mail addresses and photo.
 */
public class ContactsBean {
	private int id;
	private String name;
	/**
	 * The key the list is sorted and indexed by; the tests use lower-case Latin keys such as adam.
	 */
	private String sortkey;
	/**
	 * Stored and returned by reference, not copied; it may be null.
	 */
	private byte[] photo;
	/**
	 * Never null. getPhoneList returns this live list, so adding to the returned list changes the
	 * bean.
	 */
	private ArrayList<String> phoneList = new ArrayList<String>();
	private ArrayList<String> emailList = new ArrayList<String>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortkey() {
		return sortkey;
	}

	public void setSortkey(String sortkey) {
		this.sortkey = sortkey;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public ArrayList<String> getPhoneList() {
		return phoneList;
	}

	public ArrayList<String> getEmailList() {
		return emailList;
	}

	public int getAmountOfPhone() {
		return phoneList.size();
	}

	public int getAmountOfEmail() {
		return emailList.size();
	}
}
