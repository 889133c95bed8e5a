/*
 * Static helpers shared across the app: null-tolerant string tests, number parsing with fallback
 * values, size and time formatting, stream copying, a small CSV line splitter, view measuring, and
 * image loading from project files. The time helpers treat a long as milliseconds since local
 * midnight, and convert it by adding or subtracting the epoch value of java.sql.Time(0, 0, 0). The
 * two image loaders share one flow. They strip a leading "./", open the file through the activity,
 * and optionally decode the bounds first so calculateInSampleSize can pick a downscale factor. On
 * any failure they fall back to a default resource.
 */
package ims.mobile.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import ims.mobile.common.archive.ArchiveCryptInputStream;
import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {
	
	/**
	 * Delegates to View.generateViewId, which hands out ids that do not clash with
	 * resource-generated view ids.
	 */
	public static int generateViewId() {
		return Utils.generateViewIdWrap();
	}

    private static int generateViewIdWrap() {
    	return View.generateViewId();
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	public static boolean isEmpty(String input) {
		if(input == null) {
			return true;
		} else {
			// Whitespace-only input counts as empty, so "  " gives true.
			return input.trim().length() == 0;
		}
	}
	
	public static boolean isNotEmpty(String input) {
		return !isEmpty(input);
	}
	
	public static boolean equalsWithNull(Object o1, Object o2) {
		boolean equal;
		// Two nulls are equal; otherwise a single null is unequal, and equals is only called on a
		// non-null o1.
		if ((o1 == null) && (o2 == null))
			equal = true;
		else if ((o1 == null) && (o2 != null))
			equal = false;
		else if ((o1 != null) && (o2 == null))
			equal = false;
		else equal = o1.equals(o2);
		return equal;
	}

	public static String getBytesHumanReadable(long bytes) {
		// Thresholds are strict, so exactly 1024 gives "1024 bytes", while 1536 gives 1536/1024 =
		// "1.5 KB".
		if(bytes > 1024L*1024L*1024L*1024L) {
			return (new DecimalFormat("#,###,###,###.#")).format((double)bytes / (1024.0*1024.0*1024.0*1024.0)) + " TB";
		} else if(bytes > 1024L*1024L*1024L) {
			return (new DecimalFormat("#,###,###,####.#")).format((double)bytes / (1024.0*1024.0*1024.0)) + " GB";
		} else if(bytes > 1024L*1024L) {
			return (new DecimalFormat("#,###,###,####.#")).format((double)bytes / (1024.0*1024.0)) + " MB";
		} else if(bytes > 1024L) {
			return (new DecimalFormat("#,###,###,####.#")).format((double)bytes / 1024.0) + " KB";
		} else {
			return String.valueOf(bytes) + " bytes";
		}
	}

	public static int getPixels(Context cntx, int dps) {
		float scale = 0;
		try {
			scale = cntx.getResources().getDisplayMetrics().density;
		} catch(Exception e) {
			DebugMessage.println(e);
			// Without display metrics the dp value is returned unscaled.
			return dps;
		}
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, which is 5.
		return (int) ((dps * scale) + 0.5f);
	}

	public static String genUID(Activity a) {
		return new RandomGUID(a).valueAfterMD5;
	}
	
	public static String cut(String s, int max_length) {
		if (s.length() > max_length) {
			// The result is exactly max_length characters including the ellipsis:
			// cut("abcdefghij", 8) gives "abcde...".
			return (s.substring(0, max_length - 3)) + "...";
		} else {
			return s;
		}
	}

	public static int random(int top) {
		// Result ranges over 0..top inclusive, since floor of a value in [0, top+1) is taken.
		return (int) Math.floor(Math.random()*(top+1));
	}

	public static String replace(String str, String pattern, String replace) {
		if (str==null||pattern==null||replace==null)  throw new NullPointerException();
		        int s = 0;
		        int e = 0;
		        String result = "";
		        boolean changed = false;
		        // Scans left to right and does not rescan replaced text, so replacing "a" with
		        // "aa" terminates.
		        while ((e = str.indexOf(pattern, s)) >= 0) {
		                result = result + str.substring(s, e) + replace;
		                s = e + pattern.length();
		                changed = true;
		        }
		        // With no match the original string object is returned unchanged.
		        if (changed) 
		        {
		                result = result + str.substring(s, str.length()); 
		                str = result;
		        }

		        return str;
	}

	public static String killNull(String str) {
		return killNull(str, "");
	}

	public static int StrToInt(String s) {
		return StrToInt(s, -1);
	}

	public static int StrToInt(String s, int default_value) {
		try {
			return Integer.parseInt(s);
		} catch(Exception e) {
			// Null and unparsable input both land here via the caught exception.
			return default_value;
		}
	}

	public static Integer StrToIntObj(String s) {
		try {
			return Integer.parseInt(s);
		} catch(Exception e) {
			return null;
		}
	}

	public static long StrToLong(String s) {
		try {
			return Long.parseLong(s);
		} catch(Exception e) {
			return -1;
		}
	}

	public static Long StrToLongObj(String s) {
		try {
			return Long.parseLong(s);
		} catch(Exception e) {
			return null;
		}
	}

	public static double StrToDouble(String s) {
		return StrToDouble(s, -1);
	}

	public static double StrToDouble(String s, double default_value) {
		try {
			return Double.parseDouble(s);
		} catch(Exception e) {
			return default_value;
		}
	}

	public static Double StrToDoubleObj(String s) {
		try {
			return Double.parseDouble(s);
		} catch(Exception e) {
			return null;
		}
	}

	public static long stringToTime(String s) {
		long time = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			time = sdf.parse(s).getTime();
			// The parsed date falls on 1970-01-01 local time, so subtracting local midnight of
			// that day leaves the time of day: "01:00:00" gives 3600000. A parse failure returns
			// 0.
			time = time - (new Time(0, 0, 0)).getTime();
		} catch (ParseException e) {
			DebugMessage.println(e);
		}
		return time;
	}

	public static String timeCurrToString(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		// Interprets time as an epoch instant and shows its local time of day, unlike
		// timeToString(long), which expects a midnight offset.
		return sdf.format(new java.util.Date(time));
	}
	
	public static String timeMilisCurrToString(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
		return sdf.format(new java.util.Date(time));
	}
	
	public static String timeToString(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		// Inverse of stringToTime: adds the offset back onto local midnight, so 3600000 formats as
		// "01:00:00".
		return sdf.format(new Time((new Time(0,0,0)).getTime() + time));
	}

	public static String timeToString(java.sql.Time time) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return sdf.format(time);
	}

	public static String timestampToString(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new java.util.Date(time));
	}

	public static void copy(InputStream is, OutputStream os) throws IOException {
		copy(is, os, new byte[1024 * 1024]); // 1 MB buffer
	}

	public static void copy(InputStream is, OutputStream os, byte[] buf) throws IOException {
		int nread;
		// Reads until read returns 0 or -1; neither stream is closed here, so the caller keeps
		// ownership.
		while ((nread = is.read(buf)) > 0) {
			os.write(buf, 0, nread);
		}
	}

	public static String killNull(String str, String def) {
		if(str == null) {
			return(def);
		} else {
			return(str);
		}
	}

	public static ArrayList<String> getCSVColumnsForLine(String line) {
		ArrayList<String> columns = new ArrayList<String>();
		String column = "";
		// state 0 means outside quotes and 1 inside. Semicolons split columns only outside quotes,
		// and a doubled quote inside quotes yields one literal quote. Example: a;"b;c";"d""e"
		// gives [a, b;c, d"e].
		int state = 0;
		for(int i = 0; i < line.length(); i++) {
			if(state == 0 && line.charAt(i) == '"') {
				state = 1;
			} else if(state != 0 && line.charAt(i)=='"' && i < line.length()-1 && line.charAt(i+1)=='"') {
				column = column + "\"";
				i++;
			} else if(state != 0 && line.charAt(i)=='"') {
				state = 0;
			} else if(state != 0 && line.charAt(i)==';') {
				column = column + ";";
			} else if(state == 0 && line.charAt(i)==';') {
				columns.add(column);
				column = "";
			} else {
				column = column + line.charAt(i);
			}
		}
		// A trailing empty column is dropped, so "a;" gives only [a].
		if(!column.equals("")) {
			columns.add(column);
		}
		return columns;
	}
	
    public static int measureWidth(View view) {
    	// UNSPECIFIED specs let the view report its natural size; this overwrites the view's
    	// previously measured dimensions.
    	view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    	return view.getMeasuredWidth();
    }
    
    public static int measureHeight(View view) {
    	view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    	return view.getMeasuredHeight();
    }
    
    public static ArrayList<String> extractValues(String valueList, String deliminator){
    	 // Each character of deliminator is a separate delimiter, and empty tokens are skipped, so
    	 // "a,,b" with "," gives [a, b].
    	 StringTokenizer selTokens = new StringTokenizer(valueList,deliminator);
    	 ArrayList<String> arr = new ArrayList<String>();
    	 while (selTokens.hasMoreTokens()) {
    		 arr.add(selTokens.nextToken());
    	 }
    	 return arr;
    }
    
    public static String arrayToStr(String[] array, String deliminator) {
    	String s = "";
    	for(int i = 0; i < array.length; i++) {
    		// Every element is followed by the delimiter, including the last: {"a","b"} with ","
    		// gives "a,b,".
    		s = s + array[i] + deliminator;
    	}
    	return s;
    }

    
    public static float percentToFloat(String percentSize, float def) {
    	if (percentSize.endsWith("%")) {
			percentSize = percentSize.substring(0, percentSize.length()-1);
		}

		// "50%" gives 0.5. Text that is not a whole number, or is negative, returns def.
		if (Utils.StrToInt(percentSize)>=0) {
			return (float)Utils.StrToInt(percentSize) * 1.0f / 100.0f;
		} else {
			return def;
		}
    }	
    
    public static Drawable getDrawableFromAssets(ProjectActivity a, String file_name, int default_resource, int target_width, int target_height) {
		Drawable cur_d = null;
		// For projects whose implementation version is below 1.1, the image is decoded directly at
		// full size and the target dimensions are ignored.
		boolean version_prev_11 = (ProjectActivity.This != null && ProjectActivity.This.getImplVersion() < 1.1);
		InputStream is = null;
		try {
			if (file_name.startsWith("./") || file_name.startsWith(".\\")) {
				file_name = file_name.substring(2);
			}
			is = a.openProjectFile(file_name);
			if (version_prev_11) {
	    		cur_d = new BitmapDrawable(a.getResources(), is);
	    	} else {
				TypedValue value = new TypedValue();
				value.density = 0;
	    		BitmapFactory.Options options = null;
	    		// Downscaling only happens when at least one target dimension is positive;
	    		// otherwise options stays null and a full-size decode follows.
	    		if(target_width > 0 || target_height > 0) {
	    			options = new BitmapFactory.Options();
	    			options.inJustDecodeBounds = true;
	    			// first pass only reads the image size
	    			Drawable.createFromResourceStream(a.getResources(), value, is, null, options);
	    			try {
						// The second decode must start from the first byte again; a project file
						// stream cannot reset, so it is opened again.
						is.reset();
					} catch (IOException e) {
						is.close();
						is = a.openProjectFile(file_name);
					}
	    			options.inJustDecodeBounds = false;
	    			// Uses the outWidth and outHeight filled in by the bounds-only pass.
	    			options.inSampleSize = Utils.calculateInSampleSize(options, target_width, target_height);
	    		}
				cur_d = Drawable.createFromResourceStream(a.getResources(), value, is, null, options);
	    	}
		} catch(Throwable e) {
			DebugMessage.println("Image " + file_name + " load failed: " + e.getMessage(), DebugMessage.WARNING);
			if(e instanceof OutOfMemoryError && ProjectActivity.This != null) {
				ProjectActivity.This.alert("Image " + file_name + " too big to display on this device");
			}
			// -1 means no fallback image; cur_d then stays null.
			if(default_resource != -1) {
				try {
					cur_d = ContextCompat.getDrawable(a, default_resource);
				} catch(Exception ex) {
					
				}
			}
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(IOException ioe) {
					
				}
			}
		}
		return cur_d;
	}

    public static Bitmap getBitmapFromAssets(ProjectActivity a, String file_name, int default_resource, int target_width, int target_height) {
		Bitmap cur_d = null;
		// Same flow as getDrawableFromAssets, but it returns a Bitmap and falls back to
		// BitmapFactory.decodeResource.
		boolean version_prev_11 = (ProjectActivity.This != null && ProjectActivity.This.getImplVersion() < 1.1);
		InputStream is = null;
		try {
			if (file_name.startsWith("./") || file_name.startsWith(".\\")) {
				file_name = file_name.substring(2);
			}
			is = a.openProjectFile(file_name);
			if (version_prev_11) {
	    		cur_d = new BitmapDrawable(a.getResources(), is).getBitmap();
	    	} else {
				TypedValue value = new TypedValue();
				value.density = 0;
	    		BitmapFactory.Options options = null;
	    		if(target_width > 0 || target_height > 0) {
	    			options = new BitmapFactory.Options();
	    			options.inJustDecodeBounds = true;
	    			// first pass only reads the image size
	    			BitmapFactory.decodeResourceStream(a.getResources(), value, is, null, options);
	    			try {
						// The bounds pass consumed the stream; if reset is unsupported, the file
						// is opened again so the full decode starts from the first byte.
						is.reset();
					} catch (IOException e) {
						is.close();
						is = a.openProjectFile(file_name);
					}
	    			options.inJustDecodeBounds = false;
	    			options.inSampleSize = Utils.calculateInSampleSize(options, target_width, target_height);
	    		}
				cur_d = BitmapFactory.decodeResourceStream(a.getResources(), value, is, null, options);
	    	}
		} catch(Throwable e) {
			DebugMessage.println("Image " + file_name + " load failed: " + e.getMessage(), DebugMessage.WARNING);
			if(e instanceof OutOfMemoryError && ProjectActivity.This != null) {
				ProjectActivity.This.alert("Image " + file_name + " too big to display on this device");
			}
			if(default_resource != -1) {
				try {
					cur_d = BitmapFactory.decodeResource(a.getResources(), default_resource);
				} catch(Exception ex) {
					
				}
			}
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(IOException ioe) {
					
				}
			}
		}
		return cur_d;
	}
    
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image with a 1000x750 request has halves 2000x1500. The factor
        // doubles to 2, then stops because 1500/2 is not above 750, so 2 is returned. A target of
        // 0 in one dimension leaves the other dimension to bound the loop.
        if ((reqHeight >= 0 && height > reqHeight) || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
    	if(inSampleSize > 1) {
    		DebugMessage.println("req:" + reqWidth + "x" + reqHeight + " img:" + width + "x" + height + " inSampleSize:" + inSampleSize);
    	}
        return inSampleSize;
    }

	public static String prepareStringToJS(String str) {
		// Backslashes are escaped first so the backslashes added by the later replacements are not
		// doubled again.
		str = Utils.replace(str, "\\", "\\\\");
		str = Utils.replace(str, "\n", "\\n");
		str = Utils.replace(str, "\r", "\\r");
		str = Utils.replace(str, "\"", "\\\"");
		return str;
	}

	public static Time getTime(long time) {
		// Same offset rule as timeToString(long): time is milliseconds after local midnight.
		return new Time((new Time(0, 0, 0)).getTime() + time);
	}

	public static long getLong(Time time) {
		return time.getTime() - (new Time(0, 0, 0)).getTime();
	}
	
	public static int rgb2int(int r, int g, int b) {
		// Each channel is masked to 8 bits, with no alpha: (255, 128, 0) gives 0xFF8000.
		return ((r&0xFF) << 16 | (g&0xFF) << 8 | b&0xFF);
	}

	public static void writeFileToLog(CadasActivity a, String fileType, String fileDir, String fileName) {
		InputStream is = null;
		BufferedReader input = null;
		try {
			FileContent fc = new FileContent(a, fileType);
			is = fc.getFileInputStream(fileDir, fileName);
			// Files with these extensions are read through an ArchiveCryptInputStream before being
			// decoded as text.
			if (fileName.endsWith(".xmls") || fileName.endsWith(".dats")) {
				is = new ArchiveCryptInputStream("ARCHIVE_PASSWORD_PLACEHOLDER", is);
			}
			input = new BufferedReader(new InputStreamReader(is));
			String line = "";
			// Each line of the file is logged at INFO level; exceptions are only logged, not
			// thrown.
			while((line = input.readLine()) != null) {
				DebugMessage.println(line, DebugMessage.INFO);
			}
		} catch(Exception e) {
			DebugMessage.println(e);
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(Exception e2) {
					
				}
			}
			
			if(input != null) {
				try {
					input.close();
				} catch(Exception e2) {
					
				}
			}
		}
		
		
	}
}
