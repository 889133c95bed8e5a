/*
 * Records the device position as a questionnaire answer. A click on the control, or reading back
 * an empty answer while the control is visible, calls checkGpsEnabled. That method may first send
 * the user to location settings and then calls startGps. startGps registers a GPS listener, a
 * network listener (except in cordsDate mode) and a satellite-status listener, and shows a
 * progress dialog. Each callback keeps the best fix in tempLocation and refreshes the dialog,
 * which cancels itself on timeouts. Any dismissal runs close(String), which turns tempLocation
 * into the answer and unregisters everything. The "results" property picks the text format that
 * storeResponse writes and readResponse parses.
 */
package ims.mobile.ctrls;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import ims.mobile.capi.R;
import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SystemClock;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GPSQuest extends AbstractQuest implements View.OnClickListener, ActivityResultListener {


	/**
	 * Progress dialog for the current search. Its dismiss listener is the single exit point of a
	 * search.
	 */
	private ProgressDialog dialog;
	/**
	 * Best candidate of the running search, chosen by isBetterLocation. It becomes the answer only
	 * when the dialog is dismissed.
	 */
	private Location tempLocation;
	/**
	 * Typed as Object because it holds a GnssStatusListener on API 30 and later, or a
	 * GpsStatusListener below that. It is cast back by the same SDK test when unregistered.
	 */
	private Object statusListener;		
	private LocationManager locationManager;
	private TextView coords;	
	private MyLocationListener gLocationListener, nLocationListener;
	private ImageView start;
	
	/**
	 * Start of the timeout windows checked in refreashDialogMessage. It is set by startGps and set
	 * again when the first GPS fix arrives.
	 */
	private long firstLocationTime;
	/**
	 * Index 0 counts the satellites reported, index 1 those used in the fix. The status listeners
	 * rewrite both on every update.
	 */
	private int[] sats=new int[2];
	/**
	 * Null until any fix arrives, false after a network-only fix, and true once the GPS provider
	 * has delivered a fix.
	 */
	private Boolean isGPSfix=null;		
	private String geoInfo="";
	/**
	 * Output format; the default 0 means plain coordinates.
	 */
	private int results=0;

	private static final int RESULTS_CORDS = 0;
	private static final int RESULTS_ADDRESS  = 1;
	private static final int RESULTS_CORDS_AND_ADDRESS  = 2;
	private Location location;
	/**
	 * 120000 ms. A fix this much newer or older than the current best decides isBetterLocation by
	 * time alone.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000; // in Milliseconds
	private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1; // in Meters  
	
	
	/**
	 * In this mode only the GPS provider is requested, so the stored time comes from a GPS fix.
	 */
	private static final int RESULTS_CORDS_AND_DATE  = 3;
		

	public GPSQuest(ScreenForm parentForm, MDQuestion tr) {
		super(parentForm, tr);
	}

	public void onClick(View v) { 
		// initGUI registers the control as its own click listener. locationManager is non-null
		// only while a search runs, so a second click cannot start a parallel search.
		if (v==this) {
			if (locationManager==null) {
				checkGpsEnabled();  //startGps() dabar viduje
			}
		}
	}
	
	@Override
	public void setProperty(String name, String value) {
		// The property name is matched without regard to case, but the value must match exactly.
		// An unknown value leaves results unchanged.
		if (name.equalsIgnoreCase("results")) {
			if (value.equals("cords")) {
				results=RESULTS_CORDS;
			} else if (value.equals("address")) {
				results=RESULTS_ADDRESS;
			} else if (value.equals("cordsAddress")) {
				results=RESULTS_CORDS_AND_ADDRESS;
			} else if (value.equals("cordsDate")) {
				results=RESULTS_CORDS_AND_DATE;
			} 
			DebugMessage.println("results type:"+results+"("+value+")");
		} else {
			super.setProperty(name, value);
		}
	}
	

	@Override
	public void initGUI() { 
		super.initGUI();  
		TableRow tr=new TableRow(getProjectActivity());
		addView(tr);
		
		coords=new AppCompatTextView(getProjectActivity()); 
		// location is normally still null here, and locToStr then yields an empty string.
		coords.setText(locToStr(location, true));
		TableRow.LayoutParams params=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
		params.setMargins(10, 0, 5, 5);
		coords.setLayoutParams(params);
		tr.addView(coords);
		
		start= new AppCompatImageView(getProjectActivity());
		start.setImageBitmap(BitmapFactory.decodeResource(getProjectActivity().getResources(), R.drawable.gps));
		params=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 5, 10, 5);
		start.setLayoutParams(params);
		tr.addView(start);
		
		setOnClickListener(this);
	}

	@Override
	public boolean checkCanGo() {
		return (!isAnswerRequired() || (location!=null));
	}

	@Override
	public void clear() {
		// Only the answer and its text are cleared. A search that is running keeps going, and its
		// dismissal will set a new location.
		location=null;
		coords.setText("");
		setChanged();
	}

	@Override
	public void close() {
		// Unlike close(String), this checks each listener for null, because a search may never
		// have started.
		setOnClickListener(null);
		if (locationManager!=null) {
			if (gLocationListener!=null) {
				locationManager.removeUpdates(gLocationListener);
			}
			if (nLocationListener!=null) {
				locationManager.removeUpdates(nLocationListener);
			}
			if (statusListener!=null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					locationManager.unregisterGnssStatusCallback((GnssStatusListener) statusListener);
				} else {
					locationManager.removeGpsStatusListener((GpsStatusListener) statusListener);
				}
			}
		}
		locationManager=null;
		dialog=null;
		gLocationListener=null;
		nLocationListener=null;
		statusListener=null;
		location=null;
		tempLocation=null;
		coords=null;
		start=null;
		sats=null;
		isGPSfix=null;
		geoInfo=null;
	}

	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest tsq) {
		// Returning null when there is no fix means nothing is stored for this question.
		if (location==null) return null;

		MDSetAnswer[] rss=new MDSetAnswer[1];
		rss[0]=new MDSetAnswer();
		rss[0].code=null;
		rss[0].response=storeResponse();	
		rss[0].time=SystemClock.currentTimeMillis();
		rss[0].latency=getLatency(null, null);
		return rss;
	}
	
	@Override
	protected void readAns() {
		MDSetAnswer[] rss=getStore(getStoreKey());	
		
		// With no stored answer, a visible control starts a search at once. A stored set of any
		// length other than 1 is ignored.
		if (rss==null && isVisible()) {
			checkGpsEnabled();
		} else if (rss!=null && rss.length==1) {
			readLatency(null, null, rss[0].latency);
			readResponse(rss[0]);
		}
	}
	
	private String storeResponse() {
		// The update=true call runs the geocoder lookup and caches geoInfo, and the update=false
		// call returns that cache. If no address is found, address modes fall back to plain
		// "lat,lon", which readResponse parses back as coordinates because it contains no ';'.
		if (results==RESULTS_ADDRESS && !getGeocoderInfo(location, true).equals("")) {
			return getGeocoderInfo(location, false);
		} else if (results==RESULTS_CORDS_AND_ADDRESS && !getGeocoderInfo(location, true).equals("")) {
			return locToStr(location, null) + ";" + getGeocoderInfo(location, false); 
		} else if (results==RESULTS_CORDS_AND_DATE) {			
 			// In date mode the stored text is "lat,lon;" followed by the fix time in the zone
 			// pattern of timestampToStringZone.
 			return locToStr(location, null) + ";" + timestampToStringZone(location.getTime());									
		}
		return locToStr(location, null);
	}		

	// Stored as "lat,lon", optionally followed by ";address" or ";date", or as an address alone
	private void readResponse(MDSetAnswer rs) {
		try {
			String restoredResponse=rs.response;
			
			String addressString=null;
			String restoredZone=null;
			// A geocoder address always contains ';' (see getGeocoderInfo), so in address mode the
			// first ';' marks address text and not a separator.
			int index=restoredResponse.indexOf(";"); 
			if (index!=-1) { 
				if (results==RESULTS_CORDS_AND_ADDRESS) {
					addressString=restoredResponse.substring(index+1);
					restoredResponse=restoredResponse.substring(0,index);
				} else if (results==RESULTS_ADDRESS) {
					// The whole text is the address, because an address stored alone still
					// contains its own ';' separators.
					addressString=restoredResponse;
					restoredResponse=null;
				} else if (results==RESULTS_CORDS_AND_DATE) {
					restoredZone=restoredResponse.substring(index+1);
					restoredResponse=restoredResponse.substring(0,index);
				} else {
					// In plain coordinate mode a ';' means the text is not "lat,lon", so no
					// coordinates are restored.
					restoredResponse=null;
				}
			} 
						
			if (restoredResponse!=null) {
				// The split is at the first comma. A text without a comma throws, and the catch
				// below only logs it, leaving the control blank.
				String lat=restoredResponse.substring(0, restoredResponse.indexOf(","));
				String lon=restoredResponse.substring(restoredResponse.indexOf(",")+1);
				location = new Location("gps");
				location.setLatitude(Double.valueOf(lat).doubleValue());
				location.setLongitude(Double.valueOf(lon).doubleValue());
				location.setTime(rs.time);
			} else if (addressString!=null) {
				// The address is geocoded back into location, which needs network access. If the
				// lookup fails or gets an empty list, location is left null.
				getGeocoderLocation(addressString,rs.time);
			}
			
			// The stored time replaces rs.time only when it parses; a parse failure returns 0.
			if (restoredZone!=null && stringZoneToTimestamp(restoredZone)>0) {
				location.setTime(stringZoneToTimestamp(restoredZone));
			}

			String loc=locToStr(location,true)+"\n"+getGeocoderInfo(location,true);
			coords.setText(loc);			
		} catch (Exception e) {
			DebugMessage.println(e);
		}
		
	}
	
	/**
	 * labels == null gives the raw storage form "lat,lon". %s prints each double with
	 * Double.toString, which ignores locale, so the comma separator never clashes with a decimal
	 * comma. true or false selects the localized display form with or without its prefix.
	 */
	private String locToStr(Location a, Boolean labels) {
		String labelS="";
		if (a==null) {
			return "";
		} else if (labels==null) {
			return String.format("%s,%s",a.getLatitude(),a.getLongitude());
		} else {
			if (labels) {
				labelS=getProjectActivity().getString(R.string.quest_gps_location);
			} 
			return labelS+getProjectActivity().getString(R.string.quest_gps_lonLat, a.getLatitude(), a.getLongitude());
		}
	}

	private String getGeocoderInfo(Location a, boolean update) {
		// update=false returns the address cached by the last lookup without a network call.
		if (!update) return geoInfo;
	
		// The cache is reset first, so no network, no geocoder, no result or an exception all
		// leave it empty, which callers read as "no address".
		geoInfo="";
		if (a != null && Info.isNetworkAvailable(getProjectActivity()) && Geocoder.isPresent() ) {
			try {
				Geocoder gc= new Geocoder(getProjectActivity());
				// At most one result is requested, giving a single "country; locality;
				// thoroughfare feature;" segment.
				Iterator< Address> ali=gc.getFromLocation(a.getLatitude(), a.getLongitude(), 1).iterator();
				Address ad;
				String s1;
				String s2;
				String s3;
				String s4;
				if (ali != null) {
					while (ali.hasNext()) {
						ad=ali.next();
						s1 = ad.getLocality();
						s2 = ad.getFeatureName();
						s3 = ad.getCountryName();
						s4 = ad.getThoroughfare();
						geoInfo+= String.format("%s; %s; %s %s;",s3,s1,s4,s2);
					}
				}
			} catch (Exception e) {
				DebugMessage.println("GPS: Failed to get address",DebugMessage.ERROR);
				DebugMessage.println(e);	
			}
		} 
		return geoInfo;
	}
	
	private void getGeocoderLocation(String s, long time) { 
		// Blank input is ignored and leaves location as it was.
		if (s==null || s.trim().equals("")) return;
		if (Info.isNetworkAvailable(getProjectActivity()) && Geocoder.isPresent()) {
			try {
				Geocoder gc= new Geocoder(getProjectActivity());
				List<Address> ali=gc.getFromLocationName(s, 1);
				Address ad;	

				// An empty list makes get(0) throw, and the catch then sets location to null.
				if (ali != null) {
					ad=ali.get(0);					

					double lat =ad.getLatitude();
			        double lon =ad.getLongitude();
			        location=new Location("gps"); 
					
			        location.setLatitude(Double.valueOf(lat));
			        location.setLongitude(Double.valueOf(lon));
					location.setTime(time);
				}				
			} catch (Exception e) {
				location=null;
				DebugMessage.println("GPS: Failed to get location",DebugMessage.ERROR);
				DebugMessage.println(e);	
			}
		} 
	}

	private String getSatInfo() {
		return getProjectActivity().getString(R.string.quest_gps_satsInfo, sats[0], sats[1]);
	}
	
	private void refreashDialogMessage(boolean updateAddress) {
		// Called from every location and satellite callback while a search runs. A null dialog
		// means no search is showing.
		if (dialog!=null) {
			try {	    			
	   			String loc = getProjectActivity().getString(R.string.quest_gps_approxLoc);
	   			if (isGPSfix!=null && isGPSfix) {
		   			loc = getProjectActivity().getString(R.string.quest_gps_gpsLoc);
	   			} else if (isGPSfix!=null && !isGPSfix) {
		   			loc = getProjectActivity().getString(R.string.quest_gps_netLoc);
	   			}
	
	   			loc=loc+"\n"+locToStr(tempLocation, false);
	
	   			String text=loc+"\n"+getSatInfo();
	
	   			text=text+"\n"+getGeocoderInfo(tempLocation, updateAddress);
	   			// Once a candidate exists, the positive button (first labelled Cancel) is
	   			// relabelled to approve. Pressing it dismisses the dialog, and close(String) then
	   			// adopts tempLocation.
	   			if (tempLocation!=null) {				
	   				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE); 
	   				b.setText(R.string.quest_gps_ApproveButton);
	   				b.invalidate();
	   				text=text+"\n\n"+ getProjectActivity().getString(R.string.quest_gps_AccuracyDialogInfo);
	   			}
	   			
	   			dialog.setMessage(text);  
	   			DebugMessage.println("firstLocationTime:"+firstLocationTime+", sats:"+sats[1]+", isGPSfix:"+isGPSfix, DebugMessage.MESSAGE);
				// With no GPS fix, the search ends 60000 ms after it started. Once GPS delivers,
				// it ends when 5 or more satellites are used, or 30000 ms after the first GPS fix.
				// For example, a GPS fix using 3 satellites still ends the search at 31 s. These
				// checks run only when a callback arrives, and cancel leads to dismiss and
				// close(String).
				if ((isGPSfix==null || !isGPSfix) && SystemClock.currentTimeMillis()>firstLocationTime+1*60*1000) {  //jei nepavyko sužinoti ar GPS ar SpecialTower koordinatės po 1 min. uždaryti
					dialog.cancel();		
				} else if ((isGPSfix!=null && isGPSfix) && (sats[1]>=5 || SystemClock.currentTimeMillis()>firstLocationTime+1*30*1000)) {
					dialog.cancel();
				}

	        } catch (Throwable t){
	            DebugMessage.println(t);
	        }			
		}
	}
		
	private void checkGpsEnabled() {
		try {
			// The location manager is fetched on first need.
			if (locationManager==null) locationManager=(LocationManager) getProjectActivity().getSystemService(Context.LOCATION_SERVICE);
			boolean status = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// If the GPS provider is off, the user is asked to enable it. "Yes" opens the system
			// settings, and the result comes back through onActivityResult. "No" starts the search
			// anyway, since the network provider may still give a fix.
			if (!status) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getProjectActivity())
				 	.setTitle(getProjectActivity().getString(R.string.quest_gps_GpsEnableTitle))
				 	.setMessage(getProjectActivity().getString(R.string.quest_gps_GpsEnableDesc))
				 	.setPositiveButton(getProjectActivity().getString(R.string.main_yes), new DialogInterface.OnClickListener() {	 
			    		public void onClick(DialogInterface dialog, int id) { 
							Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// REQUEST_LOCATION is matched in onActivityResult, which starts the search whatever
							// the result.
							getProjectActivity().startQuestIntent(GPSQuest.this, i, ProjectActivity.REQUEST_LOCATION);
			    		}
			    	}).setNegativeButton(getProjectActivity().getString(R.string.main_no), new DialogInterface.OnClickListener() { 
			    		public void onClick(DialogInterface dialog, int id) {
			    			startGps();
			    		}
			    	})
			    	.setCancelable(false);	  
				dialog.create();
				dialog.show();
			} else {
				startGps();
			}
		} catch (Exception e) {
			DebugMessage.println(e);
			Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.quest_gps_GpsEnableError), Toast.LENGTH_SHORT).show();
			startGps();		
		}		
	}
	
	public void onActivityResult(int source, int status, Intent data) {
		// Any result from the settings screen starts the search, because the user may or may not
		// have enabled GPS.
		if (source==ProjectActivity.REQUEST_LOCATION) {
			startGps();
		}
	}	
	
	public void startGps() {
		// All per-search state is reset so that values from an earlier search do not affect the
		// timeouts or the dialog text.
		tempLocation=null;
		isGPSfix=null;
		geoInfo="";
		firstLocationTime=SystemClock.currentTimeMillis();
		sats=new int[2];
			
		if (locationManager==null) locationManager=(LocationManager) getProjectActivity().getSystemService(Context.LOCATION_SERVICE);  
				
		DebugMessage.println("ACCESS_COARSE_LOCATION:"+(ContextCompat.checkSelfPermission(getProjectActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)+" ACCESS_FINE_LOCATION:"+(ContextCompat.checkSelfPermission(getProjectActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED));
 		DebugMessage.println("allProviders:"+locationManager.getAllProviders()+" isNetworkProviderEnabled:"+locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)+" isGpsProviderEnabled:"+locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		// The listener is kept in a field so close(String) can remove it.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, gLocationListener=new MyLocationListener(true));
        try {
        	if (results!=RESULTS_CORDS_AND_DATE){
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, nLocationListener=new MyLocationListener(false));
        	}
		} catch (Exception e) {
			DebugMessage.println(e);
			nLocationListener=null;
		}
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		    GnssStatusListener gnssListener=new GnssStatusListener();
		    statusListener=gnssListener;
		    locationManager.registerGnssStatusCallback(gnssListener);

        } else {
		    GpsStatusListener gpsListener=new GpsStatusListener();
		    statusListener=gpsListener;
		    locationManager.addGpsStatusListener(gpsListener);
        }
		dialog=new ProgressDialog(getProjectActivity());
		dialog.setTitle(R.string.quest_gps_searchLoc);
		dialog.setMessage(getProjectActivity().getString(R.string.quest_gps_pleaseWait));
		// Every way a search ends (button, timeout cancel, or other dismissal) passes through this
		// listener.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dlg) {
				close("onDismiss");
			}
		});	
		
		// No click listener is set, so the button only dismisses the dialog. Its label is changed
		// later by refreashDialogMessage.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getProjectActivity().getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    	dialog.show();
	}	

	private void close(String s) {
		DebugMessage.println(s,DebugMessage.MESSAGE);
		// tempLocation may be null, in which case any earlier answer is replaced by null.
		location=tempLocation;
		if (locationManager!=null) {
			locationManager.removeUpdates(gLocationListener);
			if (nLocationListener!=null) {
				locationManager.removeUpdates(nLocationListener);	
			}
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			    locationManager.unregisterGnssStatusCallback((GnssStatusListener) statusListener);

            } else {
			    locationManager.removeGpsStatusListener((GpsStatusListener) statusListener);
            }
			// Nulling the manager lets onClick start a new search and makes late satellite events
			// return early.
			locationManager=null;
		} 
		if (location==null) {
			Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.quest_gps_locNotFoundTryAgain), Toast.LENGTH_SHORT).show();
		} else {
			String msg=locToStr(location, true)+"\n"+getGeocoderInfo(location, true);
			coords.setText(msg);
			// Only a found location marks the answer changed and moves the form on through
			// onAfter.
			setLatency(null, null);
			setChanged();
			onAfter();
	    }    
	}	
	
	//Jei naujas location yra geriau? true
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
	    // Time decides first, accuracy second, and provider last. For example, a GPS fix 30 s
	    // newer with accuracy 50 against 20 gives delta 30: it is less accurate but not by more
	    // than 200, so it wins only if the current best also came from GPS. A fix more than 2
	    // minutes newer wins outright.
	    if (currentBestLocation == null) {
	        // Nera locationo, imam nauja ir gerinam nebereikia
	        return true;
	    }
	    // Tikrina ar randasi laike, kuo naujesnis
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;
	    
	    if (isSignificantlyNewer) {
	        return true;
	    } else if (isSignificantlyOlder) {
	        return false;
	    }

	    // Tikrina tiksluma
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        
	    // Tikrina ar locationas is to pacio provaiderio
	    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

	    // Nusprendzia kuris geriausias (geriausi abu)
	    if (isMoreAccurate) {
	        return true;
	    } else if (isNewer && !isLessAccurate) {
	        return true;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        return true;
	    }
	    return false;
	}

	private boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same; one null and one non-null do not.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

	/**
	 * One instance is made per provider, and isGps tells GPS callbacks apart from network ones.
	 */
	public class MyLocationListener implements LocationListener {
		private boolean isGps;
		
		public MyLocationListener(boolean isGps) {
			this.isGps=isGps;
		}

	    public void onLocationChanged(Location location) {
	    	DebugMessage.println(location.getTime()+"->"+timestampToStringZone(location.getTime()));
			// Any first fix makes isGPSfix false. The first GPS fix turns it true and restarts
			// firstLocationTime, so the 30 s GPS window counts from that fix.
			if(isGPSfix==null) isGPSfix=false;
			if (isGps && !isGPSfix) {
				firstLocationTime=SystemClock.currentTimeMillis();			
				isGPSfix=true;
			}				
	    	// Only a better candidate refreshes the dialog. update=false avoids a geocoder lookup
	    	// on every fix.
	    	if (isBetterLocation(location, tempLocation)) {
	    		tempLocation=location;
	    		refreashDialogMessage(false);			
	    	}
	    }

	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    }

	    public void onProviderEnabled(String provider) {
	    }

	    public void onProviderDisabled(String provider) {
	    }
		
	}

	//SDK<30
	private class GpsStatusListener implements GpsStatus.Listener {

		public void onGpsStatusChanged(int event) {
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
	    		 // Events that arrive after close(String) are ignored.
	    		 if (locationManager==null) return;
	    		 
	    		 GpsStatus status = locationManager.getGpsStatus(null);
	    		 Iterable<GpsSatellite> satellites=status.getSatellites();
	    		 
	    		 // Both counters are rebuilt from zero on each event, so they reflect only the
	    		 // latest satellite list.
	    		 sats[0]=0;
	    		 sats[1]=0;
	    	     List<Float> snrs=new ArrayList<Float>(); //nereikia
	    		 for (GpsSatellite sat : satellites) {
	    			if (sat.usedInFix()) {
	    				sats[1]++;
	    			}
	    			sats[0]++;
	    			snrs.add(sat.getSnr());
	    		 }
	    		 refreashDialogMessage(false);
		    }
		}	
	}

	//SDK>=30
	private class GnssStatusListener extends GnssStatus.Callback {

		public void onSatelliteStatusChanged(GnssStatus status) {
			super.onSatelliteStatusChanged(status);
			// Both counts are rebuilt from zero for every status update.
			sats[0] = 0;
			sats[1] = 0;
			for (int i = 0; i < status.getSatelliteCount(); i++) {
				if (status.usedInFix(i)) {
					sats[1]++;
				}
				sats[0]++;
			}
			refreashDialogMessage(false);
		}
	}

	public String timestampToStringZone(long timestamp) {
		// The pattern ends in a numeric zone offset such as +0300, so stringZoneToTimestamp can
		// parse the text back to the same instant in any time zone.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		Date d = new Date(timestamp);
		return sdf.format(d);
	}

	public long stringZoneToTimestamp(String stringZone) {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		try {
			// On parse failure it returns 0, which readResponse treats as "keep the record's own
			// time".
			Date d = sdf.parse(stringZone);
			return d.getTime();
		} catch (ParseException e) {
			DebugMessage.println(e);
		}
		return 0;
	}
}
