/*
 * Static helpers that perform the app's network calls. They send GET requests over HTTP or HTTPS
 * with a URL-encoded query string, POST a text body over HTTPS, download a URL into a file, fetch
 * a server list and fetch a country code. A further helper averages ping times to a host. Every
 * response body is read whole by readInputStream and turned into a String with the platform
 * default charset. Failures come back as an empty string, null, -1 or 0, except in the methods
 * that declare Exception.
 */
package com.dalnodex.callcard.http;

import android.content.Context;
import android.database.Cursor;

import com.dalnodex.callcard.db.DatabaseManager;
import com.dalnodex.callcard.util.FileUtil;
import com.dalnodex.callcard.util.VnetLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest {
	public final static String TAG = "HttpRequest";	
	
	private String strUrl;
	private String fileName;
	private String enc;
	private long lmid;
	private int  type;
	private String rid;
	private String timestamp;
	
	private  Map<String, String> param;
	private boolean IsCancel;
	private boolean IsPost;

	/**
	 * Only stores the request settings; IsCancel starts false until doCancel sets it.
	 */
	public HttpRequest(boolean IsPost,String strUrl, Map<String, String> params,String fileName,String enc ,String rid,long lmid, int  type,String timestamp){
	    this.IsPost = IsPost;
		this.strUrl = strUrl;
		this.fileName = fileName;
		this.enc = enc;
		this.param = params;
		this.rid = rid;
		this.lmid = lmid;
		this.type = type;
		this.timestamp = timestamp;
		this.IsCancel = false;
	}
	
	/**
	* 发送get请求 
	*/ 
	public static String sendGetRequest(String path, Map<String, String> params, String enc) throws Exception{
		String response = "";
		StringBuilder sb = new StringBuilder(path);
		sb.append('?');  
		 for(Map.Entry<String, String> entry : params.entrySet()){  
		            sb.append(entry.getKey()).append('=')  
		              .append(URLEncoder.encode(entry.getValue(), enc))  
		              .append('&');  
		        }  
		 // Removes the trailing '&'; with an empty map it removes the '?' instead, leaving the
		 // bare path.
		 sb.deleteCharAt(sb.length() - 1); 
		 VnetLog.d(TAG, "http request path = " + sb.toString());
		 URL url = new URL(sb.toString());                 //创建URL对象
         HttpURLConnection conn = (HttpURLConnection) url.openConnection();//创建链接对象
         conn.setRequestMethod("GET");      //设置请求类型
         conn.setConnectTimeout(5000);      //设置超时时间
         // getResponseCode makes the connection; only status 200 reads a body, any other status
         // returns "".
         if (conn.getResponseCode() == 200) {
             InputStream inputStream = conn.getInputStream();  
             byte[] info = readInputStream(inputStream);  //读取输入流中的数据
             // Decodes with the platform default charset; enc applies only to the query values.
             response = new String(info);
             VnetLog.d(TAG, "GET HTTP REQUEST: " + "response = " + response);
             conn.disconnect();                //断开链接
         }else{
             conn.disconnect();                //断开链接
         }
         return response;
	}
	
	public static String sendHttpsRequest(String path, Map<String, String> params, String enc) throws Exception{
		String response = "";
		StringBuilder sb = new StringBuilder(path);
		sb.append('?');  
		 for(Map.Entry<String, String> entry : params.entrySet()){  
		            sb.append(entry.getKey()).append('=')  
		              .append(URLEncoder.encode(entry.getValue(), enc))  
		              .append('&');  
		        }  
		 sb.deleteCharAt(sb.length() - 1); 
		 VnetLog.d(TAG, "HttpRequest:sendHttpsRequest sb.toString() = " + sb.toString());
		 URL url = new URL(sb.toString()); //创建URL对象
		 String protocol = url.getProtocol();
		 // Only https URLs are requested, which also keeps the HttpsURLConnection cast from
		 // failing; any other scheme returns "" without connecting.
		 if(protocol.toLowerCase().equals("https")) {
			HttpURLConnection conn = (HttpsURLConnection) url
						.openConnection();
        conn.setRequestMethod("GET");      //设置请求类型
        conn.setConnectTimeout(5000);      //设置超时时间
        if (conn.getResponseCode() == 200) {
            InputStream inputStream = conn.getInputStream();  
            byte[] info = readInputStream(inputStream);  //读取输入流中的数据
            response = new String(info);
            VnetLog.d(TAG, "HttpRequest:sendHttpsRequest SSL HTTPS response : " + response);
            conn.disconnect();                //断开链接
        }else{
            conn.disconnect();                //断开链接
        }
		}
		 return response; 
	}
	
	public static String sendHttpsPostRequest(String path,String params,ArrayList<Integer> arrs,String enc) throws Exception{
		VnetLog.d(TAG, "sendHttpsPostRequest");
		// arrs is read only for this size; a null list throws NullPointerException here.
		VnetLog.d(TAG, "arrs.size() = " + arrs.size());
		String response = "";
		URL url = new URL(path); //创建URL对象
		String protocol = url.getProtocol();
		if(protocol.toLowerCase().equals("https")) {
			HttpURLConnection conn = (HttpsURLConnection) url
						.openConnection();
			conn.setRequestMethod("POST");      //设置请求类型
			conn.setConnectTimeout(5000);      //设置超时时间
		
			// Output must be enabled before getOutputStream; the params string is sent as the raw
			// body in the platform default charset.
			conn.setDoOutput(true);
		     OutputStreamWriter wr = new OutputStreamWriter(  
		              conn.getOutputStream());  
		     wr.write(params);  
		     wr.flush(); 
		     // Closing the writer completes the body before getResponseCode sends the request and
		     // reads the status.
		     wr.close();
		    if (conn.getResponseCode() == 200) {
		    	InputStream inputStream = conn.getInputStream(); 
		    	byte[] info = readInputStream(inputStream);  //读取输入流中的数据
		        response = new String(info);		
		        VnetLog.d("SSL HTTPS REQUEST: ", response);
		    }
		    conn.disconnect();                //断开链接
		}
		return response;
	}

	/**
	 * Copies 1024-byte chunks until read returns -1, so the whole body sits in memory; the stream
	 * is closed here only when reading finishes without an exception.
	 */
	private static byte[] readInputStream(InputStream inStream) throws Exception{
		 ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
	        byte[] buffer = new byte[1024];  
	        int len = 0;
	        while( (len=inStream.read(buffer)) != -1){  //将输入流中的数据先缓存到输出流Outstream中
	            outStream.write(buffer, 0, len);  
	        }
	        inStream.close();  //用完后关闭输入流
	        return outStream.toByteArray(); //返回输出流中的数据
	}
	
	public void doCancel(){
		this.IsCancel = true;
	}
	
	//通过ping计算平均时间判断服务器状况
	public static float serverTest(String hostname){
		// Stays 0.0f when ping cannot be started or prints no usable line.
		float aveTime = 0.0f;
		Process pro = null;
		try {
			// No count option is passed; the finally block destroys the process after four lines
			// have been read, so ping does not keep running.
			pro = Runtime.getRuntime().exec(new String[] {"ping", hostname});
			BufferedReader buf = new BufferedReader(new InputStreamReader(pro.getInputStream()));
			
			// Reads the first four output lines; a line split on '=' must give at least four
			// parts, e.g. "64 bytes from h: icmp_seq=1 ttl=64 time=12.3 ms" gives "12.3 ms" at
			// index 3, which becomes 12.3.
			for(int i=0; i<4; i++){
		       String  line=buf.readLine();
		       if(line != null && !line.isEmpty()){
		    	        VnetLog.d(TAG, "HttpRequest; line ------>"+line);
					    String[] array = line.split("=");
		 
					    if(array.length>3){
						      String time = array[3].replaceAll("ms", "").trim();
				              VnetLog.d(TAG, "HttpRequest;  time ------>"+time);
				           
				              // A non-numeric piece throws NumberFormatException, which the
				              // IOException handler does not catch, so it reaches the caller.
				              aveTime += Float.valueOf(time);
					    }
		       }
			}
			// Always divides by 3, however many lines matched: replies of 10, 20 and 30 ms give
			// 20, and a single 30 ms reply gives 10.
			aveTime /= 3;
			VnetLog.d(TAG, "HttpRequest;  aveTime ------>"+aveTime);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (pro != null)
				pro.destroy();
		}
		return aveTime;
	}

	/**
	 * Returns 0 on success and -1 when any step throws; a non-success HTTP status makes
	 * getInputStream throw, so it also gives -1.
	 */
	public static int downFile(Context context, String urlStr, String fileName){
		URL url = null;
		InputStream inputStream = null;
		HttpURLConnection urlConn = null;
		int response = 0;
        try {  
            url = new URL(urlStr);  
            urlConn = (HttpURLConnection) url.openConnection();
            inputStream = urlConn.getInputStream();  
            byte[] data = readInputStream(inputStream);
            // Hands the whole downloaded body and fileName to FileUtil.write2SD.
            FileUtil.write2SD(context, data, fileName);
        } catch (Exception e) {  
            e.printStackTrace(); 
            response = -1;
        } finally{  
        	try {
        		// On success readInputStream has already closed the stream; this close covers a
        		// failure partway through.
        		if(inputStream != null) 
        			inputStream.close();  	
        	} catch (Exception e) {
    			e.printStackTrace();
    		}
        }	   	
		return response;
	}
	
	public static String getServerUrl(){
		URL url = null;
		InputStream inputStream = null;
		HttpURLConnection urlConn = null;
		String serverUrls = null;
        try {  
            // Fixed endpoint; the body is returned trimmed, and null is returned on any failure.
            url = new URL("http://proxy.example/talksrv/ts_servers_list.php");  
            urlConn = (HttpURLConnection) url.openConnection();
            inputStream = urlConn.getInputStream();
            
            byte[] buffer = readInputStream(inputStream);
            int length = buffer.length;
            VnetLog.d(TAG, "count = " + length);	
            serverUrls = new String(buffer);
            if(serverUrls != null)
            	serverUrls = serverUrls.trim();	
            VnetLog.d(TAG, "serverUrls = " + serverUrls);		
        } catch (Exception e) {  
            e.printStackTrace(); 
        } finally{  
        	try {
        		if(inputStream != null) 
        			inputStream.close();  	
        	} catch (Exception e) {
    			e.printStackTrace();
    		}
        }	
        return serverUrls;
	}
	
	/**
	 * Returns the trimmed response body. A two-character body is treated as a country abbreviation
	 * and replaced with "(code)name" from the country table, e.g. "US" with code "1" and name
	 * "United States" becomes "(1)United States".
	 */
	public static String getCountryCode(Context context, String urlStr){
		URL url = null;
		InputStream inputStream = null;
		HttpURLConnection urlConn = null;
		String ICountryCode = null;
        try {  
            url = new URL(urlStr);  
            urlConn = (HttpURLConnection) url.openConnection();
            inputStream = urlConn.getInputStream();
            
            byte[] buffer = readInputStream(inputStream);
            int length = buffer.length;
            VnetLog.d(TAG, "getCountryCode :" + "length = " + length);	
            ICountryCode = new String(buffer);
            if(ICountryCode != null)
            	ICountryCode = ICountryCode.trim();	
            VnetLog.d(TAG, "CountryCode = " + ICountryCode);	
            if(ICountryCode.length() == 2){//取得信呼用户的国家编码				    			
				DatabaseManager dbM = new DatabaseManager(context);
				Cursor cursor = null;	
				// Columns 1 and 2 of the returned cursor are read as the country code and the
				// country name.
				cursor = dbM.getCountryByAbbreviation(ICountryCode);
				if(cursor != null && cursor.getCount() > 0){
					String code = cursor.getString(1);
					String name = cursor.getString(2);
					VnetLog.d(TAG, "code = " + code + "; name = " + name);
					ICountryCode = "(" + code + ")" + name;	
					VnetLog.d(TAG, "CountryCode = " + ICountryCode);
					cursor.close();
				}
				// Closes an empty cursor; a cursor with rows was already closed in the branch
				// above.
				if(cursor != null && cursor.getCount() == 0) //不存在时
					cursor.close();
				
				// Closes the database whether or not a row matched, but is skipped if the lookup
				// throws.
				dbM.close();
            }   
        } catch (Exception e) {  
            // The method then returns whatever value had been reached: null if the request failed,
            // or the raw abbreviation if the lookup threw.
            e.printStackTrace(); 
        } finally{  
        	try {
        		if(inputStream != null) 
        			inputStream.close();  	
        	} catch (Exception e) {
    			e.printStackTrace();
    		}
        }	
        return ICountryCode;
	}	
}
