/*
 * Keeps the app's local SQLite data behind one DatabaseHelper: account rows keyed by account type,
 * a country dialing table seeded from the embedded JSON list, a call history table split into
 * groups by calldirection and callstatus, and a table of calling cards. Each method opens the
 * handle it needs on first use and caches it in readDB or writeDB, so later calls reuse that
 * connection until close() releases both. Every history and card query that returns a Cursor gives
 * null instead of an empty cursor, while the account and country cursor lookups hand back the
 * cursor even when it is empty. Any Cursor returned belongs to the caller, who must close it.
 */
package com.dalnodex.callcard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalnodex.callcard.util.Consts;
import com.dalnodex.callcard.util.VnetLog;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance wraps one helper and at most two cached handles. No method resets readDB or writeDB
 * to null, so once a handle is opened it is reused by every later call on the same instance.
 */
public class DatabaseManager {
	private static final String TAG = "DatabaseManager";
	/**
	 * Source of both handles: its getReadableDatabase and getWritableDatabase calls fill readDB
	 * and writeDB the first time a method needs them.
	 */
	private DatabaseHelper mOpenHelper;
	/**
	 * Opened lazily by the query methods. getAccountLocalIdStr fills it from getWritableDatabase
	 * instead, so which kind of handle it holds depends on which method ran first.
	 */
	private SQLiteDatabase readDB = null;
	/**
	 * Opened lazily by the write methods, or replaced outright by the handle passed to
	 * insertCountryItems.
	 */
	private SQLiteDatabase writeDB = null;
	/**
	 * JSON array read only by insertCountryItems; each object has the string keys countryName,
	 * countryCode, internationalPrefix, longDistancePrefix and cna, and every value is copied into
	 * the country table as it stands. Some codes repeat, such as "1" for United States, Canada and
	 * Puerto Rico, or "7" for Kazakhstan and Russia, so lookups by code can match several rows.
	 * Some prefixes are empty strings or the text "Not Required", and two names end in a space,
	 * which an exact name lookup has to include.
	 */
	private String countryJsonData = "[{\"countryName\":\"United States\",\"countryCode\":\"1\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Canada\",\"countryCode\":\"1\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"CA\"},"+
									 "{\"countryName\":\"Australia\",\"countryCode\":\"61\",\"internationalPrefix\":\"0011\",\"longDistancePrefix\":\"0\",\"cna\":\"AU\"},"+
									 "{\"countryName\":\"United Kingdom\",\"countryCode\":\"44\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GB\"},"+
									 "{\"countryName\":\"France\",\"countryCode\":\"33\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"FR\"},"+
									 "{\"countryName\":\"Germany\",\"countryCode\":\"49\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"DE\"},"+
									 "{\"countryName\":\"Afghanistan\",\"countryCode\":\"93\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AF\"},"+
									 "{\"countryName\":\"Albania\",\"countryCode\":\"355\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AL\"},"+
									 "{\"countryName\":\"Algeria\",\"countryCode\":\"213\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"7\",\"cna\":\"DZ\"},"+
									 "{\"countryName\":\"American Samoa\",\"countryCode\":\"1684\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"1\",\"cna\":\"WS\"},"+
									 "{\"countryName\":\"Andorra\",\"countryCode\":\"376\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"AD\"},"+
									 "{\"countryName\":\"Angola\",\"countryCode\":\"244\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AO\"},"+
									 "{\"countryName\":\"Anguilla\",\"countryCode\":\"1264\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Antarctica\",\"countryCode\":\"672\",\"internationalPrefix\":\"\",\"longDistancePrefix\":\"\",\"cna\":\"AQ\"},"+
									 "{\"countryName\":\"Antigua and Barbuda\",\"countryCode\":\"1268\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"AG\"},"+
									 "{\"countryName\":\"Argentina\",\"countryCode\":\"54\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AR\"},"+
									 "{\"countryName\":\"Armenia\",\"countryCode\":\"374\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"8\",\"cna\":\"AM\"},"+
									 "{\"countryName\":\"Aruba\",\"countryCode\":\"297\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"AW\"},"+
									 "{\"countryName\":\"Austria\",\"countryCode\":\"43\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AT\"},"+
									 "{\"countryName\":\"Bahamas\",\"countryCode\":\"1242\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"BS\"},"+
									 "{\"countryName\":\"Bahrain\",\"countryCode\":\"973\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"BH\"},"+
									 "{\"countryName\":\"Bangladesh\",\"countryCode\":\"880\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"BD\"},"+
									 "{\"countryName\":\"Barbados\",\"countryCode\":\"1246\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"BB\"},"+
									 "{\"countryName\":\"Belarus\",\"countryCode\":\"375\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"BY\"},"+
									 "{\"countryName\":\"Belgium\",\"countryCode\":\"32\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"BE\"},"+
									 "{\"countryName\":\"Belize\",\"countryCode\":\"501\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"BZ\"},"+
									 "{\"countryName\":\"Benin\",\"countryCode\":\"229\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"BJ\"},"+
									 "{\"countryName\":\"Bermuda\",\"countryCode\":\"1441\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"BM\"},"+
									 "{\"countryName\":\"Bhutan\",\"countryCode\":\"975\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"BT\"},"+
									 "{\"countryName\":\"Bolivia\",\"countryCode\":\"591\",\"internationalPrefix\":\"0010\",\"longDistancePrefix\":\"010\",\"cna\":\"BO\"},"+
									 "{\"countryName\":\"Bosnia and Herzegovina\",\"countryCode\":\"387\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"BA\"},"+
									 "{\"countryName\":\"Botswana\",\"countryCode\":\"267\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"BW\"},"+
									 "{\"countryName\":\"Brazil\",\"countryCode\":\"55\",\"internationalPrefix\":\"0014\",\"longDistancePrefix\":\"014\",\"cna\":\"BR\"},"+
									 "{\"countryName\":\"British Virgin Islands\",\"countryCode\":\"1284\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"VG\"},"+
									 "{\"countryName\":\"Brunei\",\"countryCode\":\"673\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"BN\"},"+
									 "{\"countryName\":\"Bulgaria\",\"countryCode\":\"359\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"BG\"},"+
									 "{\"countryName\":\"Burkina Faso\",\"countryCode\":\"226\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"BF\"},"+
									 "{\"countryName\":\"Burundi\",\"countryCode\":\"257\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"BI\"},"+
									 "{\"countryName\":\"Cambodia\",\"countryCode\":\"855\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"KH\"},"+
									 "{\"countryName\":\"Cameroon\",\"countryCode\":\"237\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"CM\"},"+
									 "{\"countryName\":\"Cape Verde\",\"countryCode\":\"238\",\"internationalPrefix\":\"0\",\"longDistancePrefix\":\"\",\"cna\":\"CV\"},"+
									 "{\"countryName\":\"Cayman Islands\",\"countryCode\":\"1345\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"KY\"},"+
									 "{\"countryName\":\"Central African Republic\",\"countryCode\":\"236\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"CF\"},"+
									 "{\"countryName\":\"Chad\",\"countryCode\":\"235\",\"internationalPrefix\":\"15\",\"longDistancePrefix\":\"\",\"cna\":\"TD\"},"+
									 "{\"countryName\":\"Chile\",\"countryCode\":\"56\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"CL\"},"+
									 "{\"countryName\":\"China\",\"countryCode\":\"86\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"CN\"},"+
									 "{\"countryName\":\"Christmas Island\",\"countryCode\":\"61\",\"internationalPrefix\":\"0011\",\"longDistancePrefix\":\"0\",\"cna\":\"CI\"},"+
									 "{\"countryName\":\"Cocos (Keeling) Islands\",\"countryCode\":\"61\",\"internationalPrefix\":\"0011\",\"longDistancePrefix\":\"0\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Colombia\",\"countryCode\":\"57\",\"internationalPrefix\":\"005\",\"longDistancePrefix\":\"03\",\"cna\":\"CO\"},"+
									 "{\"countryName\":\"Comoros\",\"countryCode\":\"269\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"KM\"},"+
									 "{\"countryName\":\"Cook Islands\",\"countryCode\":\"682\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Costa Rica\",\"countryCode\":\"506\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"CR\"},"+
									 "{\"countryName\":\"Croatia\",\"countryCode\":\"385\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"HR\"},"+
									 "{\"countryName\":\"Cuba\",\"countryCode\":\"53\",\"internationalPrefix\":\"119\",\"longDistancePrefix\":\"0\",\"cna\":\"CU\"},"+
									 "{\"countryName\":\"Cyprus\",\"countryCode\":\"357\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"CY\"},"+
									 "{\"countryName\":\"Czech Republic\",\"countryCode\":\"420\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"CZ\"},"+
									 "{\"countryName\":\"Denmark\",\"countryCode\":\"45\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"DK\"},"+
									 "{\"countryName\":\"Djibouti\",\"countryCode\":\"253\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"DJ\"},"+
									 "{\"countryName\":\"Dominica\",\"countryCode\":\"1767\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"DO\"},"+
									 "{\"countryName\":\"Dominican Republic\",\"countryCode\":\"1809\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"DO\"},"+
									 "{\"countryName\":\"Ecuador\",\"countryCode\":\"593\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"EC\"},"+
									 "{\"countryName\":\"Egypt\",\"countryCode\":\"20\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"EG\"},"+
									 "{\"countryName\":\"El Salvador\",\"countryCode\":\"503\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"SV\"},"+
									 "{\"countryName\":\"Equatorial Guinea\",\"countryCode\":\"240\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GQ\"},"+
									 "{\"countryName\":\"Eritrea\",\"countryCode\":\"291\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ER\"},"+
									 "{\"countryName\":\"Estonia\",\"countryCode\":\"372\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"EE\"},"+
									 "{\"countryName\":\"Ethiopia\",\"countryCode\":\"251\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ET\"},"+
									 "{\"countryName\":\"Falkland Islands\",\"countryCode\":\"500\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"FK\"},"+
									 "{\"countryName\":\"Faroe Islands\",\"countryCode\":\"298\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"FO\"},"+
									 "{\"countryName\":\"Fiji\",\"countryCode\":\"679\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"FJ\"},"+
									 "{\"countryName\":\"Finland\",\"countryCode\":\"358\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"FI\"},"+
									 "{\"countryName\":\"French Polynesia\",\"countryCode\":\"689\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"PF\"},"+
									 "{\"countryName\":\"Gabon\",\"countryCode\":\"241\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GA\"},"+
									 "{\"countryName\":\"Gambia\",\"countryCode\":\"220\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GM\"},"+
									 "{\"countryName\":\"Gaza Strip\",\"countryCode\":\"970\",\"internationalPrefix\":\"\",\"longDistancePrefix\":\"\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Georgia\",\"countryCode\":\"995\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"GE\"},"+
									 "{\"countryName\":\"Ghana\",\"countryCode\":\"233\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GH\"},"+
									 "{\"countryName\":\"Gibraltar\",\"countryCode\":\"350\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GI\"},"+
									 "{\"countryName\":\"Greece\",\"countryCode\":\"30\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"Not Required\",\"cna\":\"GR\"},"+
									 "{\"countryName\":\"Greenland\",\"countryCode\":\"299\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GL\"},"+
									 "{\"countryName\":\"Grenada\",\"countryCode\":\"1473\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"GD\"},"+
									 "{\"countryName\":\"Guam\",\"countryCode\":\"1671\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"1\",\"cna\":\"GU\"},"+
									 "{\"countryName\":\"Guatemala\",\"countryCode\":\"502\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"Not Required\",\"cna\":\"GT\"},"+
									 "{\"countryName\":\"Guinea\",\"countryCode\":\"224\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"PG\"},"+
									 "{\"countryName\":\"Guinea-Bissau\",\"countryCode\":\"245\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"GW\"},"+
									 "{\"countryName\":\"Guyana\",\"countryCode\":\"592\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"GY\"},"+
									 "{\"countryName\":\"Haiti\",\"countryCode\":\"509\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"HT\"},"+
									 "{\"countryName\":\"Honduras\",\"countryCode\":\"504\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"HN\"},"+
									 "{\"countryName\":\"Hong Kong\",\"countryCode\":\"852\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"Not Required\",\"cna\":\"HK\"},"+
									 "{\"countryName\":\"Hungary\",\"countryCode\":\"36\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"6\",\"cna\":\"HU\"},"+
									 "{\"countryName\":\"Iceland\",\"countryCode\":\"354\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"IS\"},"+
									 "{\"countryName\":\"India\",\"countryCode\":\"91\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"IN\"},"+
									 "{\"countryName\":\"Indonesia\",\"countryCode\":\"62\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"ID\"},"+
									 "{\"countryName\":\"Iran\",\"countryCode\":\"98\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"IR\"},"+
									 "{\"countryName\":\"Iraq\",\"countryCode\":\"964\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"IQ\"},"+
									 "{\"countryName\":\"Ireland\",\"countryCode\":\"353\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"IE\"},"+
									 "{\"countryName\":\"Israel\",\"countryCode\":\"972\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"IL\"},"+
									 "{\"countryName\":\"Italy\",\"countryCode\":\"39\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"IT\"},"+
									 "{\"countryName\":\"Jamaica\",\"countryCode\":\"1876\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"JM\"},"+
									 "{\"countryName\":\"Japan\",\"countryCode\":\"81\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"JP\"},"+
									 "{\"countryName\":\"Jordan\",\"countryCode\":\"962\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"JO\"},"+
									 "{\"countryName\":\"Kazakhstan\",\"countryCode\":\"7\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"KZ\"},"+
									 "{\"countryName\":\"Kenya\",\"countryCode\":\"254\",\"internationalPrefix\":\"000\",\"longDistancePrefix\":\"0\",\"cna\":\"KE\"},"+
									 "{\"countryName\":\"Kiribati\",\"countryCode\":\"686\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Kuwait\",\"countryCode\":\"965\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"KW\"},"+
									 "{\"countryName\":\"Kyrgyzstan\",\"countryCode\":\"996\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"KG\"},"+
									 "{\"countryName\":\"Laos\",\"countryCode\":\"856\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Latvia\",\"countryCode\":\"371\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"LV\"},"+
									 "{\"countryName\":\"Lebanon\",\"countryCode\":\"961\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"LB\"},"+
									 "{\"countryName\":\"Lesotho\",\"countryCode\":\"266\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"LS\"},"+
									 "{\"countryName\":\"Liberia\",\"countryCode\":\"231\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"22\",\"cna\":\"LR\"},"+
									 "{\"countryName\":\"Liechtenstein\",\"countryCode\":\"423\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"LI\"},"+
									 "{\"countryName\":\"Lithuania\",\"countryCode\":\"370\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"8\",\"cna\":\"LT\"},"+
									 "{\"countryName\":\"Luxembourg\",\"countryCode\":\"352\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"LU\"},"+
									 "{\"countryName\":\"Macao\",\"countryCode\":\"853\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MO\"},"+
									 "{\"countryName\":\"Macedonia\",\"countryCode\":\"389\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MK\"},"+
									 "{\"countryName\":\"Madagascar\",\"countryCode\":\"261\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MG\"},"+
									 "{\"countryName\":\"Malawi\",\"countryCode\":\"265\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"MW\"},"+
									 "{\"countryName\":\"Malaysia\",\"countryCode\":\"60\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MY\"},"+
									 "{\"countryName\":\"Maldives\",\"countryCode\":\"960\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MV\"},"+
									 "{\"countryName\":\"Mali\",\"countryCode\":\"223\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ML\"},"+
									 "{\"countryName\":\"Malta\",\"countryCode\":\"356\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"21\",\"cna\":\"MT\"},"+
									 "{\"countryName\":\"Marshall Islands\",\"countryCode\":\"692\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"MH\"},"+
									 "{\"countryName\":\"Mauritania\",\"countryCode\":\"222\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MR\"},"+
									 "{\"countryName\":\"Mauritius\",\"countryCode\":\"230\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MU\"},"+
									 "{\"countryName\":\"Mayotte\",\"countryCode\":\"262\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Mexico\",\"countryCode\":\"52\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"1\",\"cna\":\"MX\"},"+
									 "{\"countryName\":\"Micronesia\",\"countryCode\":\"691\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"FM\"},"+
									 "{\"countryName\":\"Moldova\",\"countryCode\":\"373\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MD\"},"+
									 "{\"countryName\":\"Monaco\",\"countryCode\":\"377\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MC\"},"+
									 "{\"countryName\":\"Mongolia\",\"countryCode\":\"976\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"MN\"},"+
									 "{\"countryName\":\"Montserrat\",\"countryCode\":\"1664\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Morocco\",\"countryCode\":\"212\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"MA\"},"+
									 "{\"countryName\":\"Mozambique\",\"countryCode\":\"258\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"MZ\"},"+
									 "{\"countryName\":\"Namibia\",\"countryCode\":\"264\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NA\"},"+
									 "{\"countryName\":\"Nauru\",\"countryCode\":\"674\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Nepal\",\"countryCode\":\"977\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NP\"},"+
									 "{\"countryName\":\"Netherlands\",\"countryCode\":\"31\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NL\"},"+
									 "{\"countryName\":\"Netherlands Antilles\",\"countryCode\":\"599\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AN\"},"+
									 "{\"countryName\":\"New Caledonia\",\"countryCode\":\"687\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NC\"},"+
									 "{\"countryName\":\"New Zealand\",\"countryCode\":\"64\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NZ\"},"+
									 "{\"countryName\":\"Nicaragua\",\"countryCode\":\"505\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NI\"},"+
									 "{\"countryName\":\"Niger\",\"countryCode\":\"227\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NE\"},"+
									 "{\"countryName\":\"Nigeria\",\"countryCode\":\"234\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NG\"},"+
									 "{\"countryName\":\"Niue\",\"countryCode\":\"683\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NU\"},"+
									 "{\"countryName\":\"Norfolk Island\",\"countryCode\":\"672\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"North Korea\",\"countryCode\":\"850\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"NK\"},"+
									 "{\"countryName\":\"Northern Mariana Islands\",\"countryCode\":\"1670\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"MP\"},"+
									 "{\"countryName\":\"Norway\",\"countryCode\":\"47\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"NO\"},"+
									 "{\"countryName\":\"Oman\",\"countryCode\":\"968\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"OM\"},"+
									 "{\"countryName\":\"Pakistan\",\"countryCode\":\"92\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"PK\"},"+
									 "{\"countryName\":\"Palau\",\"countryCode\":\"680\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"\",\"cna\":\"PW\"},"+
									 "{\"countryName\":\"Panama\",\"countryCode\":\"507\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"PA\"},"+
									 "{\"countryName\":\"Papua New Guinea\",\"countryCode\":\"675\",\"internationalPrefix\":\"05\",\"longDistancePrefix\":\"\",\"cna\":\"PG\"},"+
									 "{\"countryName\":\"Paraguay\",\"countryCode\":\"595\",\"internationalPrefix\":\"002\",\"longDistancePrefix\":\"0\",\"cna\":\"PY\"},"+
									 "{\"countryName\":\"Peru\",\"countryCode\":\"51\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"PE\"},"+
									 "{\"countryName\":\"Philippines\",\"countryCode\":\"63\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"PH\"},"+
									 "{\"countryName\":\"Poland\",\"countryCode\":\"48\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"PL\"},"+
									 "{\"countryName\":\"Portugal\",\"countryCode\":\"351\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"PT\"},"+
									 "{\"countryName\":\"Puerto Rico\",\"countryCode\":\"1\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"PR\"},"+
									 "{\"countryName\":\"Qatar\",\"countryCode\":\"974\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"QA\"},"+
									 "{\"countryName\":\"Romania\",\"countryCode\":\"40\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"RO\"},"+
									 "{\"countryName\":\"Russia\",\"countryCode\":\"7\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"0\",\"cna\":\"RU\"},"+
									 "{\"countryName\":\"Rwanda\",\"countryCode\":\"250\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"RW\"},"+
									 "{\"countryName\":\"Saint Helena\",\"countryCode\":\"290\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"SH\"},"+
									 "{\"countryName\":\"Saint Kitts and Nevis\",\"countryCode\":\"1869\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"KN\"},"+
									 "{\"countryName\":\"Saint Lucia\",\"countryCode\":\"1758\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"LC\"},"+
									 "{\"countryName\":\"Saint Martin\",\"countryCode\":\"1599\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"09\",\"cna\":\"MF\"},"+
									 "{\"countryName\":\"Saint Pierre and Miquelon\",\"countryCode\":\"508\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"PM\"},"+
									 "{\"countryName\":\"Saint Vincent and the Grenadines \",\"countryCode\":\"1784\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"VC\"},"+
									 "{\"countryName\":\"San Marino\",\"countryCode\":\"378\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SM\"},"+
									 "{\"countryName\":\"Sao Tome and Principe\",\"countryCode\":\"239\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Saudi Arabia \",\"countryCode\":\"966\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SA\"},"+
									 "{\"countryName\":\"Senegal\",\"countryCode\":\"221\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SN\"},"+
									 "{\"countryName\":\"Serbia\",\"countryCode\":\"381\",\"internationalPrefix\":\"99\",\"longDistancePrefix\":\"0\",\"cna\":\"RS\"},"+
									 "{\"countryName\":\"Seychelles\",\"countryCode\":\"248\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SC\"},"+
									 "{\"countryName\":\"Sierra Leone\",\"countryCode\":\"232\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SL\"},"+
									 "{\"countryName\":\"Singapore\",\"countryCode\":\"65\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"\",\"cna\":\"SG\"},"+
									 "{\"countryName\":\"Slovakia\",\"countryCode\":\"421\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SK\"},"+
									 "{\"countryName\":\"Slovenia\",\"countryCode\":\"386\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SI\"},"+
									 "{\"countryName\":\"Solomon Islands\",\"countryCode\":\"677\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Somalia\",\"countryCode\":\"252\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"SO\"},"+
									 "{\"countryName\":\"South Africa\",\"countryCode\":\"27\",\"internationalPrefix\":\"09\",\"longDistancePrefix\":\"0\",\"cna\":\"ZA\"},"+
									 "{\"countryName\":\"South Korea\",\"countryCode\":\"82\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Spain\",\"countryCode\":\"34\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ES\"},"+
									 "{\"countryName\":\"Sri Lanka\",\"countryCode\":\"94\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"LK\"},"+
									 "{\"countryName\":\"Sudan\",\"countryCode\":\"249\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SD\"},"+
									 "{\"countryName\":\"Suriname\",\"countryCode\":\"597\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"SR\"},"+
									 "{\"countryName\":\"Swaziland\",\"countryCode\":\"268\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"SZ\"},"+
									 "{\"countryName\":\"Sweden\",\"countryCode\":\"46\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"SE\"},"+
									 "{\"countryName\":\"Switzerland\",\"countryCode\":\"41\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"CH\"},"+
									 "{\"countryName\":\"Syria\",\"countryCode\":\"963\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"SY\"},"+
									 "{\"countryName\":\"Taiwan\",\"countryCode\":\"886\",\"internationalPrefix\":\"002\",\"longDistancePrefix\":\"\",\"cna\":\"TW\"},"+
									 "{\"countryName\":\"Tajikistan\",\"countryCode\":\"992\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"TJ\"},"+
									 "{\"countryName\":\"Tanzania\",\"countryCode\":\"255\",\"internationalPrefix\":\"000\",\"longDistancePrefix\":\"0\",\"cna\":\"TZ\"},"+
									 "{\"countryName\":\"Thailand\",\"countryCode\":\"66\",\"internationalPrefix\":\"001\",\"longDistancePrefix\":\"0\",\"cna\":\"TH\"},"+
									 "{\"countryName\":\"Togo\",\"countryCode\":\"228\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"TG\"},"+
									 "{\"countryName\":\"Tokelau\",\"countryCode\":\"690\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"TK\"},"+
									 "{\"countryName\":\"Tonga\",\"countryCode\":\"676\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"TO\"},"+
									 "{\"countryName\":\"Trinidad and Tobago\",\"countryCode\":\"1868\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"TT\"},"+
									 "{\"countryName\":\"Tunisia\",\"countryCode\":\"216\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"TN\"},"+
									 "{\"countryName\":\"Turkey\",\"countryCode\":\"90\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"TR\"},"+
									 "{\"countryName\":\"Turkmenistan\",\"countryCode\":\"993\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"TM\"},"+
									 "{\"countryName\":\"Turks and Caicos Islands\",\"countryCode\":\"1649\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"1\",\"cna\":\"TC\"},"+
									 "{\"countryName\":\"Tuvalu\",\"countryCode\":\"688\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"TV\"},"+
									 "{\"countryName\":\"Uganda\",\"countryCode\":\"256\",\"internationalPrefix\":\"000\",\"longDistancePrefix\":\"0\",\"cna\":\"UG\"},"+
									 "{\"countryName\":\"Ukraine\",\"countryCode\":\"380\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"UA\"},"+
									 "{\"countryName\":\"United Arab Emirates\",\"countryCode\":\"971\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"AE\"},"+
									 "{\"countryName\":\"US Virgin Islands\",\"countryCode\":\"1340\",\"internationalPrefix\":\"011\",\"longDistancePrefix\":\"\",\"cna\":\"VG\"},"+
									 "{\"countryName\":\"Uzbekistan\",\"countryCode\":\"998\",\"internationalPrefix\":\"8\",\"longDistancePrefix\":\"8\",\"cna\":\"UZ\"},"+
									 "{\"countryName\":\"Vanuatu\",\"countryCode\":\"678\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"VU\"},"+
									 "{\"countryName\":\"Venezuela\",\"countryCode\":\"58\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"VE\"},"+
									 "{\"countryName\":\"Vietnam\",\"countryCode\":\"84\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"US\"},"+
									 "{\"countryName\":\"Wallis and Futuna\",\"countryCode\":\"681\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"\",\"cna\":\"WF\"},"+
									 "{\"countryName\":\"Yemen\",\"countryCode\":\"967\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"YE\"},"+
									 "{\"countryName\":\"Zambia\",\"countryCode\":\"260\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ZM\"},"+
									 "{\"countryName\":\"Zimbabwe\",\"countryCode\":\"263\",\"internationalPrefix\":\"00\",\"longDistancePrefix\":\"0\",\"cna\":\"ZW\"}]";
	/**
	 * Only builds the helper; no database is opened until the first query or write needs a handle.
	 */
	public DatabaseManager(Context context) {
		mOpenHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Closes whichever handles have been opened and returns 1 in every case. The fields keep their
	 * references afterwards, so the lazy null checks elsewhere will not open a fresh handle; treat
	 * this as the last call on the instance.
	 */
	public int close() {
		if (readDB != null) {
			readDB.close();
		} 
		if (writeDB != null) {
			writeDB.close();
		}
		
		return 1;
	}
	
	/**
	 * Replaces the account row of type Consts.Ints.AB_ACC_INDEX and returns that row's _id, or -1.
	 * It first deletes every row of that type, inserts a row of the given type, then re-queries by
	 * AB_ACC_INDEX. When type equals AB_ACC_INDEX the new row is found and its _id returned; when
	 * type differs, the old rows are already gone and the new row does not match, so the result is
	 * -1 while the new row still stays in the table.
	 */
	public int insertAccountItems(String accountid, int type, String displayname, 
			String ringfile, String phonenum, String first_name, String last_name, String email) {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		// Selects all columns only to learn whether any row of that type exists before deleting.
		Cursor c = writeDB.query("account", null, 
				                 "acc_type=" + Consts.Ints.AB_ACC_INDEX, null, null, null, null);
		// The delete runs only when at least one matching row was found; with none, the table is
		// left untouched here.
		if (c.getCount() > 0) {
			String sql = "delete from account where acc_type=" + Consts.Ints.AB_ACC_INDEX;
			writeDB.execSQL(sql);
		} 
		// The cursor is closed before the variable is reused for the second query below.
		c.close();
		
		ContentValues values = new ContentValues();
		values.put("acc_id", accountid);
		values.put("acc_type", type);
		values.put("acc_displayname", displayname);
		values.put("acc_ringfile", ringfile);
		values.put("acc_phonenum", phonenum);
		values.put("acc_firstname", first_name);
		values.put("acc_lastname", last_name);
		values.put("acc_email", email);
		// The row id returned by insert is not kept; the _id comes from the query that follows
		// instead. "acc_id" is the column SQLite may set to null if values were empty, which never
		// happens here since eight keys are always put.
		writeDB.insert("account", "acc_id", values);
		// Reads back the _id of the row with acc_type equal to AB_ACC_INDEX; if the insert failed,
		// no row matches and -1 is returned.
		c = writeDB.query("account", new String[] { "_id" }, 
				          "acc_type=" + Consts.Ints.AB_ACC_INDEX, null, null, null, null);
		int i;
		if (c.getCount() == 0) {
			c.close();
			i = -1;
		} else {
			// With several matches only the first row's _id is used.
			c.moveToFirst();
			i = c.getInt(0);
			c.close();
		}
		return i;
	}
	
	/**
	 * Returns the acc_id of the first account row whose acc_type equals type, read as an int, or
	 * -1 when no such row exists. Compare getAccountLidInt, which returns the table's own _id for
	 * the same row.
	 */
	public int getAccountLocalIdInt(int type) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		// type is an int, so concatenating it into the selection cannot alter the SQL shape.
		Cursor c = readDB.query("account", new String[] { "acc_id" }, 
				           "acc_type=" + type, null, null, null, null);
		int i;
		if (c.getCount() == 0) {
			c.close();
			i = -1;
		} else {
			c.moveToFirst();
			i = c.getInt(0);
			c.close();
		}
		return i;
	}
	
