/*
 * Writes, reads and copies files, and keeps an append-only log file in an app folder on external
 * storage for Commons. The stream-taking saveFile and copyFileFromAssets close the stream they
 * receive. All methods except logToFile pass I/O errors to the caller.
 */
package com.prisara.paychextlo.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Resolved once when the class loads; the directory is created on the first logToFile call.
	 */
	public static final String logPath = Environment.getExternalStorageDirectory().toString() + "/com.prisara.paychextlo/";
	public static final String logFileName = "paychex.log";

	public static void saveFile(String path, byte[] file) throws IOException{
		File outputFile = new File(path);
		saveFile(outputFile, file);
	}

	/**
	 * Overwrites any existing file at that path.
	 */
	public static void saveFile(File file, byte[] content) throws IOException{
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(content);
			fos.flush();
		}
	}

	public static void saveFile(File outputFile, BufferedInputStream stream) throws IOException{
		try (BufferedInputStream in = stream; OutputStream fileOut = new FileOutputStream(outputFile)) {
			CopyStream(in, fileOut);
			fileOut.flush();
		}
	}

	public static void copyFileFromAssets(InputStream in, String new_name) throws IOException{
		File outputFile = new File(new_name);
		// create the parent directories, not a directory at the file's own path
		if (!outputFile.exists() && outputFile.getParentFile() != null) outputFile.getParentFile().mkdirs();
		try (InputStream input = in; OutputStream out = new FileOutputStream(new_name)) {
			CopyStream(input, out);
			out.flush();
		}
	}

	public static byte[] readFile(String path) throws IOException{
		File inputFile = new File(path);
		return readFile(inputFile);
	}

	public static byte[] readFile(File file) throws IOException{
		try (FileInputStream fis = new FileInputStream(file)) {
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			return buffer;
		}
	}

	/**
	 * Copies in 1024-byte chunks until end of stream. A read or write error is thrown to the
	 * caller. Neither stream is closed here.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size=1024;
		byte[] bytes=new byte[buffer_size];
		for(;;) {
			int count=is.read(bytes, 0, buffer_size);
			if(count==-1)
				break;
			os.write(bytes, 0, count);
		}
	}

	public static String logToString() throws IOException {
		// Decodes the file's bytes with the platform default charset; throws if no log has been
		// written yet.
		return new String(readFile(logPath + logFileName));
	}

	/**
	 * Each call reopens the file in append mode and adds one line; failures are printed or logged,
	 * never thrown, so logging can't break its caller.
	 */
	public static void logToFile(String message) {

		File logFile = new File(logPath);
		if (!logFile.exists()) logFile.mkdirs();

		logFile = new File(logFile, logFileName);

		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				Log.e(Commons.TAG, "Error creating file: " +e.toString());	
			}
		}
		try {
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
				buf.append(message);
				buf.newLine();
				buf.flush();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
