/*
 * Checks the device clock against the server's clock before synchronising. readDate sends the user
 * name and the device's clock and time-zone details to synchro_date.xml through Synchro, turns
 * server error replies into exceptions, enforces a minimum server version and returns the server's
 * date text. checkDate parses that text as GMT. If the clock differs by more than TIME_DIFFERENCE,
 * it posts a dialog offering the system date settings. It then blocks the calling thread, polling
 * the shared dateChange flag for up to 60 s, and checks again. So it must not run on the thread
 * that shows the dialog.
 */
package ims.mobile.synchro;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SystemClock;
import ims.mobile.main.CadasActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckDate {

	/**
	 * 4*60*1000 = 240000 ms. The absolute value is compared, so the device being ahead or behind
	 * counts the same.
	 */
	public static long TIME_DIFFERENCE = 4*60*1000;		// 4 minutes in millis
	/**
	 * Volatile because the dialog's button listeners write it while checkDate's wait loop reads
	 * it. True means a dialog is pending and the wait loop keeps running.
	 */
	public static volatile boolean dateChange = false;
	
	private CadasActivity projectActivity;
	private Synchro synchro;
	
	public CheckDate(CadasActivity projectActivity, Synchro synchro) {
		
		this.projectActivity = projectActivity;
		this.synchro = synchro;
	}

	private CadasActivity getProjectActivity() {
		return projectActivity;
	}
	
	public void checkDate() throws IOException, RemoteConnectException, ClientMessageException, SynchroCancelException {

    	try {
			final String 		gmtDate 	= readDate();
	    	DebugMessage.println("serverGMTDate:" + gmtDate, 1);
			// The server text has minute resolution and is read as GMT, so up to 59 s of apparent
			// difference comes from the dropped seconds alone.
			DateFormat 			dfClient 	= new SimpleDateFormat("yyyy.MM.dd HH:mm");
			dfClient.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date				serverDate 	= dfClient.parse(gmtDate);
			long 				androidDate = System.currentTimeMillis(); 
			
			long timeDifference;
	    	
	    	DebugMessage.println("serverDate:" + serverDate, 1);
	    	DebugMessage.println("androidDate:" + new Date(androidDate), 1);
	    	
			// Positive means the server is ahead. For example, the server is at 10:00 and the
			// device at 10:05, giving -300000 ms; its absolute value exceeds 240000, so the dialog
			// is shown.
			timeDifference = serverDate.getTime() - androidDate;
			DebugMessage.println("time difference: " + timeDifference, 3);
			
			if (Math.abs(timeDifference) > TIME_DIFFERENCE) {

				dateChange = true;
				
				// Formatted in the device's default zone, so the dialog shows the server time as
				// local time.
				final String 		browserDateStr 		= new SimpleDateFormat("yyyy.MM.dd HH:mm").format(serverDate);
				
				// The dialog is posted rather than built here because this thread blocks in the
				// wait loop below.
				projectActivity.post(new Runnable() {
					
					@Override
					public void run() {
						
						AlertDialog.Builder dateDialog = new AlertDialog.Builder(getProjectActivity())
										.setTitle(R.string.synchro_dateDiff)
										.setMessage(projectActivity.getString(R.string.synchro_dateDiffQuest, browserDateStr))
										.setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
												// Yes opens the system date settings with request
												// code 499. It leaves dateChange true, so the wait
												// continues until the 60 s limit unless other code
												// clears the flag.
												Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
												projectActivity.startActivityForResult(intent, 499);
												
											}
										})
										.setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
												// No clears the flag, so the wait loop ends within
												// about one sleep interval and the recheck runs at
												// once.
												dateChange = false;
											}
										});
						dateDialog.create();
						dateDialog.show();					
					}
				});
				
		    	try {
					
		    		// nanoTime is monotonic, so the user changing the wall clock does not distort
		    		// the 60 s timeout (60000000000 ns).
		    		long startTime = System.nanoTime();

		    		// wait up to 60 seconds for the user to change the date
		    		while (dateChange) {
						Thread.sleep(1000);
						DebugMessage.println("wait date change, time:" + (System.nanoTime() - startTime) + " nano:" + System.nanoTime());
						if (System.nanoTime() - startTime > 60000000000L) {
							dateChange = false;
						}
					}
				} catch (InterruptedException e) {
					// An interrupt only ends the wait; the recheck below still runs.
					DebugMessage.println(e);
				}
		    	
		    	SystemClock.reload();
		    	
		    	// The clock is read again after the user may have changed it. serverDate is not
		    	// refreshed, so the waiting time counts against the tolerance: a correct clock
		    	// after a 60 s wait still differs by about 60000 ms, under 240000.
		    	androidDate = System.currentTimeMillis();
				timeDifference = serverDate.getTime() - androidDate;
		    	
				DebugMessage.println("time difference: " + timeDifference, 3);
				if (Math.abs(timeDifference) > TIME_DIFFERENCE) {
					// Still off after the wait, so the check fails rather than letting
					// synchronisation continue.
					throw (new RemoteConnectException(projectActivity.getString(R.string.menu_error_date)));
				}
			}
		} catch (RemoteConnectException e) {
			DebugMessage.println(e.getMessage(), 2);
			throw (e);
		} catch (ClientMessageException e) {
			DebugMessage.println(e.getMessage(), 2);
			throw (e);
		} catch (ParseException e) {
			DebugMessage.println(e.getMessage(), 2);
			throw (new RemoteConnectException(projectActivity.getString(R.string.synchro_dateCheckError)));
		} catch (UnknownHostException e) {
			DebugMessage.println(e.getMessage(), 2);
			throw (new RemoteConnectException(projectActivity.getString(R.string.synchro_unknownServer)));
		} catch (IOException e) {
			DebugMessage.println(e.getMessage(), 2);
			throw (e);
		}
	}

     /**
      * true reads the automatic time-zone setting, false the automatic time setting. A missing
      * setting throws, and readDate turns that into a time-zone error message.
      */
     private int getAutoZoneTimeSetting(boolean state) 
             throws Settings.SettingNotFoundException {
   	  
         return Settings.System.getInt(projectActivity.getContentResolver(), 
                 state ? Settings.Global.AUTO_TIME_ZONE : Settings.Global.AUTO_TIME);
     }
     
	private String readDate() throws IOException, RemoteConnectException, ClientMessageException, SynchroCancelException {
		
		InputStream inStream = null;
		
		HttpURLConnection con = null;
		try {
			
			// Every parameter except zoneId and the numeric values is URL-encoded as UTF-8.
			String parameters = "usr=" + URLEncoder.encode(projectActivity.getUsername(), "UTF-8");
			String dateStr = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(System.currentTimeMillis()));
			parameters += "&dateStr=" + URLEncoder.encode(dateStr, "UTF-8");
			String sysTimeStr = new Date(SystemClock.currentTimeMillis()).toString();
			parameters += "&systemClock=" + URLEncoder.encode(sysTimeStr, "UTF-8");
			
			long dateLong = System.currentTimeMillis();
			parameters += "&dateLong=" + dateLong;
			
			String zoneID = TimeZone.getDefault().getID();
			parameters += "&zoneId=" + zoneID;
			String zoneName = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
			parameters += "&zoneName=" + URLEncoder.encode(zoneName, "UTF-8");
        	
			int zoneAuto = getAutoZoneTimeSetting(true);
			parameters += "&zoneAuto=" + zoneAuto;
			int timeAuto = getAutoZoneTimeSetting(false);
			parameters += "&timeAuto=" + timeAuto;

			parameters += "&localIpAddress=" + Info.getLocalIpAddress();
			parameters += "&androidId=" + Info.getAndroidId(projectActivity);
			
			// The scheme follows isSecureConn. The random nc value gives each request a distinct
			// URL.
			URL url = new URL("http" + (projectActivity.isSecureConn() ? "s" : "") + "://" + projectActivity.getServer() + "/mobi/synchro_date.xml?" + parameters + "&nc=" + Math.random());
			DebugMessage.println(url + "", 1);
			
			// Cancellation is checked before connecting, so a cancelled synchronisation opens no
			// connection.
			if (synchro.sl.isCancel()) {
				throw new SynchroCancelException();
			}
			
			con = synchro.prepareAndConnect(url);
			inStream = con.getInputStream();
			Document domDoc = synchro.parseResponse(inStream, "synchro_date.xml");
			
			XmlException xmlEx = synchro.getXmlException(domDoc);
			// Error replies are mapped in order: expired session, the missing-directory text, a
			// WebSecurityException without read permission, then the raw message, else the raw
			// code. Each one ends the call.
			if (xmlEx != null) {

				DebugMessage.println(xmlEx.code + ":" + xmlEx.message);
				
				if (xmlEx.code != null && xmlEx.code.equalsIgnoreCase("SessionExpired")) {
					throw new RemoteConnectException(projectActivity.getString(R.string.login_dateCheckPermission));
				} else if (xmlEx.message != null && xmlEx.message.toLowerCase().indexOf("directory not found in db cms_virtual/mobi/") != -1) {
					throw new RemoteConnectException(projectActivity.getString(R.string.login_hostNameIncorrect));
				} else if (xmlEx.code != null && xmlEx.code.equalsIgnoreCase("WebSecurityException") && xmlEx.message != null && xmlEx.message.toLowerCase().indexOf("has no read permission") != -1) {
					throw new ClientMessageException(projectActivity.getString(R.string.synchro_noMobiInterviewAccess));
				} else if (xmlEx.message != null) {
					throw (new ClientMessageException(xmlEx.message));
				} else {
					throw (new ClientMessageException(xmlEx.code));
				}
			}
			
			Node systemNode = synchro.getNode(domDoc, "system");
			// With no system element, the document goes to checkForPlainError. Otherwise, child
			// elements are logged and a version below 5.02 is rejected.
			if (systemNode == null) {
				synchro.checkForPlainError(domDoc);
			} else {
				
				NodeList nl = systemNode.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					
					Node n = nl.item(i);
					if (!n.getNodeName().equals("#text")) {
						DebugMessage.println(n.getNodeName() + ":" + n.getTextContent());
						
						if (n.getNodeName().equals("version")){
							Double version = 5.02;
							// A non-numeric version throws NumberFormatException, which is not
							// caught here.
							if (Double.valueOf(n.getTextContent()) < version) {
								throw new ClientMessageException(projectActivity.getString(R.string.synchro_versionLimit, version.toString()));
							}
						}
					}
				}
			}
			
			Node dateNode = synchro.getNode(domDoc, "date");
			// The date text is returned unchanged. checkDate parses it as yyyy.MM.dd HH:mm in GMT.
			String dateStrg = dateNode.getTextContent();
			
			return dateStrg;
		} catch (Settings.SettingNotFoundException e) {
			throw new ClientMessageException(projectActivity.getString(R.string.synchro_timeZoneError));
		} finally {
			// Runs on every exit path. Close errors are ignored so that they cannot hide the
			// original exception.
			if (inStream != null) {
				try {inStream.close();} catch (IOException e) {;}
			}
			
			if (con != null)
				con.disconnect();
		}
		
	}
}
