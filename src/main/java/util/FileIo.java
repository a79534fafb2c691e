/*
 * Static file utilities built on java.io and Android's MimeTypeMap. They format byte counts for
 * display and detect content types. They also read and write whole files, copy streams with an
 * optional size cap, search a directory tree for a file name, and copy or move files. Most
 * failures are reported as null or false and logged, not thrown. Stream-based helpers release
 * their streams through close, which ignores null and logs close errors.
 */
package util;

import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.briveza.extra.BoolRef;
import com.briveza.extra.StringRef;
import com.briveza.log.UcLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Formatter;
import java.util.Locale;

import util.filetypes.FileSignaturesCollection;

public abstract class FileIo {
	/**
	 * Counts up to 9999 stay in bytes. Above that, each step divides by 1024, and fewer decimals
	 * are used as the value grows, so about four digits show. For example, 10000 gives 9.765625,
	 * shown as "9.766 K", and 2000000 passes 1000 K and becomes "1.907 M". The decimal separator
	 * follows the default locale.
	 */
	public static String formatSize(long size) {
		if (size <= 9999) {
			return String.valueOf(size) + " B";
		}
		
		StringBuilder sb = new StringBuilder();
		Formatter f = new Formatter(sb, Locale.getDefault());
		
		double d = size;
		d /= 1024.0; 
		if (d < 10) {
			f.format("%.3f K", d);
		} else if (d < 100) {
			f.format("%.2f K", d);
		} else if (d < 1000) {
			f.format("%.1f K", d);
		} else {
			d /= 1024.0;
			if (d < 10) {
				f.format("%.3f M", d);
			} else if (d < 100) {
				f.format("%.2f M", d);
			} else if (d < 1000) {
				f.format("%.1f M", d);
			} else {
				d /= 1024.0; 
				if (d < 10) {
					f.format("%.3f G", d);
				} else if (d < 100) {
					f.format("%.2f G", d);
				} else if (d < 1000) {
					f.format("%.1f G", d);
				} else {
					d /= 1024.0; 
					if (d < 10) {
						f.format("%.3f T", d);
					} else if (d < 100) {
						f.format("%.2f T", d);
					} else {
						f.format("%f T", d);
					}
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Resolve content type by file extension or file signature
	 */
	public static String getContentType(String sFile) {
		if (sFile == null) return null;
		
		String ct = null;

		// The extension is taken from the path as a URL. The file header is read only when no MIME
		// type is known for that extension.
		String ext = MimeTypeMap.getFileExtensionFromUrl(sFile);
		ct = FileIo.getContentTypeByExtension(ext);
		if (ct != null && ct.length() > 0) {
			return ct;
		}

		// Get file signature
		final String unknownFmt = "Unknown file (%s): %s";
		FileInputStream fs = null;
		byte[] buffer = null;
		try {
			fs = new FileInputStream(new File(sFile));
			FileSignaturesCollection sc = FileSignaturesCollection.shared();
			// Exactly as many bytes are read as the signature table needs. On a shorter file,
			// read() returns -1, which is stored as the byte -1.
			buffer = new byte[sc.getRequiredByteLength()];
			for (int i = 0; i < buffer.length; i += 1) {
				buffer[i] = (byte) fs.read();
			}

			ct = sc.matchContentType(buffer);
			if (ct != null && ct.length() > 0) {
				return ct;
			}
			UcLog.d("getContentType", String.format(unknownFmt, ext, StringUtil.toHexString(buffer)));
		} catch (Exception e) {
			UcLog.ex(e);
			// A missing file or a read error gives the same generic type as an unmatched
			// signature.
			return "application/octet-stream";
		} finally {
			close(fs);
		}

		return "application/octet-stream";
	}

	public static String getContentTypeByExtension(String ext) {
		if (ext == null || ext.length() <= 0) {
			return null;
		}

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		return mime.getMimeTypeFromExtension(ext);
	}
	
	/**
	 * Returns null if the file is missing, if one read fills fewer bytes than the file length, or
	 * on an IOException.
	 */
	public static byte[] readAll(File file) {
		if (!file.exists()) {
			return null;
		}
		
		InputStream is;
        byte[] bytes;
        
		bytes = new byte[(int) file.length()];
		try {
			is = new FileInputStream(file);
			try {
				return is.read(bytes) == bytes.length ? bytes : null;
			} finally {
				is.close();
			}
		} catch (IOException e) {
		}
		
		return null;
	}
	
	/**
	 * Skips null and logs close failures, so callers can use it in finally blocks without a second
	 * exception.
	 */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				Log.e("FileIo", "close", e);
			}
		}
	}
	
	public static boolean copyStream(InputStream in, OutputStream out, boolean bCloseStreams) {
		return copyStream(in, out, bCloseStreams, -1, null, null);
	}
	
	/**
	 * Copies in 32 KiB chunks until read returns 0 or -1. The limit is enforced only when
	 * positive. A chunk is written before it is counted, so with a limit of 40000 the second
	 * 32768-byte chunk is still written, n becomes 65536, and the copy then stops with false. An
	 * IOException also gives false, with its text in errMsg.
	 */
	public static boolean copyStream(InputStream in, OutputStream out, boolean bCloseStreams,
			int limit, 
			BoolRef bSizeExceeded,
			StringRef errMsg) {
		boolean result  = true;
		
		int b;
		int n = 0; 
		byte[ ] buf = new byte[32*1024];
		try {
			while((b = in.read(buf)) > 0) {
				out.write(buf, 0, b);
				
				if (limit > 0) {
					n += b;
					if (n > limit) {
						if (bSizeExceeded != null) bSizeExceeded.val = true;
						if (errMsg != null) errMsg.val = "Size limit exceeded: " + limit;
						result = false;
						break;
					}
				}
			}
		} catch (IOException ex) {
			if (errMsg != null) errMsg.val = ex.toString();
			result = false;
		} finally {
			if (bCloseStreams) {
				FileIo.close(in);
				FileIo.close(out);
			}
		}
		
		return result;
	}
	
	public static String find(String pattern, boolean ignoreCase) {
		return find(pattern, ignoreCase, null);
	}
	
	public static String find(String pattern, boolean ignoreCase, File path) {
		// A null path falls back to external storage. The path is then canonicalized, and the
		// original is kept if that fails.
		if (path == null) path = Environment.getExternalStorageDirectory();
		
		try {
			path = path.getCanonicalFile();
		} catch (Exception e) {}
		if (path == null) return null;

		return find(path, pattern, ignoreCase);
	}
	
	/**
	 * Depth-first search that returns the absolute path of the first file whose name matches, in
	 * listFiles order. It skips any directory whose canonical form differs from itself, such as a
	 * symbolic link, which keeps the walk out of link cycles.
	 */
	private static String find(File path, String pattern, boolean ignoreCase) {
		File[] part = path.listFiles();
		if (part == null) return null;
		
		for (int i = 0 ; i < part.length ; i += 1) {
			File elem = part[i];
			
			if (elem.isDirectory()) {
				try {
					if (!elem.equals(elem.getCanonicalFile())) {
						continue;
					}
				} catch (Exception e) {
					continue;
				}
				
				String spath = find(elem, pattern, ignoreCase);
				if (spath != null) return spath;
			} else {
				String sname = elem.getName();
				if (ignoreCase) {
					if (sname.equalsIgnoreCase(pattern)) {
						return elem.getAbsolutePath();
					}
				} else {
					if (sname.equals(pattern)) {
						return elem.getAbsolutePath();
					}
				}
			}
		}
		return null;
	}
	
	public static boolean copy(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		boolean bResult = false;
		
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			// Passes false because the streams are closed here in finally, even if the output
			// stream fails to open.
			bResult = copyStream(in, out, false);
		} catch (IOException e) {
			Log.w("FileIo.copy", e);
			bResult = false;
		} finally {
			close(in);
			close(out);
		}
		return bResult;
	}
	
