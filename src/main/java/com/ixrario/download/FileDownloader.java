/*
 * The constructor makes one blocking probe to learn the size. download then presizes the target
 * file and runs one thread per byte range, each thread with its own connection and
 * RandomAccessFile. The threads share the progress counter and the listener under this object's
 * lock.
 */
package com.ixrario.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into saveDir, under the file name of the url, in threadNum parts fetched in
 * parallel with Range requests. Everything here blocks: call it from a background thread.
 */
public class FileDownloader {
	private final String downloadUrl;
	private final File saveDir;
	private final int threadNum;
	/**
	 * Content-Length from the probe: it stays 0 after a non-200 status or an IOException, and is
	 * -1 when the server sends no length.
	 */
	private int fileSize;
	private int downloadSize;
	/**
	 * Written by the part threads; if several fail, the one written last is thrown.
	 */
	private Exception error;

	/**
	 * Asks the server for the file size (Content-Length); it stays 0 if that fails.
	 */
	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum) {
		this.downloadUrl = downloadUrl;
		this.saveDir = saveDir;
		this.threadNum = threadNum;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			if (conn.getResponseCode() == 200) {
				fileSize = conn.getContentLength();
			}
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Reports the cumulative byte count after each block; the last report equals the file size.
	 */
	public void download(final DownloadProgressListener listener) throws Exception {
		if (fileSize <= 0) {
			throw new IOException("unknown file size: " + downloadUrl);
		}
		String path = new URL(downloadUrl).getPath();
		final File saveFile = new File(saveDir, path.substring(path.lastIndexOf('/') + 1));
		saveDir.mkdirs();
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		// Sizing the file first lets each thread seek to its own start before the other ranges
		// exist.
		raf.setLength(fileSize);
		raf.close();

		// Ceiling division: 10 bytes over 3 threads gives a block of 4, so the ranges are 0-3, 4-7
		// and 8-9.
		int block = (fileSize + threadNum - 1) / threadNum;
		Thread[] threads = new Thread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			final int start = i * block;
			final int end = Math.min(fileSize, start + block) - 1;
			threads[i] = new Thread() {
				@Override
				public void run() {
					try {
						downloadPart(saveFile, start, end, listener);
					} catch (Exception e) {
						error = e;
					}
				}
			};
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		if (error != null) {
			throw error;
		}
	}

	private void downloadPart(File saveFile, int start, int end, DownloadProgressListener listener)
			throws IOException {
		// With more threads than bytes, later ranges start past the end and are skipped: 5 bytes
		// on 4 threads gives a block of 2, so the fourth range is 6-4.
		if (start > end) {
			return;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
		InputStream in = conn.getInputStream();
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		raf.seek(start);
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			raf.write(buffer, 0, len);
			// The lock keeps the total exact and the reported values increasing across threads.
			synchronized (this) {
				downloadSize += len;
				listener.onDownloadSize(downloadSize);
			}
		}
		raf.close();
		in.close();
		conn.disconnect();
	}
}
