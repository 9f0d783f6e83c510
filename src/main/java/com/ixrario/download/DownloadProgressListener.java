/*
 * Callback through which the downloader reports progress sizes.
 */
package com.ixrario.download;

public interface DownloadProgressListener {
	  public void onDownloadSize(int size);
}