	/**
	 * Any existing destination is deleted first. If rename fails, the file is copied and the
	 * source deleted, so true after a copy means the source delete also succeeded.
	 */
	public static boolean move(File src, File dst) {
		if (dst.exists()) {
			dst.delete();
		}
		if (src.renameTo(dst)) {
			return true;
	    } else {
	        if (!copy(src,dst)) {
	        	return false;
	        } else {
	            return src.delete();
	        }
	    }
	}
	
	/**
	 * Returns false if either argument is null or if writing fails. FileWriter uses the platform
	 * default charset.
	 */
	public static boolean writeToFile(File file, String s) {
		boolean ok = true;
		if (s != null && file != null) {
			try {
				BufferedWriter writer = new BufferedWriter(new FileWriter(file));
				try {
					writer.write(s);
				} finally {
					writer.close();
				}
				ok = true;
			} catch (Exception e) {
				UcLog.ex(e);
				ok = false;
			}
		} else {
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Lines are rejoined with '\n', so CRLF endings become LF and a trailing newline is dropped.
	 */
	public static String readFromFile(File file) {
		if (file != null && file.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						if (sb.length() > 0) sb.append('\n');
						sb.append(line);
					}
					return sb.toString();
				} finally {
					close(reader);
				}
			} catch (Exception e) {
				UcLog.ex(e);
				return null;
			}
		}
		return null;
	}
}
