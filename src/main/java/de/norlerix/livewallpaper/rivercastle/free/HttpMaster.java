/*
 * Fetches a URL's content as text, as a saved file or as bytes, and checks with a HEAD request
 * whether a URL answers with status 200. The public text and file methods catch every exception,
 * and downloadGetBytes catches IOException, so callers see failure only as a null or false return.
 * The private do-methods open url.openStream(), hand the stream to FileMaster and close it.
 * Downloads report their URL and success flag to AnalyticsMaster.trackServerDownload after
 * reading; downloadGetBytes reports even when opening or reading throws.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpMaster {
	
	@SuppressWarnings("unused")
	private final String html = "";
	
	private static final Runnable showUpdate = new Runnable() {
		  public void run() {

		  }
		};
	
		private final Handler mHandler;

		public HttpMaster(Handler handler)
		{
		   mHandler = handler;
		}
  
	
	
	/**
	 * Gives null both when the download fails and when the text contains the markup
	 * "<b>Warning</b>:", so a response carrying that warning is handled like a failed download.
	 */
	public static String downloadGetTextWarningCheck(Context context, String fileUrl) {
		String text = downloadGetText(context, fileUrl);
		if (text != null) {
			if (text.contains("<b>Warning</b>:")) {
				text = null;
			}
		}
		return text;
		
	}
  
	/**
	 * Any exception from doDownloadGetText, such as a malformed URL or an unreachable host, ends
	 * in null.
	 */
	public static String downloadGetText(Context context, String fileUrl) {
        String text = null;
		
        try {
            text = doDownloadGetText(context, fileUrl);
        } catch (Exception e) {
        	
        }
        
        return text;
	}  
	
	/**
	 * Returns false on any exception, otherwise the result of FileMaster.saveFile.
	 */
	public static boolean downloadSaveFile(Context context, String fileUrl, String fileName) {
        boolean ok = false;
		
        try {
            ok = doDownloadSaveFile(context, fileUrl, fileName);
        } catch (Exception e) {
        	;
        }
        
        return ok;
	}
	
	private static boolean doDownloadSaveFile(Context context, String fileUrl, String fileName) throws IOException {
        boolean ok = false;
    	URL url = new URL(fileUrl);
    	InputStream istream = url.openStream();
    	
    	ok = FileMaster.saveFile(context,istream,fileName);
    	
    	istream.close();
    	AnalyticsMaster.trackServerDownload(fileUrl, ok);
    	
		return ok;
	}
	
	private static String doDownloadGetText(Context context, String fileUrl) throws IOException {
    	String text = null;
    	URL url = new URL(fileUrl);
    	InputStream istream = url.openStream();
    	text = FileMaster.loadText(context, istream);
    	istream.close();
    	AnalyticsMaster.trackServerDownload(fileUrl, text != null);
    	return text;
}
	
    /*****************
	 * returns null if network not available or file server is host not availabe or file not found
	 *******************/
	public static byte[] downloadGetBytes(Context context, String fileUrl) {
    	byte[] ret = null;
    	boolean ok = false;
    	InputStream istream = null;
        try {
        	URL url = new URL(fileUrl);
        	istream = url.openStream();
        	// getByteArray gives null when reading fails, so analytics records false for any
        	// IOException from open or read.
        	ret = FileMaster.getByteArray(context, istream);
        	ok = ret != null;
        } catch (IOException eMal) {
        	
        } finally {
        	try {
	        	if (istream != null) {
					istream.close();
	        	}
			} catch (IOException e) {
			}
        }
        AnalyticsMaster.trackServerDownload(fileUrl, ok);
        
        return ret;
    }  
	
	/**
	 * Redirects are not followed, so a 3xx answer counts as not existing; only status 200 gives
	 * true, and other codes or any exception give false.
	 */
	public static boolean exists(String fileUrl) {
		boolean result = false;
		
		try {
		    HttpURLConnection con =
		      (HttpURLConnection) new URL(fileUrl).openConnection();
		    con.setInstanceFollowRedirects(false);
		    con.setRequestMethod("HEAD");
		    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    	result = true;
		    }
		  }
		  catch (Exception e) {
			  ;
		  }
		
		return result;
	}

}
