/*
 * Manages the pair of files a call recording is written into, one for outgoing and one for
 * incoming audio. A single shared instance comes from getInstance. prepareRecording builds
 * timestamped temporary and final paths, opens append streams in the public static fos_out and
 * fos_in, and sets isRecording. stopRecording clears the flag, closes each open stream and
 * converts its temporary file into a WAV file on a background thread through
 * AudioProcess.copyWaveFile.
 */
package com.dalnodex.callcard.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordTool {

	public static final String TAG = "RecordTool";

	public static boolean isRecording = false;

	public static FileOutputStream fos_out = null;
	public static FileOutputStream fos_in = null;

	/**
	 * Base folder on external storage; recordings go into its Recodings subfolder.
	 */
	private static final String filePath = Environment
			.getExternalStorageDirectory() + File.separator + "CallingCard";

	private static RecordTool instance = null;

	private String fileName_out = null;
	private String fileName_in = null;

	private File file_out = null;
	private File file_in = null;
	
	private String tempFileName_out = null;
	private String finalFileName_out = null;
	private String tempFileName_in = null;
	private String finalFileName_in = null;
	

	private SimpleDateFormat sdf = null;

	protected RecordTool() {
	}

	public static RecordTool getInstance() {
		// The instance is created on the first call and reused afterwards.
		if (instance == null) {
			instance = new RecordTool();
		}
		return instance;
	}

	public void prepareRecording(String currentRemoteName) {
		sdf = new SimpleDateFormat("yyMMddHHmmss");
		File file = new File(filePath + File.separator + "Recodings");
		if (!file.exists()) {
			file.mkdir();
		}

		// For remote name "Bob" this gives Bob_<12-digit stamp>temp_out.tmp, and the lines below
		// give Bob_<stamp>temp_in.tmp, Bob_<stamp>o.wav and Bob_<stamp>i.wav.
		fileName_out = currentRemoteName + "_" + sdf.format(new Date())
				+ "temp_out.tmp";
		// replace swaps every "out", so an "out" inside the remote name also changes in the
		// incoming name.
		fileName_in = fileName_out.replace("out", "in");

		file_out = new File(file.getAbsolutePath() + File.separator
				+ fileName_out);
		file_in = new File(file.getAbsolutePath() + File.separator
				+ fileName_in);

		String temp_out = fileName_out.replaceAll("temp_out.tmp", "o.wav");
		String temp_in = fileName_in.replaceAll("temp_in.tmp", "i.wav");

		File finalFile_out = new File(file.getAbsolutePath() + File.separator
				+ temp_out);
		File finalFile_in = new File(file.getAbsolutePath() + File.separator
				+ temp_in);

		finalFileName_out = finalFile_out.getAbsolutePath();
		finalFileName_in = finalFile_in.getAbsolutePath();

		try {
			// Streams left open by an earlier prepare without a stop are closed here; their
			// temporary files are not converted.
			if (fos_out != null) {
				fos_out.close();
				fos_out = null;
			}
			if (fos_in != null) {
				fos_in.close();
				fos_in = null;
			}
			tempFileName_out = file_out.getAbsolutePath();
			// Append mode adds data to an existing file of the same name instead of truncating it.
			fos_out = new FileOutputStream(tempFileName_out,
					true);
			tempFileName_in = file_in.getAbsolutePath();
			fos_in = new FileOutputStream(tempFileName_in, true);
			// Set only if both streams opened without an exception.
			isRecording = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stopRecording() {
		// The flag is cleared before the streams close.
		isRecording = false;
		if (fos_out != null) {
			try {
				fos_out.flush();
				fos_out.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				fos_out = null;
			}
			// Conversion starts only after the stream is closed. The names are taken now, so a new
			// prepareRecording does not change which files it converts.
			final String from_out = tempFileName_out, to_out = finalFileName_out;
			new Thread(new Runnable() {

				@Override
				public void run() {
					AudioProcess.copyWaveFile(from_out,
							to_out);
				}
			}).start();
		}
		// Same close-then-convert steps for the incoming stream.
		if (fos_in != null) {
			try {
				fos_in.flush();
				fos_in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				fos_in = null;
			}
			final String from_in = tempFileName_in, to_in = finalFileName_in;
			new Thread(new Runnable() {

				@Override
				public void run() {
					AudioProcess.copyWaveFile(from_in, to_in);
				}
			}).start();
		}
		
	}

}
