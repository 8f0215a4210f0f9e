/*
 * Gathers Android file helpers: copying streams and byte arrays to external or app-private
 * storage, reading a stream into one log string, listing files as maps, walking external storage
 * on background threads, and sending one HTTP GET to a fixed URL. The parser getDomain turns a
 * text stream of brace-delimited "key = value;" blocks into Domain objects. createSDFile,
 * craeteSDDir, isFileExist and write2SDFromInput build paths by appending names to SDPATH, which
 * the constructor sets once. write2SD, write2Memory and getStorageState are static and query
 * Environment on each call.
 */
package com.dalnodex.callcard.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FileUtil {
	/**
	 * Ends with a separator, so relative names are appended directly.
	 */
	private String SDPATH;
	
	public String getSDPATH() {
		return SDPATH;
	}

	public FileUtil() {
		SDPATH = Environment.getExternalStorageDirectory() + File.separator;
	}
	
	/**
	 * createNewFile keeps an existing file and its boolean result is ignored, so the File is
	 * returned either way; a missing parent directory makes it throw IOException.
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		file.createNewFile();
		return file;
	}
	
	/**
	 * mkdir creates only the last path element, so "a/b" exists afterwards only if "a" already
	 * did.
	 */
	public File craeteSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		dir.mkdir();
		return dir;
	}
	
	public boolean isFileExist(String fileName){
		File file = new File(SDPATH + fileName);
		return file.exists();
	}
	
	/**
	 * path is joined to fileName without a separator, so it must end with one: "logs/" and "x.txt"
	 * give SDPATH + "logs/x.txt". An existing file is truncated. input is read to its end but not
	 * closed, so the caller still owns it. IOExceptions are printed, not thrown; one raised before
	 * the file is created makes the result null.
	 */
	public File write2SDFromInput(String path,String fileName,InputStream input){
			OutputStream output = null;
			File file = null;
			try {
				craeteSDDir(path);
				file = createSDFile(path + fileName);
				output = new FileOutputStream(file);
				byte[] buffer = new byte[4 *1024];
				int len;
				while ((len = input.read(buffer)) != -1) {
					output.write(buffer, 0, len);
				}
				output.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			finally{
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return file;
		}
	
	
	/**
	 * Returns "log file is : " plus each line prefixed with "\r\n": lines "a" and "b" give "log
	 * file is : \r\na\r\nb", and an empty stream gives the prefix alone. Bytes are decoded with
	 * the platform default charset, and both streams are closed even after an IOException.
	 */
	public String readerFile(FileInputStream input){
		 StringBuilder sb = new StringBuilder("log file is : ");
		 BufferedReader reader = null;
	        try {
	            reader = new BufferedReader(new InputStreamReader(input));
	            String tempString = null;
	            while ((tempString = reader.readLine()) != null) {
	            	sb.append("\r\n").append(tempString);
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	        	if(input != null){
	        		try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}
	           if (reader != null) {
	                try {
	                    reader.close();
	                } catch (IOException e1) {
	                	e1.printStackTrace();
	                }
	            }
	        }
	        return sb.toString();
	}
	

	
	
	
	/**
	 * Sends one blocking GET with a new DefaultHttpClient per call, so on Android it belongs off
	 * the main thread. The body of a 200 response is only logged, other statuses log the status
	 * line, and the method returns nothing.
	 */
	public void licenseCheck() {
		
		String uriAPI = "http://license.example/~build/lserver/testJavaLicenese.php?IMEI=YOUR_DEVICE_ID&company=EXAMPLECO";
		HttpGet httpRequest = new HttpGet(uriAPI);
		
		try{
			 HttpResponse httpResponse =
				 new DefaultHttpClient().execute(httpRequest);

			
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				
				 String strResult = EntityUtils.toString(httpResponse.getEntity());
				 
				 Log.d("strResult", strResult);
				 
			 }else {
				 Log.d("", "Error Response: " + httpResponse.getStatusLine().toString());
			 }
			
		}catch (ClientProtocolException e) {
			Log.d("", e.getMessage().toString());
			e.printStackTrace();
		}catch (IOException e) {
			Log.d("", e.getMessage().toString());
			e.printStackTrace();
		}catch (Exception e) {
			Log.d("", e.getMessage().toString());
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Parses domain entries from the given stream; a "{" or "}," line starts a new entry.
	 * @param input
	 * @return al domains
	 */
	public ArrayList getDomain(InputStream input){
		
		 // Entries keep stream order; a stream with no complete entry yields an empty list.
		 ArrayList<Domain> al = new ArrayList<Domain>();
		 BufferedReader reader = null;
		 
		 // These hold the entry being read; a key repeated within one entry overwrites the earlier
		 // value.
		 String SipPageFlag = null;
		 String kSipAPNS = null;
		 String kSipDetectNat = null;
		 String kSipDomain = null;
		 String kSipProxySrv = null;
		 String kSipRegTimeout = null;
		 String kSipSound = null;
		 String sip_instruction = null;
		 String sip_provider = null;
		 // Set once the entry in hand is in al; later lines of that entry replace it.
		 boolean added = false;
	        try {
	            reader = new BufferedReader(new InputStreamReader(input));
	            String tempString = null;
	            while ((tempString = reader.readLine()) != null) {
	            	
	            	// Only a trimmed line exactly equal to these resets state, so "{ kSipSound =
	            	// 1;" is a key line whose key "{ kSipSound" matches nothing.
	            	if("{".equals(tempString.trim()) ||
	            		"},".equals(tempString.trim())){
	            		SipPageFlag = null;
	            		 kSipAPNS = null;
	            		 kSipDetectNat = null;
	            		 kSipDomain = null;
	            		 kSipProxySrv = null;
	            		 kSipRegTimeout = null;
	            		 kSipSound = null;
	            		 sip_instruction = null;
	            		 sip_provider = null;
	            		 added = false;
	            		
	            		continue;
	            	}
	            	// A line without "=", such as a blank line or a closing brace, holds no key.
	            	if (tempString.lastIndexOf("=") < 0) {
	            		continue;
	            	}
	            	
	            
	            	// The key is the text before the last "=", the value the text between the
	            	// first "=" and the first ";": "kSipSound = 1;" gives key kSipSound and value
	            	// 1. A value containing "=" shifts the key, so "kSipSound = a=b;" matches
	            	// nothing. A matched line lacking ";" after "=" makes substring throw
	            	// StringIndexOutOfBoundsException, which escapes this method.
	            	if("SipPageFlag".equals(tempString.substring(0, tempString.lastIndexOf("=")).trim())){
	            		
	            		SipPageFlag = tempString.substring(tempString.indexOf("=")+1, tempString.indexOf(";")).trim();
	            	
	            	}
	            	
	            	if("kSipAPNS".equals(tempString.substring(0, tempString.lastIndexOf("=")).trim())){
	            		
	            		kSipAPNS = tempString.substring(tempString.indexOf("=")+1, tempString.indexOf(";")).trim();
	            	
	            	}
	            	
	            	
	            	if("kSipDetectNat".equals(tempString.substring(0, tempString.lastIndexOf("=")).trim())){
	            		
	            		kSipDetectNat = tempString.substring(tempString.indexOf("=")+1, tempString.indexOf(";")).trim();
	            	
	            	}
	            	
	            	if("kSipDomain".equals(tempString.substring(0, tempString.lastIndexOf("=")).trim())){
	            		
	            		kSipDomain = tempString.substring(tempString.indexOf("=")+1, tempString.indexOf(";")).trim();
	            	
	            	}
	            	
	            	if("kSipProxySrv".equals(tempString.substring(0, tempString.lastIndexOf("=")).trim())){
	            		
	            		kSipProxySrv = tempString.substring(tempString.indexOf("=")+1, tempString.indexOf(";")).trim();
	            	
	            	}
	            	
	            	if("kSipRegTimeout".equals(tempString.substring(0, tempString.lastIndexOf("=")).trim())){
	            		
	            		kSipRegTimeout = tempString.substring(tempString.indexOf("=")+1, tempString.indexOf(";")).trim();
	            	
	            	}
	            	
	            	if("kSipSound".equals(tempString.substring(0, tempString.lastIndexOf("=")).trim())){
	            		
	            		kSipSound = tempString.substring(tempString.indexOf("=")+1, tempString.indexOf(";")).trim();
	            	
	            	}
	            	
	            	if("sip_instruction".equals(tempString.substring(0, tempString.lastIndexOf("=")).trim())){
	            		
	            		sip_instruction = tempString.substring(tempString.indexOf("=")+1, tempString.indexOf(";")).trim();
	            	
	            	}
	            	
	            	
	            	if("sip_provider".equals(tempString.substring(0, tempString.lastIndexOf("=")).trim())){
	            		
	            		sip_provider = tempString.substring(tempString.indexOf("=")+1, tempString.indexOf(";")).trim();
	            	
	            	}
	            	
	            	// kSipProxySrv is not part of this check, so an entry can be added while it is
	            	// still null. The check runs after every line, so an entry is appended as soon
	            	// as the last required key is read, and replaced by each later line of it.
	            	if(hasValue(SipPageFlag) &&
	            	   hasValue(kSipAPNS) &&
	            	   hasValue(kSipDetectNat) &&
	            	   hasValue(kSipDomain) &&
	            	   hasValue(kSipRegTimeout) &&
	            	   hasValue(kSipSound) &&
	            	   hasValue(sip_instruction) &&
	            	   hasValue(sip_provider)){
	            		
	            		Domain d = new Domain(SipPageFlag, kSipAPNS, kSipDetectNat, kSipDomain, kSipProxySrv, kSipRegTimeout, kSipSound, sip_instruction, sip_provider);
	            		// Example: once the eight checked keys are read, the entry is appended
	            		// without a proxy; a following "kSipProxySrv = p;" line replaces it with
	            		// one holding p, so the list keeps one element.
	            		if (added) {
	            			al.set(al.size() - 1, d);
	            		} else {
	            			al.add(d);
	            		}
	            		added = true;
	            	}
	            }
	       } catch (FileNotFoundException e) {
				e.printStackTrace();
	       } catch (IOException e) {
	            e.printStackTrace();
	        } 
	       
	       finally {
	           // Closing the reader also closes input, so the caller's stream is closed on return.
	           if (reader != null) {
	                try {
	                    reader.close();
	                } catch (IOException e1) {
	                	e1.printStackTrace();
	                }
	            }
	       }
		return al;
	}
	
	/** 
	 * Whether there is value
	 */
	public boolean hasValue(String data){
		// Only null counts as missing, so an empty value from "kSipSound = ;" still completes an
		// entry.
		return data != null;
	}
	
	/**
	 * With storage mounted, the buffer replaces the whole content of CallingCard/filename under
	 * the storage root; otherwise write2Memory appends it, so repeated calls grow that file
	 * instead. The result is always true; failures surface only as exceptions.
	 */
	public static boolean write2SD(Context context, byte[] buffer,
			String filename) throws Exception {
		// 如果SD卡已挂载
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String dir = Environment.getExternalStorageDirectory()
					+ File.separator + "CallingCard";
			File folder = new File(dir);
			if (!folder.exists()) {
				folder.mkdir();
			}
			File targetFile = new File(Environment
					.getExternalStorageDirectory()
					+ File.separator + "CallingCard", filename);
			if (!targetFile.exists()) {
				// 创建文件
				targetFile.createNewFile();
			}
			// 将字节数组写入文件
			FileOutputStream outStream = new FileOutputStream(targetFile, false);
			try {
				outStream.write(buffer);
			} finally {
				outStream.close();
			}
		} else {
			write2Memory(context, buffer, filename);
		}
		return true;
	}

	/**
	 * Appends to the app's private file, creating it if absent; openFileOutput rejects names
	 * containing a path separator.
	 */
	public static void write2Memory(Context context, byte[] buffer,
			String filename) throws Exception {
		FileOutputStream outStream = context.openFileOutput(filename,
				Context.MODE_APPEND);
		try {
			outStream.write(buffer);
		} finally {
			outStream.close();
		}
	}

	/**
	 * Read-only or absent storage yields false.
	 */
	public static boolean getStorageState() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Produces one map per file in array order, holding the name under "folder_name" and 0 under
	 * "image_view"; an empty array gives an empty list.
	 */
	public List<HashMap<String, Object>> getList(File[] files){
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < files.length; i++) {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			if (files[i].isDirectory()) {
				hashMap.put("image_view", 0);
			} else {
				hashMap.put("image_view", 0);
			}
			hashMap.put("folder_name", files[i].getName());
			list.add(hashMap);
		}
		
		return list;
		
	}
	
	private void readFile(){
		File sdCardDir = Environment.getExternalStorageDirectory();
		File[] cacheFiles= sdCardDir.listFiles();
		
		readFile(cacheFiles);
		
	}
	
	/**
	 * Logs each plain file name and hands each subdirectory to a new thread that recurses, so one
	 * thread starts per directory and the call returns before subdirectories are walked. A null
	 * array, which listFiles gives for an unreadable directory, ends that branch.
	 */
	private void readFile(final File[] files){
		if(files == null || files.length<=0){
			return;
		}
		
		for (int i = 0; i < files.length; i++) {
			if(files[i].isDirectory()){
				// Copied because the anonymous Runnable can capture only an effectively final
				// local, and i keeps changing.
				final int tag = i;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						readFile(files[tag].listFiles());
					}
				}).start();
				
			}else{
				Log.d("name", files[i].getName());
			}
		}
		
	}
}