	/**
	 * String form of getAccountLocalIdInt: the first row's acc_id as text, or "" when no row has
	 * that acc_type. It opens readDB through getWritableDatabase when readDB is still null.
	 */
	public String getAccountLocalIdStr(int type) {
		if (readDB == null) {
			readDB = mOpenHelper.getWritableDatabase();
		}
		
		Cursor c = readDB.query("account", new String[] { "acc_id" }, 
				           "acc_type=" + type, null, null, null, null);
		String s;
		if (c.getCount() == 0) {
			c.close();
			s = "";
		} else {
			c.moveToFirst();
			s = c.getString(0);
			c.close();
		}
		return s;
	}
	
	/**
	 * Returns the local _id of the first account row with the given acc_type, or -1 when none
	 * exists; insertAccountItems returns the same value for type AB_ACC_INDEX.
	 */
	public int getAccountLidInt(int type) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = readDB.query("account", new String[] { "_id" }, 
				           "acc_type=" + type, null, null, null, null);
		int i;
		if (c.getCount() == 0) {
			c.close();
			i = -1;
		} else {
			c.moveToFirst();
			i = c.getInt(0);
			c.close();
		}
		return i;
	}
	
	/**
	 * Deletes every account row of type AB_ACC_INDEX and leaves rows of other types; the delete is
	 * issued through readDB. Nothing is returned, so callers cannot tell how many rows went.
	 */
	public void deleteAllAccountInfo() {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String sql = "delete from account where acc_type=" + Consts.Ints.AB_ACC_INDEX;
		readDB.execSQL(sql);
	}
	
	/**
	 * Returns all columns of rows whose acc_id equals sid, compared as a number. The moveToFirst
	 * result is ignored, so with no match the caller gets an empty cursor rather than null and
	 * must check getCount before reading.
	 */
	public Cursor queryAccountItemFromSid(long sid) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		Cursor c = readDB.query("account", null, "acc_id=" + sid, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Same as queryAccountItemFromSid but matched on the table's _id; an empty cursor, not null,
	 * comes back when lid matches nothing.
	 */
	public Cursor queryAccountItemFromId(int lid) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		Cursor c = readDB.query("account", null, "_id=" + lid, null, null, null, null);
		c.moveToFirst();
		return c;
	}
	
	/**
	 * Writes sid into acc_id of the row whose _id is lid. Returns true only when exactly one row
	 * changed, so false covers both no match and more than one match.
	 */
	public boolean updateAccountItemFromId(long lid, String sid) {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put("acc_id", sid);
		int i = writeDB.update("account", values, "_id=" + lid, null);
		return i == 1;
	}
	
	/**
	 * Seeds the country table from countryJsonData with one INSERT per entry. A non-null db
	 * replaces writeDB, so every later write on this instance goes through that handle; a null db
	 * falls back to the cached or newly opened writable handle. Any exception ends the loop at the
	 * entry that raised it, keeps the rows inserted before it, and is only printed, never thrown.
	 * Nothing here looks for rows already present, so a second call inserts every entry again
	 * unless the table's schema rejects duplicates.
	 */
	public void insertCountryItems(SQLiteDatabase db) {
		if (db == null) {
			if (writeDB == null) {
				writeDB = mOpenHelper.getWritableDatabase();
			}
		} else {
			writeDB = db;
		}
		try {
			// Parsing the whole string up front means a malformed array fails before any row is
			// written; a missing key in one object fails only at that entry.
			JSONArray array = new JSONArray(countryJsonData);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				String country_code = item.getString("countryCode");
				String country_name = item.getString("countryName");
				String international_prefix = item.getString("internationalPrefix");
				String longdistance_prefix = item.getString("longDistancePrefix");
				String cna = item.getString("cna");  
	            // country_code is stored with a leading "+" and the JSON cna value goes into
	            // country_abbreviation. For United Kingdom this yields values('+44','United
	            // Kingdom','00','GB',''). getCountryPrefix adds and getCountryCodeFromName strips
	            // that same "+", so the two must change together.
	            String sql = "insert into country" +
	                    " (country_code" +
	                    ",country_name" +
	                    ",international_prefix" +
	                    ",country_abbreviation" +
	                    ",longdistance_prefix" + 
	                    ") values(" +
	                           "'" + "+" + country_code + "'" +
	                    "," + "'" + country_name + "'" +
	                    "," + "'" + international_prefix + "'" +
	                    "," + "'" + cna + "'" +
	                    "," + "'" + longdistance_prefix + "')";
	            writeDB.execSQL(sql);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns {international_prefix, longdistance_prefix} for a country code given without "+", or
	 * {"", ""} when nothing matches. For "44" it binds "+44" and returns {"00", ""}. For a shared
	 * code such as "1", several rows match and only the first row the query yields is used. Stored
	 * text such as "Not Required" comes back unchanged.
	 */
	public String[] getCountryPrefix(String countryCode) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		VnetLog.d(TAG, "DatabaseManager: getCountryPrefix(): countryCode = " + countryCode);
		// Both slots start as "" so a missing country still gives a two-element array and never
		// null.
		String[] result = { "", "" };
		// The code is bound as an argument, so whatever the caller passes is compared as a literal
		// value.
		String selection = "country_code = ?";
		Cursor c = readDB.query("country", new String[] { "_id", 
		    "international_prefix", 
		    "longdistance_prefix" }, 
			selection, new String[] { "+" + countryCode }, null, null, null);
		if (c.getCount() == 0) {
			c.close();
			VnetLog.d(TAG, "DatabaseManager: getCountryPrefix(): cursor is null ");
		} else {
			c.moveToFirst();
			result[0] = c.getString(c.getColumnIndex("international_prefix"));
			result[1] = c.getString(c.getColumnIndex("longdistance_prefix"));
			c.close();
		}
		return result;
	}
	
	/**
	 * Looks up a country by exact name and returns its code without the "+" and trimmed, or ""
	 * when no row matches. "United Kingdom" finds "+44" and returns "44". The match is exact, so
	 * the entries stored with a trailing space, such as "Saudi Arabia ", are found only when the
	 * caller includes that space.
	 */
	public String getCountryCodeFromName(String countryName) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String selection = "country_name = ?";
		Cursor c = readDB.query("country", new String[] { "_id", 
				"country_code" }, 
			selection, new String[] { countryName }, null, null, null);
		String s;
		if (c.getCount() == 0) {
			c.close();
			s = "";
		} else {
			c.moveToFirst();
			s = c.getString(c.getColumnIndex("country_code")).replace("+", "").trim();
			c.close();
		}
		return s;
	}
	
	/**
	 * Lists _id, country_code and country_name for all countries when searchName is "", or for
	 * names starting with searchName otherwise. SQLite's LIKE ignores case for ASCII letters, so
	 * "ge" matches both Georgia and Germany. A null searchName is not equal to "", so it takes the
	 * LIKE branch with the pattern "null%". The cursor is moved to its first row and returned even
	 * when empty.
	 */
	public Cursor queryCountryItems(String searchName) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		Cursor c;
		if ("".equals(searchName)) {
			c = readDB.query("country", new String[] { "_id", 
					          "country_code", "country_name" }, 
					null, null, null, null, null);
		} else {
			c = readDB.query("country", new String[] { "_id", 
					"country_code", "country_name" }, 
				"country_name like ?", new String[] { searchName + "%" }, null, null, null);
		}
		c.moveToFirst();
		return c;
	}
	
	/**
	 * Returns countries whose country_abbreviation starts with cna, using LIKE, so "G" matches
	 * every abbreviation beginning with G. Several entries carry the abbreviation "US", so "US"
	 * returns many rows, with the cursor on the first of them. The cursor is moved only when it
	 * has rows and is returned even when empty.
	 */
	public Cursor getCountryByAbbreviation(String cna) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String selection = "country_abbreviation like ?";
		Cursor c = readDB.query("country", new String[] { "_id", 
				"country_code", "country_name" }, 
			selection, new String[] { cna + "%" }, null, null, null);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
		}
		return c;
	}


	/**
	 * Returns rows with calldirection 0 whose callstatus is not 3, which is the set
	 * getDeletedCalls returns, in no fixed order. With no match it closes the cursor and returns
	 * null. A non-null cursor is left before its first row, so callers start with moveToNext or
	 * moveToFirst.
	 */
	public Cursor getReceivedCalls(String[] clms) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		String selection = "calldirection = 0 AND callstatus != 3";
		VnetLog.d(TAG, "DatabaseManager: getReceivedCalls(), selection = " + selection);
		
		c = readDB.query("CallHistory", clms,
				selection, null, null, null, null);  
		if (c != null) {
			if (c.getCount() == 0) {
				VnetLog.d(TAG, "DatabaseManager: getReceivedCalls(), no row");
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Same as getReceivedCalls but for calldirection 1: every row not in status 3, unordered, null
	 * when empty.
	 */
	public Cursor getSentCalls(String[] clms) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		String selection = "calldirection = 1 AND callstatus != 3";
		VnetLog.d(TAG, "DatabaseManager: getSentCalls(), selection = " + selection);
		
		c = readDB.query("CallHistory", clms,
				selection, null, null, null, null);  
		if (c != null) {
			if (c.getCount() == 0) {
				VnetLog.d(TAG, "DatabaseManager: getSentCalls(), no row");
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Returns every call with callstatus 2 from the remote id rid, newest first, with calltime
	 * shown as a local date-time string in the last column. It does not filter on direction. rid
	 * is escaped with escapeSql, which doubles each single quote, so "o'neil" becomes 'o''neil'
	 * inside the SQL literal. Returns null when no row matches.
	 */
	public Cursor getReceivedCallDetail(String rid) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		// The last entry is an SQL expression; SQLite names the result column after the expression
		// text, so callers must read it by index or by that exact string.
		String[] from = new String[] { "_id",
				"callerid",
				"calllocalid",
				"calllocalname",
				"callremoteid",
				"callremotename",
				"callcontactid",
				"carrier",
				"calldirection",
				"callduration", 
				"callstatus",
				"datetime(calltime, 'unixepoch', 'localtime')" };
		// The escaped value is what is logged below and placed in the selection; the caller's
		// string is not changed.
		rid = StringEscapeUtils.escapeSql(rid);
		VnetLog.d(TAG, "DatabaseManager: getCallDetailByRid(), rid = " + rid);
		
		String selection = "callstatus = 2" 
		                 + " AND "
		                 + "callremoteid = " + "'" + rid + "'";
		String orderBy = "calltime desc";
		VnetLog.d(TAG, "DatabaseManager: getCallDetailByCid(), selection = " + 
		    selection);
		
		c = readDB.query("CallHistory", from, selection,
		    null, null, null, orderBy);
		
		if (c != null) {
			if (c.getCount() == 0) {
				VnetLog.d(TAG, "DatabaseManager: getReceivedCallDetail(), no row");
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Returns calls with calldirection 0 and callstatus 1 from the remote id rid, newest first,
	 * using the same columns as getReceivedCallDetail. rid is escaped inline before being quoted
	 * into the selection. Returns null when there are none.
	 */
	public Cursor getMissedCallDetail(String rid) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		String[] from = new String[] { "_id",
				"callerid",
				"calllocalid",
				"calllocalname",
				"callremoteid",
				"callremotename",
				"callcontactid",
				"carrier",
				"calldirection",
				"callduration", 
				"callstatus",
				"datetime(calltime, 'unixepoch', 'localtime')" };
		
		String selection = "calldirection = 0" 
		    + " AND "
		    + "callstatus = 1"
		    + " AND "
		    + "callremoteid = " + "'" + StringEscapeUtils.escapeSql(rid) + "'";
		String orderBy = "calltime desc";
		VnetLog.d(TAG, "DatabaseManager: getMissedCallDetail(), selection = " + 
		    selection);
		
		c = readDB.query("CallHistory", from, selection,
		    null, null, null, orderBy);
		
		if (c != null) {
			if (c.getCount() == 0) {
				VnetLog.d(TAG, "DatabaseManager: getMissedCallDetail(), no row");
				c.close();
				c = null;
			}
		}
		return c;
	}

	/**
	 * Builds a list of callers with at least one call in callstatus 2, one row per callremoteid,
	 * or returns null when there are none. The first query reads column 0 of each distinct row of
	 * clms into arr before a second, grouped query produces the cursor that is returned.
	 */
	public Cursor getPickupCalls(String[] clms) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		String selection = "callstatus = 2";
		String orderBy = "calltime desc";
		VnetLog.d(TAG, "DatabaseManager: getPickupCalls(), selection = " + selection);
		
		// Passing true asks for DISTINCT rows. clms decides what column 0 holds, so the strings
		// collected into arr are whatever the caller listed first.
		Cursor c = readDB.query(true, "CallHistory", clms,
				selection, null, null, null, orderBy, null);  
		ArrayList<String> arr = new ArrayList<String>();
		while (c.moveToNext()) {
			String name = c.getString(0);
			arr.add(name);
		}
		c.close();
		
		// max() over the formatted calltime gives each caller's latest call as a local date-time
		// string. That format sorts the same as the times themselves, so the string maximum is the
		// latest call.
		String[] column = new String[] { 
				"_id",
				"callremoteid",
				"callremotename",
				"callcontactid",
			    "max(datetime(calltime, 'unixepoch', 'localtime'))",
			    "callstatus",
			    "carrier" };
		
		StringBuilder sb = new StringBuilder(selection);
		if (arr.size() != 0) {
			sb.append(" and callremotename in(");
			for (String s : arr) {
				s = StringEscapeUtils.escapeSql(s);
				sb.append("'" + s + "'");
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append(")");
		}
		
		// Grouping by callremoteid makes one row per remote id. With max() in the column list,
		// SQLite takes the plain columns, such as _id and callremotename, from the row holding
		// that maximum. The orderBy sorts by the raw calltime column of that row, newest first.
		c = readDB.query(true, "CallHistory", column, 
				selection, null, "callremoteid", null, orderBy, null);  
		if (c == null) {
			c = null;
		} else if (c.getCount() == 0) {
			VnetLog.d(TAG, "DatabaseManager: getPickupCalls(), no row");
			c.close();
			c = null;
		}
		return c;
	}
	
	/**
	 * Returns one row per callremoteid among calls with calldirection 0 and callstatus 1, using
	 * the same grouped columns and latest-time expression as getPickupCalls, newest first. The
	 * cursor holds the fixed column list built below, and null is returned when there are no such
	 * calls.
	 */
	public Cursor getMissedCalls(String[] clms) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		String selection = "calldirection = 0 AND callstatus = 1";
		String orderBy = "calltime desc";
		VnetLog.d(TAG, "DatabaseManager: getMissedCalls(), selection = " + selection);
		
		String[] column = new String[] { 
				"_id",
				"callremoteid",
				"callremotename",
				"callcontactid",
			    "max(datetime(calltime, 'unixepoch', 'localtime'))",
			    "callstatus",
			    "carrier" };
		
		// The distinct flag and grouping by callremoteid make one row per remote id, with its
		// other columns taken from its latest missed call.
		c = readDB.query(true, "CallHistory", column, 
		    selection, null, "callremoteid", null, orderBy, null);  
		if (c != null) {
			if (c.getCount() == 0) {
				VnetLog.d(TAG, "DatabaseManager: getMissedCalls(), no row");
				c.close();
				c = null;
			}
		}
		return c;
	}

	/**
	 * Prefix search on callremotename over every call status, including 3, with one row per
	 * distinct name, so two remote ids sharing a name collapse into one row. Returns null when
	 * nothing matches; otherwise the cursor is moved to its first row. For "Jo", both "John" and
	 * "joan" match, since SQLite's LIKE ignores ASCII case.
	 */
	public Cursor getSearchCalls(String searchText) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		String[] column = new String[] { 
				"_id",
				"callremoteid",
				"callremotename",
				"callcontactid",
			    "max(datetime(calltime, 'unixepoch', 'localtime'))",
			    "callstatus",
			    "carrier" };
		// The pattern is bound as it is, so a quote in searchText matches itself. Any "%" or "_"
		// inside searchText also acts as a wildcard.
		String argu = searchText + "%";
		String selection = "callremotename LIKE ?";
		String orderBy = "calltime desc";
		c = readDB.query("CallHistory", column,
				selection, new String[]{argu}, "callremotename", null, orderBy);
		if (c != null) {
			if (c.getCount() == 0) {
				VnetLog.d(TAG, "DatabaseManager: getSearchCalls(), no row");
				c.close();
				c = null;
			} else {
				c.moveToFirst();
			}
		}
		return c;
	}
	
	/**
	 * Returns every row with callstatus 3, unordered, limited to the columns in clms, or null when
	 * there are none.
	 */
	public Cursor getDeletedCalls(String[] clms) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		String selection = "callstatus = 3";
		VnetLog.d(TAG, "DatabaseManager: getDeletedCalls(), selection = " + selection);
		
		c = readDB.query("CallHistory", clms,
				selection, null, null, null, null);  
		if (c != null) {
			if (c.getCount() == 0) {
				VnetLog.d(TAG, "DatabaseManager: getDeletedCalls(), no row");
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Complement of getDeletedCalls: every row whose callstatus is not 3, in either direction, or
	 * null when none.
	 */
	public Cursor getUndeletedCalls(String[] clms) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		String selection = "callstatus != 3";
		VnetLog.d(TAG, "DatabaseManager: getUndeletedCalls(), selection = " + selection);
		
		c = readDB.query("CallHistory", clms,
				selection, null, null, null, null);  
		if (c != null) {
			if (c.getCount() == 0) {
				VnetLog.d(TAG, "DatabaseManager: getUndeletedCalls(), no row");
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Fetches the CallHistory row whose _id is cid, returning null when it does not exist; the
	 * cursor is left before its first row.
	 */
	public Cursor getCall(String[] clms, int cid) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		String selection = "_id = " + cid;
		VnetLog.d(TAG, "DatabaseManager: getCall(), selection = " + selection);
		
		c = readDB.query("CallHistory", clms,
				selection, null, null, null, null);  
		if (c != null) {
			if (c.getCount() == 0) {
				VnetLog.d(TAG, "DatabaseManager: getCall(), no row");
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Inserts a call unless a row with the same callremoteid and calltime already exists, and
	 * returns the new row id, or -1 for such a duplicate. values must hold calltime as a number
	 * and calldirection as text that parses to an int; otherwise the longValue or parseInt calls
	 * throw. For calldirection 1 the insert is followed by updateCall(values), which stores the
	 * new row's own _id in its callerid column.
	 */
	public long insertNewCall(ContentValues values) {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		long l;
		
		String remoteID = values.getAsString("callremoteid");
		// getAsLong returns null when calltime is missing or not numeric, so this line throws
		// before any query runs.
		String ts = Long.toString(values.getAsLong("calltime").longValue());
		String direction = values.getAsString("calldirection");
		VnetLog.d(TAG, "DatabaseManager: insertNewCall(), ts = " + ts);
		VnetLog.d(TAG, "DatabaseManager: insertNewCall(), remoteID = " + remoteID);
		VnetLog.d(TAG, "DatabaseManager: insertNewCall(), direction = " + direction);
		
		// check if there's already a row with the same remoteID / calltime
		String selection = "callremoteid = ?" + " AND " + "calltime = ?";
		String[] columns = new String[] { "callremotename" };
		// The duplicate check reads through writeDB so it sees the same connection the insert will
		// use. Both values are bound as strings.
		Cursor c = writeDB.query("CallHistory", columns,
				selection, new String[] { remoteID, ts }, null, null, null);
		if ((c != null) && (c.getCount() > 0)) {
			c.close();
			VnetLog.d(TAG, "DatabaseManager: insertNewCall(), existing row, remoteID = " + remoteID);
			l = -1;
		} else {
			if (c != null) {
				c.close();
			}
			// insert returns -1 when SQLite rejects the row; that -1 is returned but still passes
			// on to the direction check below.
			l = writeDB.insert("CallHistory", "callremoteid", values);
			// Runs after the insert, so a calldirection that is not an integer throws here while
			// the new row stays in the table.
			if (Integer.parseInt(direction) == 1) {
				updateCall(values);
			}
		}
		return l;  
	}
	
	/**
	 * Counts every CallHistory row regardless of direction or status, including status 3, and
	 * returns 0 if the query yields no cursor.
	 */
	public int getCallRows() {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor cursor;
		String[] columns = new String[] { "_id" };
		cursor = readDB.query("CallHistory", columns,
				null, null, null, null, null);
		int rows = 0;
		if (cursor != null) {
			rows = cursor.getCount();
			cursor.close();
		}
		return rows;
	}
	
	/**
	 * Finds the first row matching values' callremoteid and calltime, puts that row's _id into
	 * values as "callerid", then applies all of values to every matching row and returns how many
	 * changed. This mutates the caller's ContentValues. For remote id "alice" with calltime 12345
	 * the selection reads callremoteid = 'alice' AND calltime = '12345'. With no match, callerid
	 * is not set and the update changes 0 rows.
	 */
	public int updateCall(ContentValues values) {
		VnetLog.d(TAG, "DatabaseManager: updateCall insert CallId ");
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		String callId = null;
		String remoteID = values.getAsString("callremoteid");
		// Throws when calltime is missing, since getAsLong then returns null.
		String ts = Long.toString(values.getAsLong("calltime").longValue());
		VnetLog.d(TAG, "DatabaseManager: insertNewCall(), ts = " + ts);
		VnetLog.d(TAG, "DatabaseManager: insertNewCall(), remoteID = " + remoteID);
		
		// The remote id is escaped with escapeSql before quoting; calltime comes from
		// Long.toString, so it holds only digits and an optional minus sign.
		String selection = "callremoteid = " + "'" + StringEscapeUtils.escapeSql(remoteID) + "'"
		    + " AND "
		    + "calltime = " + "'" + ts + "'";
		String[] columns = new String[] { "_id" };
		Cursor c = writeDB.query("CallHistory", columns,
				selection, null, null, null, null);
		if (c.getCount() > 0) {
			// Only the first matching row's _id is used, even if several rows share the remote id
			// and time.
			if (c.moveToFirst()) {
			    callId = c.getString(c.getColumnIndex("_id"));
			    values.put("callerid", callId);
			}
		}
		VnetLog.d(TAG, "DatabaseManager: updateCall(), callid = " + callId);
		// The same selection limits the update, so every row sharing that remote id and time gets
		// the same callerid and other values.
		int count = writeDB.update("CallHistory", values, selection, null);  
		VnetLog.d(TAG, "DatabaseManager: updateCall(): return count = " + count);
		c.close();
		return count;  
	}
	
	/**
	 * Sets callremotename to displayname on every CallHistory row with this callremoteid, in any
	 * direction or status. Both strings pass through escapeSql before being quoted. It returns 1
	 * no matter how many rows changed, including none.
	 */
	public int updateCallDisplayname(String remoteid, String displayname) {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		String sql = "UPDATE CallHistory" +
                " SET " +
                "callremotename = '" + StringEscapeUtils.escapeSql(displayname) + "'" +
                " WHERE " +
                "callremoteid = '" + StringEscapeUtils.escapeSql(remoteid) + "';";
        writeDB.execSQL(sql);
        return 1;
	}
	
	/**
	 * Applies values to the single CallHistory row whose _id is id and returns the number of rows
	 * changed, 0 when id does not exist.
	 */
	public int updateCallId(ContentValues values, long id) {
		VnetLog.d(TAG, "DatabaseManagerupdateCallId  CallKey " + id);
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		String selection = "_id = " + id;
		int i = writeDB.update("CallHistory", values, selection, null);
		return i;
	}
	
	/**
	 * Inserts values as given, with no duplicate check and no callerid step, and returns the new
	 * row id or -1 on failure.
	 */
	public long insertMissedCall(ContentValues values) {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		long rowId = writeDB.insert("CallHistory", "callremoteid", values);
		return rowId;  
	}
	
	/**
	 * Updates the rows whose callerid, not _id, equals callid and returns how many changed.
	 */
	public int updateMissedCall(long callid, ContentValues values) {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		VnetLog.d(TAG, "DatabaseManager: updateMissedCall(), callid = " + callid);
		String selection = "callerid = " + callid;
		int count = writeDB.update("CallHistory", values, selection, null);  
		VnetLog.d(TAG, "DatabaseManager: updateMissedCall(): return count = " + count);
		return count;  
	}
	
	/**
	 * Returns every row for remoteID in any direction or status, including 3, unordered. remoteID
	 * is bound, not concatenated. Returns null when there is no row.
	 */
	public Cursor getCallDetail(String[] clms, String remoteID) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		String selection = "callremoteid = ?";
		VnetLog.d(TAG, "DatabaseManager: getCallDetail(), selection = " + selection);
		
		c = readDB.query("CallHistory", clms,
				selection, new String[] { remoteID }, null, null, null);  
		if (c != null) {
			if (c.getCount() == 0) {
				VnetLog.d(TAG, "DatabaseManager: getCallDetail(), no row");
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Deletes every status-2 row for remoteID, not just one, and returns how many were removed.
	 * remoteID is escaped and quoted into the selection.
	 */
	public int deleteOneReceivedCall(String remoteID) {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		VnetLog.d(TAG, "DatabaseManager: deleteReceivedCall(), remoteID = " + remoteID);
		String selection = "callremoteid = " + "'" + StringEscapeUtils.escapeSql(remoteID) + "'"
		    + " AND "
		    + "callstatus = 2";
		int count = writeDB.delete("CallHistory", selection, null);
		VnetLog.d(TAG, "DatabaseManager: deleteReceivedCall(): return count = " + count);
		return count;  
	}
	
	/**
	 * Deletes every status-1 row for remoteID and returns the count; the log text reuses the
	 * received-call wording.
	 */
	public int deleteOneMissedCall(String remoteID) {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		VnetLog.d(TAG, "DatabaseManager: deleteMissedCall(), remoteID = " + remoteID);
		String selection = "callremoteid = " + "'" + StringEscapeUtils.escapeSql(remoteID) + "'"
		    + " AND "
		    + "callstatus = 1";
		int count = writeDB.delete("CallHistory", selection, null);
		VnetLog.d(TAG, "DatabaseManager: deleteReceivedCall(): return count = " + count);
		return count;  
	}

	/**
	 * Deletes only rows whose callstatus equals DatabaseHelper.CALL_STATUS_PICKUP; rows in every
	 * other status remain. Returns the number of rows deleted.
	 */
	public int deleteAllCall() {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		VnetLog.d(TAG, "DatabaseManager: deleteAllCall()");
		String selection = "callstatus = " + DatabaseHelper.CALL_STATUS_PICKUP;
		int count = writeDB.delete("CallHistory", selection, null);
		VnetLog.d(TAG, "DatabaseManager: deleteAllCall(): return count = " + count);
		return count;  
	}
	
	/**
	 * Deletes every row whose callstatus equals DatabaseHelper.CALL_STATUS_MISSED and returns the
	 * count; rows in other statuses stay.
	 */
	public int deleteMissedCall() {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		VnetLog.d(TAG, "DatabaseManager: deleteMissedCall()");
		String selection = "callstatus = " + DatabaseHelper.CALL_STATUS_MISSED;
		int count = writeDB.delete("CallHistory", selection, null);
		VnetLog.d(TAG, "DatabaseManager: deleteMissedCall(): return count = " + count);
		return count;  
	}
	
	/**
	 * Applies values to the rows whose callerid equals id. For outgoing calls inserted through
	 * insertNewCall, callerid holds the row's own _id, so passing that _id reaches the same row.
	 */
	public int updateCall(int id, ContentValues values) {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		
		VnetLog.d(TAG, "DatabaseManager: updateCall(), id = " + id);
		String selection = "callerid = " + id;
		int count = writeDB.update("CallHistory", values, selection, null);  
		VnetLog.d(TAG, "DatabaseManager: updateCall(): return count = " + count);
		return count;  
	}
	
	/**
	 * Returns every CallingCard row with the columns in clms, unordered, or null when the table is
	 * empty.
	 */
	public Cursor getAllCards(String[] clms) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		c = readDB.query("CallingCard", clms,
				null, null, null, null, null);  
		if (c != null) {
			if (c.getCount() == 0) {
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Fetches the card whose _id is cid, or null when no such card exists.
	 */
	public Cursor getCard(String[] clms, int cid) {
		if (readDB == null) {
			readDB = mOpenHelper.getReadableDatabase();
		}
		
		Cursor c = null;
		String selection = "_id = " + cid;
		c = readDB.query("CallingCard", clms,
				selection, null, null, null, null);  
		if (c != null) {
			if (c.getCount() == 0) {
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Inserts a card only when no row already has the same cardname, returning the new row id, -1
	 * for a duplicate name, or -1 if SQLite rejects the insert. The name match is exact and uses
	 * SQLite's default case-sensitive comparison for "=".
	 */
	public long insertNewCard(ContentValues values) {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		long l;
		
		String cardName = values.getAsString("cardname");
		
		// check if card name is existed
		String selection = "cardname = ?";
		// Selects all columns only to count matches; the cursor is closed on both branches below.
		Cursor c = writeDB.query("CallingCard", null,
				selection, new String[] { cardName }, null, null, null);
		if (c.getCount() > 0) {
			c.close();
			VnetLog.d(TAG, "DatabaseManager: insertNewCard(), existing row, cardName = " + cardName);
			l = -1;
		} else {
			c.close();
			l = writeDB.insert("CallingCard", "cardname", values);
		}
		return l;  
	}
	
	/**
	 * Deletes the card whose _id is id and returns the number of rows removed, 0 when id does not
	 * exist.
	 */
	public int deleteCard(int id) {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		String selection = "_id = " + id;
		int i = writeDB.delete("CallingCard", selection, null);
		return i;  
	}
	
	/**
	 * Applies values to the card whose _id is id and returns the rows changed. Unlike
	 * insertNewCard, it does not check whether a new cardname is already taken.
	 */
	public int updateCard(int id, ContentValues values) {
		if (writeDB == null) {
			writeDB = mOpenHelper.getWritableDatabase();
		}
		String selection = "_id = " + id;
		int i = writeDB.update("CallingCard", values, selection, null);
		return i;
	}
}
