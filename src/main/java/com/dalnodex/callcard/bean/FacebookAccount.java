package com.dalnodex.callcard.bean;

/**
 * The Facebook account of the user; Settings keeps one, no member is read yet.
 */
public class FacebookAccount {
}
