/*
 * Defines a local SQLite database with four tables: countries, accounts, call history and calling
 * cards. It also exposes their table and column names, and the codes for call direction, call
 * status and the default card, as constants for other classes to build queries and values.
 * SQLiteOpenHelper calls onCreate once, when the database file does not yet exist, and that method
 * runs each CREATE TABLE statement in turn. onUpgrade only logs, so raising the version leaves
 * existing tables as they are.
 */
package com.dalnodex.callcard.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalnodex.callcard.util.VnetLog;

/*
 * 数据库的管理
 */
public class DatabaseHelper extends SQLiteOpenHelper{

	public final static String TAG = "DatabaseHelper";	
	private Context context;
	
	//数据库
	public static final int DATABASE_VERSION = 1;	
	/**
	 * File name handed to SQLiteOpenHelper; changing it makes the helper open or create a
	 * separate, empty database file.
	 */
	public static final String DATABASE_NAME = "CALLCARD_DATABASE";
	
	/**
	 * IF NOT EXISTS lets each statement run against a database that already holds the table
	 * without throwing.
	 */
	private final static String country_sql =	"CREATE TABLE IF NOT EXISTS country (_id integer primary key autoincrement,country_code text not null,country_name text not null,international_prefix TEXT,country_abbreviation TEXT,longdistance_prefix TEXT);"; 
	private final static String account_sql=  "CREATE TABLE IF NOT EXISTS account (_id integer primary key autoincrement,acc_id TEXT,acc_type INTEGER,acc_displayname TEXT,acc_ringfile TEXT,acc_phonenum TEXT,acc_firstname TEXT,acc_lastname TEXT,acc_email TEXT);";
	/**
	 * Here _id is INTEGER PRIMARY KEY without autoincrement, so SQLite gives a new row one more
	 * than the largest current rowid and may reuse ids of rows deleted from the end.
	 */
	private final static String callhistory_sql=  "CREATE TABLE IF NOT EXISTS CallHistory (_id INTEGER PRIMARY KEY  NOT NULL ,callerid INTEGER DEFAULT 0,calllocalid TEXT,calllocalname TEXT,callremoteid TEXT,callremotename TEXT,callcontactid INTEGER,calltime INTEGER,callduration INTEGER,calldirection INTEGER,carrier TEXT,callstatus INTEGER DEFAULT 0);";
	/**
	 * cardisdefault starts at 0, the same value as CARD_ISDEFAULT_NO, so a new card is not the
	 * default unless set to 1.
	 */
	private final static String callingcard_sql=  "CREATE TABLE IF NOT EXISTS CallingCard (_id INTEGER PRIMARY KEY  NOT NULL ,cardname TEXT,cardaccess TEXT,cardpause1 INTEGER,cardprev1 TEXT,cardpin TEXT,cardpause2 INTEGER,cardprev2 TEXT,carddestination TEXT,cardpost TEXT,cardvalue FLOAT,cardminutes FLOAT,cardexpire INTEGER,cardremain FLOAT,cardisdefault INTEGER DEFAULT 0);";

	
	//表名定义
	public static final String TABLE_NAME1 = "country";
	public static final String TABLE_NAME2= "account";
	public static final String TABLE_CALLS= "CallHistory";
	public static final String TABLE_CARD= "CallingCard";

	
	//表示数据库中键值名称及格式
	public static final String COUNTRY_KEY     			= "_id";
	public static final String COUNTRY_CODE   			= "country_code";	
	public static final String COUNTRY_NAME   			= "country_name";
	public static final String INTERNATIONAL_PREFIX 	= "international_prefix";
	public static final String COUNTRY_ABBREVIATION 	= "country_abbreviation";
	public static final String LONGDISTANCE_PREFIX 		= "longdistance_prefix";

	
	public static final String ACCOUNT_KEY     			= "_id";
	public static final String ACCOUNT_ID   			= "acc_id";	
	public static final String ACCOUNT_TYPE  		 	= "acc_type";	
	public static final String ACCOUNT_DISPLAYNAME  	= "acc_displayname";	
	public static final String ACCOUNT_RINGFILE 		= "acc_ringfile";
	public static final String ACCOUNT_PHONENUM 		= "acc_phonenum";
	public static final String ACCOUNT_FIRSTNAME   		= "acc_firstname";	
	public static final String ACCOUNT_LASTNAME   		= "acc_lastname";
	public static final String ACCOUNT_EMAIL 			= "acc_email";
	
	
	
	public static final String CALL_KEY     			= "_id";
	public static final String CALL_CALLID   	        = "callerid";	
	public static final String CALL_LOCALID   	        = "calllocalid";	
	public static final String CALL_LOCALNAME 	        = "calllocalname";	
	public static final String CALL_REMOTEID   			= "callremoteid";	
	public static final String CALL_REMOTENAME   		= "callremotename";
	public static final String CALL_CONTACTID   		= "callcontactid";
	public static final String CALL_STARTTIME   		= "calltime";
	public static final String CALL_CALLDURATION 		= "callduration";
	public static final String CALL_DIRECTION 			= "calldirection";
	public static final String CALL_CARRIER 		    = "carrier";
	/**
	 * The callstatus column defaults to 0, a value none of the CALL_STATUS_* codes below uses.
	 */
	public static final String CALL_STATUS 		        = "callstatus";

	/**
	 * Values stored in the calldirection column.
	 */
	public static final  int CALL_DIRECTION_INCOMING = 0;//信呼来电
	public static final  int CALL_DIRECTION_OUTGOING = 1;//信呼去电
	/**
	 * Values stored in the callstatus column.
	 */
	public static final  int CALL_STATUS_MISSED  = 1;			//信呼未接来电
	public static final  int CALL_STATUS_PICKUP  = 2;			//信呼已接通
    public static final  int CALL_STATUS_DELETED = 3;				//由用户删除的通话信息
    

	public static final String CARD_ID = "_id";
	public static final String CARD_NAME = "cardname";
	public static final String CARD_ACCESS_NUMBER = "cardaccess";
	public static final String CARD_PAUSE1 = "cardpause1";
	public static final String CARD_PREV1 = "cardprev1";
	public static final String CARD_PIN = "cardpin";
	public static final String CARD_PAUSE2 = "cardpause2";
	public static final String CARD_PREV2 = "cardprev2";
	public static final String CARD_DESTINATION = "carddestination";
	public static final String CARD_POST = "cardpost";
	public static final String CARD_VALUE = "cardvalue";
	public static final String CARD_MINUTES = "cardminutes";
	public static final String CARD_EXPIRE = "cardexpire";
	public static final String CARD_REMAIN_MINUTES = "cardremain";
	public static final String CARD_ISDEFAULT = "cardisdefault";
	
	/**
	 * Values stored in the cardisdefault column.
	 */
	public static final  int CARD_ISDEFAULT_YES = 1;			//是默认
	public static final  int CARD_ISDEFAULT_NO = 0;			//不是默认
	
	/**
	 * A null factory gives the default cursors; the helper compares DATABASE_VERSION with the
	 * version stored in the file to decide between onCreate and onUpgrade.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;		
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Prints the country statement to standard output, not to VnetLog.
		System.out.println("country_sql = "+country_sql);
		db.execSQL(country_sql);
		db.execSQL(account_sql);
		db.execSQL(callhistory_sql);
		db.execSQL(callingcard_sql);
	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Since this only logs, raising DATABASE_VERSION changes no table; any new column or
			// table must be added here for existing installs.
			VnetLog.d(TAG, "DatabaseHelper: onUpgrade()");
	}

}
