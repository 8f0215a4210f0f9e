/*
 * copyWaveFile writes a 44-byte header sized from the input file, then copies the raw samples
 * after it unchanged.
 */
package com.dalnodex.callcard.util;

import com.rallanex.asip.general.general;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns a raw call recording (16-bit little-endian mono PCM at the stack's 8000 Hz) into a WAV
 * file.
 */
public class AudioProcess {

	public static void copyWaveFile(String inFilename, String outFilename) {
		try {
			FileInputStream in = new FileInputStream(inFilename);
			FileOutputStream out = new FileOutputStream(outFilename);
			// The length is read before copying, so the header sizes match only if the file does
			// not grow in the meantime.
			long dataLen = in.getChannel().size();
			writeWaveFileHeader(out, dataLen, general.DEFAULT_SAMPLE_RATE, 1, 16);
			byte[] data = new byte[general.DEFAULT_BUFFER_SIZE];
			int len;
			while ((len = in.read(data)) != -1) {
				out.write(data, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			// Errors are only logged, so a partly written output file can remain.
			VnetLog.e("AudioProcess", "copyWaveFile: " + e);
		}
	}

	private static void writeWaveFileHeader(FileOutputStream out, long dataLen, int sampleRate,
			int channels, int bits) throws IOException {
		// At 8000 Hz, one channel and 16 bits this is 8000*1*16/8 = 16000 bytes a second.
		long byteRate = (long) sampleRate * channels * bits / 8;
		// Fields left unset stay zero, which supplies the high bytes of the 2-byte fields at
		// offsets 20, 22, 32 and 34.
		byte[] header = new byte[44];
		putString(header, 0, "RIFF");
		// The RIFF size counts everything after its first 8 bytes: the 36 remaining header bytes
		// plus the data.
		putInt(header, 4, dataLen + 36);
		putString(header, 8, "WAVE");
		putString(header, 12, "fmt ");
		putInt(header, 16, 16);
		header[20] = 1; // PCM
		header[22] = (byte) channels;
		putInt(header, 24, sampleRate);
		putInt(header, 28, byteRate);
		// Block align, the number of bytes in one sample frame: 2 for mono 16-bit.
		header[32] = (byte) (channels * bits / 8);
		header[34] = (byte) bits;
		putString(header, 36, "data");
		putInt(header, 40, dataLen);
		out.write(header, 0, 44);
	}

	private static void putString(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			// Each char is cut down to its low byte, so only ASCII tags come out right.
			b[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int at, long v) {
		for (int i = 0; i < 4; i++) {
			// Little-endian with the low byte first, so 16000 (0x3E80) is written as 80 3E 00 00;
			// bits above 32 are dropped.
			b[at + i] = (byte) ((v >> (8 * i)) & 0xff);
		}
	}
}
