/*
 * Writes tagged debug lines to Logcat and, when a log file is open, also appends them to debug.log
 * in the activity's logs directory through an in-memory cache. All state is static and shared: out
 * is the open file stream, cache holds text not yet written, and DEBUG holds the per-type
 * switches. setLogFile or initAfterSynchro must open the file before anything reaches disk; before
 * that, and after close, messages go only to Logcat. Each print or println formats the message
 * with time, caller and type, sends it to Logcat at a level chosen by type, and adds it to the
 * cache. The cache is flushed to the file once it grows past 1024 characters.
 */
package ims.mobile.common;

import android.util.Log;

import ims.mobile.info.DebugFragment;
import ims.mobile.main.CadasActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class is used for writing debug messages to log file.
 *
 */
public class DebugMessage {
	/*
	 * debug types
	 */
	public static final int NOTYPE = 0;
	public static final int MESSAGE = 1; // just message
	public static final int ERROR = 2; // error (by use)
	public static final int WARNING = 3; // warning
	public static final int EXCEPTION = 4; // exception
	public static final int TIMESTAMP = 5;
	public static final int PACKAGE = 6;
	public static final int METHOD = 7;
	public static final int CLASS = 8;
	public static final int INFO = 9;
	public static final int LINE = 10;

	public static final String TAG = "ims.mobile";
	/**
	 * This is the size of DEBUG; the methods that take a type ignore any type outside 0 to 10.
	 */
	private static final int NUM_TYPES = 11;
	public static final String LOGFILE = "debug.log";

	/**
	 * Indexed by the type constants; TIMESTAMP, CLASS, METHOD and LINE switch parts of the prefix
	 * in FormatMessage rather than a kind of message.
	 */
	private static boolean DEBUG[] = { true, // NONE - standard message
			true, // MESSAGE
			true, // ERROR
			true, // WARNING
			true, // EXCEPTION
			true, // TIMESTAMP
			true, // PACKAGE
			true, // METHOD
			true, // CLASS
			true, // INFO
			true // LINE
	};

	private static OutputStream out;
	/**
	 * Holds text that has been logged but not yet written; only writeCache empties it.
	 */
	private static String cache = "";

	/**
	 * Returns true if log File is open.
	 *
	 * @return
	 *
	 */
	public static boolean isLogFile() {
		return out != null;
	}

