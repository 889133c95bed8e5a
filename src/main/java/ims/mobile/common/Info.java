/*
 * Static helpers that read display, time, camera, location, network, telephony, storage and
 * permission facts from Android system services. They share no state, and no call order is needed.
 * Most wrap the lookup in a try/catch that logs through DebugMessage and returns a placeholder
 * instead of throwing: "-", "UNKNOWN", -1, false or null. Several public methods fall back from
 * one source to another, such as IPv4 then IPv6, or wlan0 then eth0. getRevInfo joins many of the
 * results into one comma-separated line.
 */
package ims.mobile.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import ims.mobile.capi.R;
import ims.mobile.files.FileContent;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class Info {

	/**
	 * Only exact bucket values match a case, so a device at 420 dpi falls to the default and
	 * yields "420dpi". The long form formats the bucket's dpi number into a string resource, for
	 * example 160 for medium. DENSITY_400 has no resource and gives a literal in both forms. Any
	 * failure while reading the metrics logs and returns "-".
	 */
	public static String getDensity(Activity activity, boolean shortName) {
		DisplayMetrics metrics = new DisplayMetrics();
		try {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				return shortName ? "low" : activity.getString(R.string.info_density_low, DisplayMetrics.DENSITY_LOW);
			case DisplayMetrics.DENSITY_MEDIUM:
				return shortName ? "medium" : activity.getString(R.string.info_density_medium, DisplayMetrics.DENSITY_MEDIUM);
			case DisplayMetrics.DENSITY_TV:
				return shortName ? "tv" : activity.getString(R.string.info_density_tv, DisplayMetrics.DENSITY_TV);
			case DisplayMetrics.DENSITY_HIGH:
				return shortName ? "high" : activity.getString(R.string.info_density_high, DisplayMetrics.DENSITY_HIGH);
			case DisplayMetrics.DENSITY_400:
				return shortName ? "400" : "400dpi";
			case DisplayMetrics.DENSITY_XHIGH:
				return shortName ? "x.high" : activity.getString(R.string.info_density_xhigh, DisplayMetrics.DENSITY_XHIGH);
			case DisplayMetrics.DENSITY_XXHIGH:
				return shortName ? "xx.high" : activity.getString(R.string.info_density_xxhigh, DisplayMetrics.DENSITY_XXHIGH);
			case DisplayMetrics.DENSITY_XXXHIGH:
				return shortName ? "xxx.high" : activity.getString(R.string.info_density_xxxhigh, DisplayMetrics.DENSITY_XXXHIGH);
			default:
				return String.valueOf(metrics.densityDpi) + "dpi";
			}
		} catch (Exception e) {
			DebugMessage.println(e);
			return "-";
		}
	}

	public static String getScreenSize(Activity activity, boolean shortName) {
		// Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size class from the other
		// layout bits. An undefined size reaches the final branch, which logs the raw masked value
		// as a warning and returns "-". Unlike its neighbours, this method has no try/catch.
		if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			return shortName ? "xlarge" : activity.getString(R.string.info_screen_xlarge);
		else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
			return shortName ? "large" : activity.getString(R.string.info_screen_large);
		else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
			return shortName ? "normal" : activity.getString(R.string.info_screen_normal);
		else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
			return shortName ? "small" : activity.getString(R.string.info_screen_small);
		else {
			DebugMessage.println("screen:" + (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK), DebugMessage.WARNING);
			return "-";
		}
	}

	public static String getModel() {
		String model = Build.MODEL;
		// Falls back from MODEL to DEVICE to PRODUCT when a value is null or empty. PRODUCT is
		// returned as it is, even if it is empty too.
		if (model == null || model.equals("")) {
			model = Build.DEVICE;
			if (model == null || model.equals("")) {
				model = Build.PRODUCT;
			}
		}
		return model;
	}

	public static String currentTimeString() {
		try {
			// Formats the time from SystemClock.currentTimeMillis() with minute precision in the
			// default time zone. If formatting throws, Date.toString() of the same clock is used
			// instead.
			SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			return form.format(new Date(SystemClock.currentTimeMillis()));
		} catch (Exception e) {
			DebugMessage.println(e);
			return new Date(SystemClock.currentTimeMillis()).toString();
		}
	}

	public static boolean isCamera(Context context) {
		// Camera hardware alone is not enough: some installed activity must also answer
		// ACTION_IMAGE_CAPTURE.
		return isCameraAvailable(context) && isCameraIntentAvailable(context);
	}

	public static boolean isCameraAvailable(Context context) {
		return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && Camera.getNumberOfCameras() > 0);
	}

	@SuppressLint("InlinedApi")
	private static boolean isCameraIntentAvailable(Context context) {
		Intent take_picture_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// MATCH_DEFAULT_ONLY counts only activities that could handle the intent when it is
		// started without an explicit target.
		List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(take_picture_intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolves.size() > 0;
	}

	public static boolean isLocation(Context context) {
		// Reports true only when the location feature exists and a network is active or
		// connecting. GPS state is not checked here.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION) && isNetworkAvailable(context);
	}

	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// A null active network, as in airplane mode, means unavailable. Any Throwable, not
			// just Exception, also yields false.
			return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		} catch (Throwable e) {
			DebugMessage.println(e);
			return false;
		}
	}

	public static boolean isGpsEnabled(Context context) {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION) && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			DebugMessage.println(e);
			return false;
		}
	}

	public static boolean isRecordGranted(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	public static String getActiveConnetionType(Activity activity) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, getActiveNetworkInfo() returns null. The resulting
			// NullPointerException is caught, logged as an error, and "-" is returned.
			return connectivityManager.getActiveNetworkInfo().getTypeName();
		} catch (Exception e) {
			DebugMessage.println("No active connection: " + e.getMessage(), DebugMessage.ERROR);
			return "-";
		}
	}

	public static String getLocalIpAddress() {
		// IPv4 is preferred; IPv6 is tried only when no non-loopback IPv4 address exists, and "-"
		// is returned when neither is found.
		String ip = getLocalIpAddress(true);
		if (ip != null) {
			return ip;
		} else {
			ip = getLocalIpAddress(false);
			if (ip != null) {
				return ip;
			} else {
				return "-";
			}
		}
	}

	/**
	 * Returns the first non-loopback address of the requested family, in the order the interfaces
	 * enumerate. It returns null when there is none or when enumeration throws.
	 */
	public static String getLocalIpAddress(boolean if_ipv4) {
		String ipv6adress;
		int index;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (if_ipv4 && inetAddress instanceof Inet4Address) {
							return inetAddress.getHostAddress();
						} else if (!if_ipv4 && inetAddress instanceof Inet6Address) {
							ipv6adress = inetAddress.getHostAddress();
							// strip the zone id suffix
							index = ipv6adress.indexOf('%');
							// The check is index > 0 rather than >= 0, so a '%' in first position
							// is kept. For example, "fe80::1%wlan0" becomes "fe80::1".
							return ((index > 0) ? ipv6adress.substring(0, index) : ipv6adress);
						}
					}
				}
			}
		} catch (Exception ex) {
			DebugMessage.println(ex);
		}
		return null;
	}

	@Deprecated
	public static String getImei(Activity activity) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getDeviceId();
		} catch (Exception e) {
			DebugMessage.println(e);
			return "-";
		}
	}

	public static String getAndroidId(ContextWrapper context) {
		try {
			// Failures while reading the secure setting are logged and replaced by "-".
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			DebugMessage.println(e);
			return "-";
		}
	}

	public static String getOperatorName(Activity activity) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getNetworkOperatorName();
		} catch (Exception e) {
			DebugMessage.println(e);
			return "-";
		}
	}

	@SuppressLint("InlinedApi")
	public static String getNetworkType(Activity activity) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// Maps the numeric network type to a fixed name. Types with no case here, such as LTE,
			// fall into the default and report "UNKNOWN".
			switch (telephonyManager.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return "1xRTT";
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return "CDMA";
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return "EDGE";
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return "EVDO_0";
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return "EVDO_A";
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return "EVDO_B";
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return "GPRS";
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return "HSDPA";
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return "HSPA";
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return "HSUPA";
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return "IDEN";
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return "UMTS";
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			default:
				return "UNKNOWN";
			}
		} catch (Exception e) {
			DebugMessage.println(e);
			return "UNKNOWN";
		}
	}

	public static int getLac(Activity activity) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// The cast assumes a GSM cell location. A null location makes getLac() throw a
			// NullPointerException, and a location of another type fails the cast; both end in the
			// catch and return -1.
			GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
			return cellLocation.getLac();
		} catch (Exception e) {
			DebugMessage.println(e);
			return -1;
		}
	}

	public static int getCid(Activity activity) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// Same GSM-only cast as getLac: a null location or one of another type ends in the
			// catch and returns -1.
			GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
			return cellLocation.getCid();
		} catch (Exception e) {
			DebugMessage.println(e);
			return -1;
		}
	}

	public static long getFreeSpace(Activity activity) {
		long FreeSpace;
		StatFs stat;
		String state = Environment.getExternalStorageState();

		// Measures external storage when it is mounted, and the system root directory otherwise.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			stat.restat(Environment.getExternalStorageDirectory().getPath());
		} else {
			stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
			stat.restat(Environment.getRootDirectory().getAbsolutePath());
		}

		// Both factors are widened to long before multiplying so large volumes do not overflow
		// int. For example, 1,000,000 available blocks × 4096 bytes = 4,096,000,000, which is
		// above Integer.MAX_VALUE.
		FreeSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		return FreeSpace;
	}

	public static String getFreeSpaceHumanReadable(Activity activity) {
		return Utils.getBytesHumanReadable(getFreeSpace(activity));
	}

	public static String getMACAddress() {
		// Tries wlan0 first, then eth0, and returns "-" when neither gives a hardware address.
		String MAC = getMACAddress("wlan0");
		if (MAC != null) {
			return MAC;
		} else {
			MAC = getMACAddress("eth0");
			if (MAC != null) {
				return MAC;
			} else {
				return "-";
			}
		}
	}

	/**
	 * A null interfaceName matches every interface, so the first one with a hardware address wins.
	 * Each byte is printed as two uppercase hex digits followed by a colon, and the trailing colon
	 * is removed, as in "00:1A:2B:3C:4D:5E". Java's formatter prints a negative byte such as -1 as
	 * "FF". An empty address array gives "", and no match or an exception gives null.
	 */
	public static String getMACAddress(String interfaceName) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName))
						continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					continue;
				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				return buf.toString();
			}
		} catch (Exception ex) {
			DebugMessage.println(ex);
		}
		return null;
	}

	public static String getRevInfo(Activity activity, Context context, boolean autoSynch) {
		String info = "";
		Context appContext = context;
		// A null context falls back to the activity for feature checks. The original argument,
		// possibly null, is still passed to isGranted to choose how permissions are read.
		if(appContext == null)
			appContext = activity;
		try {
			info = "autoSynch: " + autoSynch;
			info += ", android: " + Build.VERSION.RELEASE;
			info += ", manufacturer: " + Build.MANUFACTURER;
			info += ", model: " + getModel();
			info += ", density: " + getDensity(activity, true);
			info += ", screen: " + getScreenSize(activity, true);
			// Each boolean is joined directly to the permission suffix, producing text such as
			// "camera: true(granted)".
			info += ", camera: " + isCamera(appContext) + isGranted(appContext, context, Manifest.permission.CAMERA);
			info += ", location: " + isLocation(appContext) + isGranted(appContext, context, Manifest.permission.ACCESS_FINE_LOCATION);
			info += ", gps: " + isGpsEnabled(appContext) + isGranted(appContext, context, Manifest.permission.ACCESS_FINE_LOCATION);
			info += ", record: " + isGranted(appContext, context, Manifest.permission.RECORD_AUDIO);
			info += ", androidId: " + getAndroidId(activity);
			info += ", mac: " + getMACAddress();
			info += ", conn_type: " + getActiveConnetionType(activity);
			info += ", freeSpace: " + getFreeSpaceHumanReadable(activity);
			FileContent fc = new FileContent(activity, null);
			info += ", storage: " + fc.getRootInfo();
		} catch (Throwable e) {
			DebugMessage.println(e);
		}
		return info;
	}

	@SuppressLint("InlinedApi")
	private static String isGranted(Context context, Context activity, String permission) {
		try {
			if (activity != null) {
				PackageInfo info;
				info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
				for (int i = 0; i < info.requestedPermissions.length; i++) {
					if (permission.equals(info.requestedPermissions[i]) && (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
						return "(granted)";
					}
				}
			} else {
				if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
					return "(granted)";
			}
		} catch (Exception e) {
			DebugMessage.println(e);
		}
		return "(denied)";
	}

}
