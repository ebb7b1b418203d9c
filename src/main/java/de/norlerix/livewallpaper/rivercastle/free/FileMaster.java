/*
 * Reads and writes files in the app's private storage through Context, as UTF-8 text, raw bytes, a
 * copied stream or a decoded Bitmap. All methods but the stream saveFile are static synchronized,
 * so they lock the class and run one at a time. I/O errors are caught inside, so failure shows up
 * as null or false instead of an exception.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileMaster {

	private static Object fileIOSentinel = new Object();

	/**
	 * Charset name used by both the text writer and the text reader.
	 */
	private static String UTF8 = "utf8";

	public static synchronized void saveFile(Context context,
			String fileContentString, String fileName) {

		final int BUFFER_SIZE = 1024;
		FileOutputStream ostream = null;
		BufferedWriter bw = null;
		try {
			// MODE_PRIVATE replaces any existing content of the file.
			ostream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			bw = new BufferedWriter(new OutputStreamWriter(ostream, UTF8), BUFFER_SIZE);
			bw.append(fileContentString);
			bw.flush();
		} catch (IOException e) {
		} finally {
			// Closing the writer also closes the stream it wraps, so the second close does nothing
			// harmful.
			try {
				if (bw != null) {
					bw.close();	
				}
				if (ostream != null) {
					ostream.close();
				}
			} catch (IOException e) {
			}
		}		
	}

	public static synchronized boolean saveFile(Context context, byte[] data,
			String fileName) {
		boolean success = false;
		FileOutputStream fos = null;
		try {
			// The old file is deleted first, so a failed open leaves no old content under that
			// name.
			removeFile(context, fileName);
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(data);
			fos.flush();
			// True only after both write and flush succeed; a failure on close does not reset it.
			success = true;
		} catch (IOException e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return success;
	}

	/**
	 * The stream goes to a file of its own, which a rename puts in place of fileName in one step
	 * once the stream has ended; no lock is held, so a slow stream holds up no other load or save.
	 */
	public static boolean saveFile(Context context,
			InputStream istream, String fileName) {
		boolean success = false;
		FileOutputStream fos = null;
		File part = null;
		try {
			// The temp name starts with fileName and sits in the same files directory as the
			// target that getFileStreamPath gives.
			part = File.createTempFile(fileName, ".part", context.getFilesDir());
			fos = new FileOutputStream(part);
			byte[] data = new byte[1024];
			int count;
			while ((count = istream.read(data)) != -1) {
				fos.write(data, 0, count);
			}
			success = true;
		} catch (IOException e) {
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		if (success) {
			// Renames only after the whole stream has been copied.
			success = part.renameTo(context.getFileStreamPath(fileName));
		}
		// After a successful rename the temp path is gone and this delete does nothing; after a
		// failure it removes the partial copy.
		if (part != null) {
			part.delete();
		}
		return success;
	}		

	/**
	 * Returns every byte up to end of stream, or null on a read error; istream stays open for the
	 * caller to close.
	 */
	public static synchronized byte[] getByteArray(Context context,
			InputStream istream) {
		byte[] byteArray = null;		
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream(1024);
			byte[] data = new byte[1024];
			int count;
			while ((count = istream.read(data)) != -1) {
				bos.write(data, 0, count);
			}
			bos.flush();
			byteArray = bos.toByteArray();		
		} catch (IOException e) {
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
		}
		return byteArray;
	}

	public static synchronized Bitmap loadBitmap(Context context, String fileName) {
		Bitmap bitmap = null;
		FileInputStream istream = null;
		try {
			istream = context.openFileInput(fileName);			
			// decodeStream gives null when the data is not an image it can decode.
			bitmap = BitmapFactory.decodeStream(istream);
		} catch (IOException e) {
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}	

	public static synchronized String loadText(Context context, String fileName) {
		String text = null;
		FileInputStream istream = null;
		try {
			istream = context.openFileInput(fileName);			
			// Calls the synchronized overload from inside the class lock, which Java allows
			// because the lock is reentrant.
			text = FileMaster.loadText(context, istream);
		} catch (IOException e) {			
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e) {
				}
			}
		}
		return text;
	}		

	public static synchronized String loadText(Context context,
			InputStream istream) {
		String text = null;
		BufferedReader br;
		try {
			final int BUFFER_SIZE = 1024;
			br = new BufferedReader(new InputStreamReader(istream, UTF8), BUFFER_SIZE);
			String line = null;
			StringBuilder total = new StringBuilder();
			// readLine strips line endings and lines are joined with no separator, so "a\nb" comes
			// back as "ab".
			while ((line = br.readLine()) != null) {
				total.append(line);
			}
			text = total.toString();
		} catch (IOException e) {
		}
		return text;
	}

	public static synchronized boolean removeFile(Context context,
			String fileName) {
		// deleteFile returns false when no file was deleted.
		return context.deleteFile(fileName);
	}
}