	public static void setLogFile(CadasActivity ca) {
		Log.d(TAG, "setLogFile ca:" + (ca != null ? ca.getClass().getName() : null) + " out:" + (out !=null));

		// Pending text is written before the old stream closes, so nothing cached is lost when the
		// log is reopened or closed.
		if (out != null) {
			try {
				writeCache();
			} finally {
				if (out != null) {
					try {
						out.close();
						out = null;
					}
					catch (IOException e) {
						/* already closing, so we do not care */
					}
				}
			}
		}

		// If close threw above, out is still set, and a second close is tried here.
		if (out != null) {
			try {
				out.close();
				out = null;
			} catch (IOException e) {
				/* closing, so we do not care */
			}
		}

		// A null activity only flushes and closes the log.
		if (ca == null) {
			return;
		}

		try {
			File f = new File(ca.getLogsDir(), LOGFILE);
			final long MAX_SIZE = 5242880;	// 1024*1024*5 - 5MB
			// A log over 5 MB (5,242,880 bytes) is renamed aside by makeCopy first, so when the
			// rename succeeds, the append stream below starts a new file.
			if(f.exists() && f.length() > MAX_SIZE) {
				makeCopy(ca);
			}
			out = new FileOutputStream(f, true);
			long ts = SystemClock.currentTimeMillis();
			out.write(("################## CADAS MOBI log started "+
				Utils.timestampToString(ts)+" ####################\n").getBytes());
			new DebugFragment(ca, 0).showInfo();
			new DebugFragment(ca, 1).showInfo();
			new DebugFragment(ca, 2).showInfo();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public static void initAfterSynchro(CadasActivity ca) {
		if (ca == null) {
			throw new IllegalArgumentException("ca cannot be null");
		}

		Log.d(TAG, "initAfterSynchro ca:" + (ca != null ? ca.getClass().getName() : null) + " out:" + (out !=null));

		if (out != null) {
			try {
				writeCache();
			} finally {
				if (out != null) {
					try {
						out.close();
						out = null;
					}
					catch (IOException e) {
						/* already closing, so we do not care */
					}
				}
			}
		}

		try {
			File f = new File(ca.getLogsDir(), LOGFILE);
			makeCopy(ca);
			// makeCopy renames only a log over 5 MB; a smaller log is truncated here because the
			// stream opens without append.
			out = new FileOutputStream(f, false);
			long ts = SystemClock.currentTimeMillis();
			out.write(("################## CADAS MOBI synchro eneded "+
				Utils.timestampToString(ts)+" ####################\n").getBytes());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private static void makeCopy(CadasActivity ca) {
		final long MAX_SIZE = 5242880;	// 1024*1024*5 - 5MB
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		long ts = SystemClock.currentTimeMillis();
		File f = new File(ca.getLogsDir(), LOGFILE);
		if(f.exists() && f.length() > MAX_SIZE) {
			try {
				// The rotated name adds "~" and a 14-digit yyyyMMddHHmmss time stamp to debug.log.
				File f2 = new File(ca.getLogsDir(), LOGFILE+"~"+df.format(new Date(ts)));
				Log.d(TAG, "file="+f2.getPath()+", size="+Utils.getBytesHumanReadable(f.length()));
				f.renameTo(f2);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Prints message out on line to LOG file if specified type is in debug.
	 *
	 * @param message
	 * @param type
	 *
	 */
	public static void print(String message, int type) {
		// Types outside 0 to 10 are dropped without any output.
		if (type < 0 || type >= NUM_TYPES) {
			return;
		}

		if (DEBUG[type]) {
			logToFile(FormatMessage(type, message), type);
		}
	}

	/**
	 * Prints message out on line to LOG file.
	 *
	 * @param message
	 *
	 */
	public static void print(String message) {
		if (DEBUG[NOTYPE]) {
			logToFile(FormatMessage(NOTYPE, message), NOTYPE);
		}
	}

	/**
	 * Prints message on new line to LOG file.
	 *
	 * @param message
	 *
	 */
	public static void println(String message) {
		// Unlike the typed overload, this does not check DEBUG[MESSAGE].
		logToFileln(FormatMessage(MESSAGE, message), MESSAGE);
	}

	/**
	 * Prints message with specified type on new line
	 *
	 * @param message
	 * @param type
	 *
	 */
	public static void println(String message, int type) {
		if (type < 0 || type >= NUM_TYPES) {
			return;
		}

		if (DEBUG[type]) {
			logToFileln(FormatMessage(type, message), type);
		}
	}

	/**
	 * @param exception
	 *
	 */
	public static void println(Throwable exception) {
		if (DEBUG[EXCEPTION]) {
			// The stack trace text starts with a newline, which ends the message line written just
			// before it.
			logToFile(FormatMessage(EXCEPTION,
					exception.getMessage()), EXCEPTION);
			logExceptionStackTrace(exception);
		}
	}

	/*
	 * Helpers
	 */
	private static String FormatMessage(int type, String message) {

		String typeStr = "";
		switch (type) {
			case MESSAGE:
				typeStr = "MESSAGE: ";
				break;

			case ERROR:
				typeStr = "ERROR: ";
				break;

			case INFO:
				typeStr = "INFO: ";
				break;

			case WARNING:
				typeStr = "WARNING: ";
				break;

			case EXCEPTION:
				typeStr = "EXCEPTION: ";
				break;
		}

		String timeStr = "";
		if (DEBUG[TIMESTAMP])
			timeStr = "["
					+ Utils.timeMilisCurrToString(SystemClock
					.currentTimeMillis()) + "] ";
		try {
			Exception e = new Exception();
			// Frame 0 is this method and frame 1 is the print or println that called it, so frame
			// 2 is the code that called DebugMessage; calling through one more helper would shift
			// this by one.
			StackTraceElement ste = e.getStackTrace()[2];
			// full class name, including package
			String className = ste.getClassName();
			// method name in class
			String methodName = ste.getMethodName();
			// line num
			int lineNum = ste.getLineNumber();

			// With all switches on, a line reads like "[time] pkg.Class.method (42) ERROR: text".
			return timeStr + (DEBUG[CLASS] ? className + "." : "")
					+ (DEBUG[METHOD] ? methodName + " " : "")
					+ (DEBUG[LINE] ? "(" + lineNum + ") " : " ") + typeStr
					+ message;
		} catch (Throwable ex) {
			// If the stack cannot be read, the caller details are replaced by NOSTACK.
			return timeStr + " NOSTACK: " + typeStr + message;
		}
	}

	private static void logToFile(String message, int type) {
		if (message == null)
			return;

		logCat(message, type);
		log(message);
	}

	private static void logToFileln(String message, int type) {
		if (message == null)
			return;

		logCat(message, type);
		log(message + "\n");
	}

	private static void logCat(String message, int type) {
		if (message == null)
			return;

		// Types without a case of their own, including TIMESTAMP through LINE, go to Logcat at
		// info level.
		switch (type) {
			case MESSAGE:
				Log.d(DebugMessage.TAG, message);
				break;

			case ERROR:
				Log.e(DebugMessage.TAG, message);
				break;

			case WARNING:
				Log.w(DebugMessage.TAG, message);
				break;

			case EXCEPTION:
				Log.e(DebugMessage.TAG, message);
				break;

			case NOTYPE:
			case INFO:
			default:
				Log.i(DebugMessage.TAG, message);
				break;
		}
	}

	private static void logExceptionStackTrace(Throwable e) {
		Log.e(TAG, e.getMessage(), e);
		String message = "\n" + Log.getStackTraceString(e);
		log(message);
	}

	private static synchronized void log(String message) {
		// While out is null nothing is cached, so text logged before the file opens never reaches
		// it.
		if (out == null)
			return;

		cache += message;

		// Writes happen in batches of just over 1024 characters, plus whatever remains when the
		// log is reopened or closed.
		if (cache.length() > 1024) {
			writeCache();
		}
	}

	private static synchronized void writeCache() {
		try {
			out.write(cache.getBytes());
			out.flush();
			cache = "";
		} catch (Exception e) {
			// On a write failure the stream is closed and dropped, so later messages go only to
			// Logcat; the cache keeps its text.
			Log.e(TAG, e.getMessage(), e);
			if (out != null) {
				try {
					out.close();
					out = null;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	public static synchronized void close() {
		Log.d(TAG, "Close "+LOGFILE);
		if (out != null) {
			// writeCache sets out to null when it fails, hence the second check before closing.
			writeCache();
			try {
				if(out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				cache = "";
				out = null;
			}
		}
	}
}
