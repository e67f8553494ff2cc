/*
 * Reads a whole file as UTF-8 text. It returns null when the name is null, when the file does not
 * exist, or when opening the file or sizing the buffer fails.
 */
package com.dorviria.core;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;

public class ReadWrite {

	public static String readFile(String filename) {
		if (filename == null) {
			Log.d("ReadWrite", "Error: Invalid file name!");
			return null;
		}
		String filecontent = null;
		File readfile = new File(filename);
		if (readfile != null && readfile.exists()) {
			// read the content of file
			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(readfile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.d("ReadWrite", "Error: Input File not find!");
				return null;
			}

			CharBuffer charBuffer = null;
			try {
				// available() on a file stream gives the remaining byte count, and UTF-8 never
				// decodes to more chars than bytes; e.g. 6 bytes holding two 3-byte characters
				// give capacity 6 and position 2 after reading.
				charBuffer = CharBuffer.allocate(inStream.available());
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("ReadWrite", "Error: CharBuffer initial failed!");
				return null;
			}

			try {
				InputStreamReader inStreamReader = new InputStreamReader(inStream, "utf-8");
				try {
					if (charBuffer != null) {
						inStreamReader.read(charBuffer);
					}
					// Only the first position chars hold data; an empty file yields "".
					filecontent = new String(charBuffer.array(), 0, charBuffer.position());
					inStreamReader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		Log.d("ReadWrite", "readFile filecontent = " + filecontent);

		return filecontent;
	}
}
