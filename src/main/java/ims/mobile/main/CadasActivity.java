/*
 * Base activity that the app's screens extend, tying preference access, storage checks, runtime
 * permission requests and crash reporting to one Activity instance. Setting getters read the
 * default SharedPreferences through getPreference, which falls back to getParamDefValue when a key
 * has never been stored. The password is kept in preferences with an "enc:" prefix, encrypted by
 * setPassword and decrypted by getPassword. Writable-directory checks call checkPermission when
 * they fail, and the platform's answer comes back in onRequestPermissionsResult; the busy flag
 * permissionCheckStarted links the two. Storage-tree access goes from checkPersistedUriPermissions
 * through openDocumentPicker to onActivityResult, which persists the grant and finishes the
 * activity.
 */
package ims.mobile.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.LogOutputStream;
import ims.mobile.common.SystemClock;
import ims.mobile.encrypt.DesEncrypter;
import ims.mobile.files.FileContent;
import ims.mobile.res.RES;
import ims.mobile.store.SaveDataTask;
import ims.mobile.synchro.CheckDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Subclasses must say through isDynamicMode which mode they run in; the class also acts as the
 * listener for preference changes.
 */
public abstract class CadasActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Preference file mode constant that callers can use; private mode keeps the file readable
	 * only by this app.
	 */
	final public static int PREF_MODE = Context.MODE_PRIVATE;
	
	/**
	 * Names ending in "_preference", plus lastUpdate, are keys in the default SharedPreferences;
	 * the EXTRAS_ names are Intent extra keys.
	 */
	public final static String PACKAGE_IMS_MOBILE = "ims.mobile";
	public static final String KEY_USERNAME = "username_preference";
	public final static String KEY_PASSWORD = "password_preference";
	public final static String KEY_SERVER = "server_preference";
	public final static String KEY_SECURE = "secure_preference";
	public final static String KEY_ORIENTATION = "orientation_preference";
	public final static String KEY_FULLSCREEN = "fullscreen_preference";
	public final static String KEY_AUTOSYNC = "autosync_preference";
	public final static String KEY_LANGUAGE = "language_preference";
	public final static String KEY_REMEMBER = "remember_preference";
	public final static String KEY_KIOSKMODE = "kioskmode_preference";
	public final static String KEY_TESTMODE = "testmode_preference";
	public final static String KEY_AUTH = "authenticated_preference";
	public static final String KEY_DEBUG = "debug_preference";
	public static final String KEY_STANDALONE = "standalone_preference";
	
	public static final String KEY_LAST_UPDATE = "lastUpdate";


	public static final String KEY_ASK_GOOGLEAPI = "ask_for_google_api";
	
	public final static String EXTRAS_ORIENTATION = "extras_orientation";
	public final static String EXTRAS_ISFULLSCREEN = "extras_fullscreen";
	public final static String EXTRAS_ISAUTOSYNC = "extras_autosync";
	public final static String EXTRAS_LANG = "extras_lang";
	public final static String EXTRAS_AUTH = "extras_auth";
	public final static String EXTRAS_ISTEST = "extras_test";
	public final static String EXTRAS_ISDEBUG = "extras_debug";
	public final static String EXTRAS_PREVIEW = "extras_preview";
	public final static String EXTRAS_INTERVIEW = "start_interview";

	protected final static String EXTRAS_AUTORUN = "extras_auto_run";
	
	public final static String KEY_SEND_INTERRUPTED = "send_interrupted";

	
	protected long back_pressed_time;
	
	/**
	 * Loose key/value settings that callers fill in with setProperties; getProperty(key, default)
	 * returns the default only when the key is missing.
	 */
	private Properties properties = new Properties();
	/**
	 * Each of these three getters creates its subfolder of the internal files dir on first use, so
	 * callers always get a path whose folder has had mkdirs tried.
	 */
	public File getProjectsDir(){File file = new File(getFilesDir(), "projects");if (!file.exists()) {file.mkdirs();}return file;}
	public File getResultsDir(){File file = new File(getFilesDir(), "results");if (!file.exists()) {file.mkdirs();}return file;}
	public File getLogsDir(){File file = new File(getFilesDir(), "logs");if (!file.exists()) {file.mkdirs();}return file;}
	public Properties getProperties() {return properties;}
	public String getProperty(String key) {return getProperties().getProperty(key);}
	public String getProperty(String key, String defaultValue) {String val = getProperties().getProperty(key);if (val == null) {return defaultValue;}else{return val;}}
	public void setProperties(Properties properties) {this.properties = properties;}
	
	/**
	 * Each new instance replaces the process-wide default exception handler with its own, and
	 * sends System.out and System.err to LogOutputStream, with true marking the error stream.
	 */
	public CadasActivity() {
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
		
		System.setErr(new PrintStream(new LogOutputStream(true)));        
		System.setOut(new PrintStream(new LogOutputStream(false)));
		
		
		// Registers this instance with RES, so the last activity constructed is the one RES holds.
		RES.setCadasActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Two test lookups whose results go only to the debug log; a failure is logged and
		// onCreate carries on.
		try{
			String text1 = RES.get("ims.script.ScriptJavaCall.pub", "Double", "test");
			DebugMessage.println("text1="+text1, DebugMessage.MESSAGE);

			String text2 = RES.get("ims.script.CSVDbImpl.WTF3", "val1", "val2");
			DebugMessage.println("text2="+text2, DebugMessage.MESSAGE);

		}catch(Exception e){DebugMessage.println(e);}
		
		// Reloads SystemClock before anything in this class reads its time, such as close2Presses
		// or setLastUpdate.
		SystemClock.reload();


	    // Applies the stored orientation, which is "4" parsed to 4 when the key has never been
	    // set.
	    setRequestedOrientation(getOrientation());

	}
	
	/**
	 * Request codes matched in onActivityResult; they must stay distinct from each other and from
	 * any code a subclass passes to startActivityForResult.
	 */
	public static final int REQUEST_DOCUMENT = 497;
	public static final int DATE_CHANGE = 499;

	@Override
  	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		DebugMessage.println("requestCode:"+requestCode+",resultCode:"+resultCode+",data:"+data);
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Returning from the date-change screen clears CheckDate.dateChange whatever the result
	    // code.
	    if(requestCode==DATE_CHANGE) {
	    	CheckDate.dateChange = false;
	    }else{
	    	// Every branch for the document picker ends by finishing the activity, whether the
	    	// user cancelled, no data came back, or access was granted.
	    	if(requestCode==REQUEST_DOCUMENT) {
	    		if (resultCode!=RESULT_OK) {
			    	Toast.makeText(this, R.string.perm_persistedCanceled, Toast.LENGTH_LONG).show();
	    			finish();
	    		}else {

	    			if(data==null) {
				    	Toast.makeText(this, R.string.perm_persistedError, Toast.LENGTH_LONG).show();
	    				finish();
	    			}else{
	    		        Uri uri = data.getData();
				        // The grant is persisted before the tree is opened, so the access survives
				        // restarts and checkPersistedUriPermissions will return true next time.
				        saveAccess(data);
			        
				        
				        DocumentFile pickedDir = DocumentFile.fromTreeUri(this, uri);
				        				        
				        // The files in the chosen tree are only written to the debug log.
				        DocumentFile[] files = pickedDir.listFiles();
				        
				        DebugMessage.println("uri:"+pickedDir.getUri()+" list count:"+(files==null?null:files.length));
				        for (DocumentFile file: files) {
				        	DebugMessage.println("* "+file.getName());	        
				        }

	    			    finish();
	    			}
	    		}
			}
  		}
	}
	
	protected SharedPreferences getPref(){
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	// when shared prefes changed
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Runs for each changed key: orientation is applied again, a new password is written back
		// through setPassword so that it is stored with the "enc:" prefix, and debug mode turns
		// the log file on or off.
		if (key.equals(KEY_ORIENTATION) || key.equals(EXTRAS_ORIENTATION)) {
			setRequestedOrientation(getOrientation());
		} else if (key.equals(KEY_PASSWORD)) {
	        setPassword( getPassword() );
		} else if (key.equals(KEY_DEBUG)) {
			if (isDebug()) {
				// Debug logging stays on only if the logs dir passes a write test; otherwise the
				// log file is cleared and the preference is reset to false, which calls this
				// listener again and takes the else branch.
				if (checkDir(getLogsDir())) {
					DebugMessage.setLogFile(this);
					Toast.makeText(this, getString(R.string.main_debug), Toast.LENGTH_SHORT).show();
				} else {
					DebugMessage.setLogFile(null);
					Toast.makeText(this, getString(R.string.main_noWrite, getLogsDir()), Toast.LENGTH_LONG).show();
					setDebug(false);
				}
			} else {
				DebugMessage.setLogFile(null);
			}
		}
	}
	
	/**
	 * Default for each known key. Booleans come back as Boolean, orientation as the String "4" and
	 * text keys as "". Any other key, such as KEY_LAST_UPDATE, KEY_KIOSKMODE or KEY_STANDALONE,
	 * returns null and logs an IllegalArgumentException without throwing it.
	 */
	public Object getParamDefValue(String key) 
	{
		Object ret = "";
		
		if (key.equals(KEY_USERNAME))
			{ ret = ""; }
		else
			if (key.equals(KEY_PASSWORD))
				{ ret = ""; }
			else
				if (key.equals(KEY_SERVER))
					{ ret = ""; }
				else
					if (key.equals(KEY_SECURE))
						{ ret = true; }
					else
						if (key.equals(KEY_REMEMBER))
							{ ret = false; }
						else
							if (key.equals(KEY_AUTH))
								{ ret = false; }
							else
								if (key.equals(KEY_DEBUG))
									{ ret = false; }
								else
									if (key.equals(KEY_ORIENTATION))
										{ ret = String.valueOf(4); }
									else
										if (key.equals(KEY_AUTOSYNC))
											{ ret = false; }
										else
											if (key.equals(KEY_LANGUAGE))
												{ ret = ""; }
											else
												if (key.equals(KEY_TESTMODE))
													{ ret = false; }
												else
													if (key.equals(KEY_FULLSCREEN))
														{ ret = false; }
													else {
														ret = null;
														DebugMessage.println(new IllegalArgumentException(
																"Default value not set for key: " + key));
													}
		return ret;
	}
	

	@SuppressWarnings("unchecked")
	protected Object getPreference(String key) {
		
	    // Returns the stored object with the type it was saved as, so callers cast it; when the
	    // key is absent the default from getParamDefValue is used instead.
	    SharedPreferences sp = getPref();
		
		Object ret = null;
		
		if (sp.contains(key)) {
			ret = ((Map<String, ?>) sp.getAll()).get(key);
		} else {
			ret = getParamDefValue(key);
		}
		
		return ret;
	}
	
	public String getUsername(){
		return (String) getPreference(KEY_USERNAME);
	}
	
	public String getPassword(){
		return getPassword(false);
	}
	public String getPassword(boolean keepEncrypted){
    	// Any exception during decryption is logged and turned into a null result.
    	try{return decryptPassword((String)getPreference(KEY_PASSWORD), keepEncrypted);}
    	catch(Exception e){DebugMessage.println(e); return null;}
	}
  
  /**********************************************************
   *                                    Set Password
   **********************************************************/
  
  public void setPassword(String val)
  {
    // commit writes the value synchronously, so a read straight after this call sees the encrypted
    // value.
    SharedPreferences sp = getPref();
    SharedPreferences.Editor spe = sp.edit();
    spe.putString(KEY_PASSWORD, encryptPassword(val));
    spe.commit();
  }
  
 /**
  * A value without the "enc:" prefix is returned as it is; with keepEncrypted the stored form,
  * prefix included, is returned.
  */
 private String decryptPassword(String pass, boolean keepEncryted) {
    	if(keepEncryted || !pass.startsWith("enc:"))return pass;
        DesEncrypter encrypter = new DesEncrypter("des-key-placeholder");
        String ret = encrypter.decrypt(pass.substring(4));
        
    	return ret;
    }
    
    /**
     * Null or "" is stored as "". Plain text is encrypted and prefixed with "enc:". A value
     * already carrying the prefix is kept only if it decrypts; otherwise it becomes "".
     */
    private String encryptPassword(String pass) {
    	if(pass==null || pass.equals("")){pass="";}
    	else{
    		if(!pass.startsWith("enc:")) {
                DesEncrypter encrypter = new DesEncrypter("des-key-placeholder");
    			String enc = encrypter.encrypt(pass).trim();
    			pass = "enc:"+enc;
    		} else {
                try{
                	DesEncrypter encrypter = new DesEncrypter("des-key-placeholder");
                	encrypter.decrypt(pass.substring(4));
                }catch(Exception e){DebugMessage.println(e);pass="";}
    		}
    	}

    	return pass;
    }

	/**
	 * The getters below read through getPreference and cast or unbox its result to the type the
	 * default has.
	 */
	public String getServer(){
		return (String) getPreference(KEY_SERVER);
	}
	public boolean isSecureConn(){
		return (Boolean) getPreference(KEY_SECURE);
	}
	public boolean isAuth(){
		return (Boolean) getPreference(KEY_AUTH);
	}
	public boolean isDebug(){
		return (Boolean) getPreference(KEY_DEBUG);
	}
	/**
	 * Writes with commit, which sends the change to onSharedPreferenceChanged when this activity
	 * is the registered listener.
	 */
	public void setDebug(boolean val){
		 SharedPreferences sp = getPref();
		    SharedPreferences.Editor spe = sp.edit();
		    spe.putBoolean(KEY_DEBUG, val);
		    spe.commit();
		  
	}
	
	public int getOrientation(){
		// The preference holds the orientation as a String, so it is parsed here; the default "4"
		// gives 4.
		return Integer.parseInt((String) getPreference(KEY_ORIENTATION));
	}
	public boolean isFullScreen(){	
		return (Boolean) getPreference(KEY_FULLSCREEN);
	}
	public boolean isAutoSync(){
		return (Boolean) getPreference(KEY_AUTOSYNC);
	}
	public String getLanguage(){
		return (String) getPreference(KEY_LANGUAGE);
	}
	/**
	 * Returns null until setLastUpdate has run once, since this key has no default.
	 */
	public String getLastUpdate(){
		return (String) getPreference(KEY_LAST_UPDATE);
	}
	public void setLastUpdate(){
		 SharedPreferences sp = getPref();
		    SharedPreferences.Editor spe = sp.edit();
		    // Stored as text in the pattern yyyy-MM-dd HH:mm, taking the time from SystemClock and
		    // not from the system clock directly.
		    spe.putString(KEY_LAST_UPDATE, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(SystemClock.currentTimeMillis()))); //$NON-NLS-1$
		    spe.commit();	  
	}
   
    @Deprecated
    private File getRoot(){
        // Uses the shared external storage root when it is mounted, otherwise the app's internal
        // files dir.
        File root = null;
        // try to get external sd card
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                root = Environment.getExternalStorageDirectory();
        }else{
                // no sd card found => try to write on local device
                root = getFilesDir();
        }
        
    	return root;
    }
    
    @Deprecated
    private File getCadasDataDir(){
    	// cadas folder under getRoot; getTempDir uses it only below API level Q.
    	return new File(getRoot(), "cadas");
    }
    public String getTemp(){
    	return "temp";
    }
    
    public File getTempDir(){
    	// From Q onward temp lives in the app-specific external files dir; below Q it goes under
    	// the cadas folder.
    	File dir = new File(getExternalFilesDir(null),getTemp()); 
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
    		dir = new File(getCadasDataDir(), getTemp());
    	}
    	// When the write test fails the method falls back to the external files dir itself,
    	// without a temp subfolder.
    	if(!checkFileDir(dir)){
    		DebugMessage.println("Failed to create directory "+dir.getPath(), DebugMessage.WARNING);
    		dir = getExternalFilesDir(null);;
    	}
    	
    	return dir; 
    }
    
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity.
     */
    private final android.os.Handler uiThreadCallback = new android.os.Handler();

	public void post(final Runnable runnable){
		uiThreadCallback.post(runnable);
	}

	public void showToastInUiThread(int id, final int duration, Object ... param){
		showToastInUiThread(getString(id, param), duration);
	}
	
	public void showToastInUiThread(int id, final int duration){
		showToastInUiThread(getString(id), duration);
	}
	
	/**
	 * Posting through the handler lets background threads ask for a toast without creating one on
	 * their own thread.
	 */
	public void showToastInUiThread(final CharSequence text, final int duration){
		post(new Runnable() {

			public void run() {
				Toast.makeText(CadasActivity.this, text, duration).show();
			}
			
		});
	}
	
	/**
	 * Creates the folder, writes and deletes a 10-byte dummy.txt, and returns true only if all of
	 * it succeeds. On failure it asks for external-storage write permission and returns false.
	 */
	public boolean checkFileDir(File file) {
		OutputStream server = null;

		try {
			String filename = file.getPath()+"/dummy.txt";
			DebugMessage.println(filename,DebugMessage.MESSAGE);

			file.mkdirs();
			File dummyFile = new File(filename);

			server = new FileOutputStream(dummyFile);
			byte[] b = new byte[10];
			server.write(b);
			server.close();

			dummyFile.delete();

		} catch (Exception e) {

			try {
				checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_REQUEST_WRITE_EXTERNAL_STORAGE);
				DebugMessage.println(e);
			} catch (NullPointerException ne) {
				DebugMessage.println("Permissions not set yet: "+ne.getMessage(),DebugMessage.WARNING);
			}

			return false;
		} finally {
			// This close also runs after the normal close on success; closing a FileOutputStream a
			// second time has no effect.
			if (server != null) {
				try {
					server.close();
				} catch (IOException ignored) {}
			}
		}
		return true;
	}
	
	
	/**
	 * Same write test as checkFileDir, but done through FileContent on a path String; it does not
	 * create the folder first.
	 */
	public boolean checkDir(String dir)
	{
      OutputStream server = null;
      FileContent fileContent = null;
      boolean ret = false;
      
      try
        {
          DebugMessage.println(dir+"/dummy.txt",DebugMessage.MESSAGE);
          fileContent = new FileContent(this, null);
          server = fileContent.getFileOutputStream(dir, "dummy.txt");
          server.write(new byte[10]);
          server.close();
          
          fileContent.deleteFile(dir, "dummy.txt");
          
          ret = true;
        }
        catch (Exception e)
        {

			try {
				checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_REQUEST_WRITE_EXTERNAL_STORAGE);
				DebugMessage.println(e);
			} catch (NullPointerException ne) {
				DebugMessage.println("Permissions not set yet: "+ne.getMessage(),DebugMessage.WARNING);
			}
          
          ret = false;
        }
        finally
        {
          if (server != null)
            {
              try {server.close();} catch (IOException ex) {}
            }
        }
      return ret;
	}

	/**
	 * true - directory is writable 
	 */
	public boolean checkDir(File dir)
	{
      // Write test on an existing folder; unlike the String version it neither creates the folder
      // nor asks for permission on failure, it only logs.
      OutputStream server = null;
      boolean ret = false;
      
      try
        {
          File f = new File(dir, "dummy.txt");
          DebugMessage.println(f.getPath(), DebugMessage.MESSAGE);
          server = new FileOutputStream(f);
  	      byte[] b = new byte[10];
          server.write(b);
  	      server.close();
          
          f.delete();
          
          ret = true;
        }
        catch (Exception e)
        {
      	  DebugMessage.println(e);
          ret = false;
        }
        finally
        {
          if (server != null){
              try {server.close();} catch (IOException ex) {}
          }
        }
      return ret;
	}

	/**
	 * Exits only if the previous press was less than 2000 ms ago. For example, a press at 10000
	 * stores 10000; a press at 11500 passes because 12000 is later than 11500, while a press at
	 * 12500 only shows the toast and restarts the window.
	 */
	protected void close2Presses() {
		if (back_pressed_time + 2000 > SystemClock.currentTimeMillis()) {
			super.onBackPressed();
		} else {
			Toast.makeText(getBaseContext(), getText(R.string.menu_exit_app), Toast.LENGTH_SHORT).show();
		}
		// Updated on every press, including the one that exits.
		back_pressed_time = SystemClock.currentTimeMillis();
	}
	
	public void close() {
		// Not cancelable, so the user has to choose; only "yes" finishes the activity.
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.main_questExit))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.main_yes),
						new AlertDialog.OnClickListener(){
					public void onClick(final DialogInterface dialog,
							final int id) {
						finish();
					}
				}).setNegativeButton(getString(R.string.main_no), null)
				.create().show();
	}
	
	/* 
	 *  test intent for existence
	 *  @param intentAction 
	 *  @return true if intent is available
	 */
    public boolean isIntentAvailable(String intentAction) {
    	// True when at least one activity answers the action with the default category.
    	final PackageManager pm = getPackageManager();
    	final Intent intent = new Intent(intentAction);
    	List<ResolveInfo> l = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    	return l.size() > 0;
    }
    
    /**
	 * Check available network
	 *
	 * @param showQuestion
	 *            if is true dialog is shown otherwise just boolean value is
	 *            returned
	 * @return true - if network is available otherwise false
	 */
	public boolean isNetworkAvailableWithQuestion(boolean showQuestion) {
		// Returns false whenever there is no network, and with showQuestion also shows a dialog
		// whose positive button opens the wireless settings.
		if (Info.isNetworkAvailable(this)) {
			return true;
		} else {
			if (showQuestion) {
				AlertDialog.Builder db = new AlertDialog.Builder(this)
						.setTitle(R.string.synchro_noConnectionTitle)
						.setMessage(R.string.synchro_noConnectionDesc)
						.setPositiveButton(R.string.synchro_settings,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										showInternetSetting();
									}
								}).setNegativeButton(android.R.string.cancel,
								null);
				db.create();
				db.show();
			}
			return false;
		}
	}
	
	public void showInternetSetting() {
		try {
			// Failures to start the settings screen are only logged.
			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}
    
	/**
	 * move out getFreeSpace to info
	 */
	@Deprecated
	public long freeSpace() {
		return Info.getFreeSpace(this);
	}
	
	protected Integer cadasCapiVersion = null;
	public Integer getCadasCapiVersion(){
		// Cached after the first successful lookup; when the lookup throws, the field stays null
		// and the next call tries again.
		if(cadasCapiVersion == null){
			try{
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
					// The long version code is cast to int, which keeps its low 32 bits.
					cadasCapiVersion = pInfo!=null?(int)pInfo.getLongVersionCode():null;
				}else {
					cadasCapiVersion = pInfo!=null?pInfo.versionCode:null;
				}
			}catch(Throwable t){DebugMessage.println(t);}
		}
	  return cadasCapiVersion;
	}
	public String getCadasCapiVersionTxt(){
		if(getCadasCapiVersion() == null){
			return "";
		}
		// The version code is divided by 100 for display, so a code of 123 becomes "1.23" and 200
		// becomes "2.0".
		return String.valueOf(getCadasCapiVersion()/100.0);
	}
	
	protected String cadasCapiAppName = null;
	public String getCadasCapiAppName(){
		// Cached like the version; if the ApplicationInfo is null the name is "Unknown".
		if(cadasCapiAppName == null){
			try{
				ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
				cadasCapiAppName = (String) (ai!=null ? getPackageManager().getApplicationLabel(ai) : "Unknown");
			}catch(Throwable t){DebugMessage.println(t);}
		}
	  return cadasCapiAppName;
	}
	public abstract boolean isDynamicMode();

	
	// shows the message in a dialog and waits up to timeout ms until it is confirmed
	public void alert(final String msg, long timeout){
	    // Logs whether it was called on the main looper, because the caller's thread is held in
	    // the wait loop below.
	    DebugMessage.println("alert "+msg+" mainLoop "+(Looper.myLooper()==Looper.getMainLooper()), DebugMessage.MESSAGE);
	    
	    // Timeout 0 or less leaves alertWait false, so the wait loop is skipped and the call
	    // returns at once with the dialog still on screen.
	    alertWait = timeout>0;
		new Thread(new Runnable() {
		    public void run() {
				// The dialog runs on its own thread with its own looper; the OK button clears
				// alertWait and stops that looper.
				Looper.prepare();
				new AlertDialog.Builder(CadasActivity.this)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id) {
								alertWait = false;
								dialog.dismiss();
								Looper.myLooper().quit();
							}
						}).create().show();
				Looper.loop();
		    }
		}).start();
		
		long start = System.currentTimeMillis();
		// Checks every 500 ms, so with a 3000 ms timeout the caller may wait until about 3500 ms
		// if the user does not answer.
		while( alertWait && (System.currentTimeMillis()-start < timeout)  ){
		    try{Thread.sleep(500);}catch(Exception e){}
		}
	}
    
    
    /////////////////////
    // Version >= 23:
    // Android 6 - security and permissions
    // handle permissions runtime
    
    public static final int PERM_REQUEST_PROJECT = 0;
    public static final int PERM_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    public static final int PERM_REQUEST_TRACKING = 2;

    /**
     * Volatile because the dialog thread writes it while the calling thread polls it in alert.
     */
    private volatile boolean alertWait = false;
	/**
	 * Busy flag: set when a request starts, cleared by the "no" button or by
	 * onRequestPermissionsResult; while set, checkPermission returns false at once.
	 */
	private boolean permissionCheckStarted = false;

	/** 
	 * @param perm Manifest.permission.*
	 * container.<p>
	 * checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_REQUEST_WRITE_EXTERNAL_STORAGE);</p>
	 *
	 * @return boolean    true  if permission already granted<br>
	 *                    false if permission not yet granted
	 */
	public boolean checkPermission(final String[] perm, final int requestCode){
        // Only perm[0] is checked for the grant test and the rationale test; the full array goes
        // into the request.
        if(permissionCheckStarted)return false;
      if (ContextCompat.checkSelfPermission(this, perm[0]) != PackageManager.PERMISSION_GRANTED) {
    	  
    	  permissionCheckStarted = true; // for busy
    	  
        DebugMessage.println("requestCode="+requestCode+", perm="+new ArrayList<String>(Arrays.asList(perm)), DebugMessage.MESSAGE);
        // When the platform advises an explanation, a question dialog runs on a separate looper
        // thread before the request; otherwise the request is made directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,  perm[0])) {
          DebugMessage.println("show explanation perm="+new ArrayList<String>(Arrays.asList(perm)), DebugMessage.MESSAGE);
          // Show an expanation to the user *asynchronously* -- don't block
          // this thread waiting for the user's response! After the user
          // sees the explanation, try again to request the permission.

          new Thread(new Runnable() {
            public void run() {
              Looper.prepare();
              new AlertDialog.Builder(CadasActivity.this)
                  .setMessage(R.string.perm_changeQuest)
                  .setCancelable(false)
                  .setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                      DebugMessage.println("request permission perm="+new ArrayList<String>(Arrays.asList(perm)), DebugMessage.MESSAGE);
                      ActivityCompat.requestPermissions(CadasActivity.this, perm, requestCode);
                      dialog.dismiss();
                      Looper.myLooper().quit();
                    }})
                  .setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, final int id) {
                      // Declining clears the busy flag, and for the project request code also
                      // closes the activity.
                      permissionCheckStarted = false;
                      dialog.dismiss();
                      Looper.myLooper().quit();
                      if(requestCode==PERM_REQUEST_PROJECT){
                        finish();
                      }
                    }})
                  .create().show();
              Looper.loop();
            }
          }).start();

        } else {
          // No explanation needed, we can request the permission.
          DebugMessage.println("request permission perm="+new ArrayList<String>(Arrays.asList(perm)), DebugMessage.MESSAGE);
          ActivityCompat.requestPermissions(this, perm, requestCode);
        }
        // False both while a request is pending and when one was just started, so callers must
        // retry after the result arrives.
        return false;
      }
      return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	// Clearing the flag first lets the next checkPermission start a new request.
    	permissionCheckStarted = false;
        switch (requestCode) {
            case PERM_REQUEST_PROJECT: {
                // If request is cancelled, the result arrays are empty.
                for (int i = 0; i<grantResults.length; i++){
                  if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    DebugMessage.println("Permision not granted "+requestCode, DebugMessage.WARNING);
                    infoAndFinish();
                    return;
                  }
                }
                // Project - was granted
                finish();
                break;
            }
            case PERM_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  // permission was granted, yay!
                  showToastInUiThread(R.string.perm_repeatTast, Toast.LENGTH_SHORT);
                } else {
                  // permission denied, boo! Disable the
                  // functionality that depends on this permission.
                    DebugMessage.println("Permision not granted "+requestCode, DebugMessage.WARNING);
                  // A timeout of 0 shows the notice without blocking this callback.
                  alert(getString(R.string.perm_notGranted),0);
                }
                break;
            }
            case PERM_REQUEST_TRACKING: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  showToastInUiThread(R.string.perm_keepUsing, Toast.LENGTH_SHORT);
                } else {
                    DebugMessage.println("Permision not granted "+requestCode, DebugMessage.WARNING);
					infoAndFinish();
                }
                break;
            }
            default:{
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		showToastInUiThread(R.string.perm_keepUsing, Toast.LENGTH_SHORT);
            	} else {
            		DebugMessage.println("Permision not granted "+requestCode, DebugMessage.WARNING);
            		infoAndFinish();
            	}
            	break;
            }
        }
    }

	/**
	 * Dialog on its own looper thread whose OK button finishes the activity.
	 */
	private void infoAndFinish() {
		new Thread(new Runnable() {
		    public void run() {
				Looper.prepare();
				new AlertDialog.Builder(CadasActivity.this)
				.setMessage(R.string.perm_notGrantedClose)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Looper.myLooper().quit();
								finish();
							}
						}).create().show();
				Looper.loop();
		    }
		}).start();
	}
	
	// check saved documents picked
	protected boolean checkPersistedUriPermissions() {
		// True when the app holds any persisted URI grant; otherwise it shows an info dialog whose
		// OK opens the document picker, and returns false.
		DebugMessage.println("PersistedUriPermissions:"+getContentResolver().getPersistedUriPermissions().size());
		if (getContentResolver().getPersistedUriPermissions().size() > 0) {
			return true;
		} else {

			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					new AlertDialog.Builder(CadasActivity.this)
							.setTitle(R.string.perm_persistedTitle)
							.setMessage(R.string.perm_persistedInfo)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									Looper.myLooper().quit();
									openDocumentPicker();
								}
							})
							.setIcon(R.drawable.indicator_input_error)
							.create().show();
					Looper.loop();
				}
			}).start();
		}

		return false;
	}

	private void openDocumentPicker() {
		Intent permIntent;
		// From Q the tree intent comes from the primary storage volume; earlier levels build
		// ACTION_OPEN_DOCUMENT_TREE by hand with read access and the advanced-storage extra.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			permIntent = createIntent();
		}else {
			permIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			permIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			permIntent.putExtra("android.provider.extra.SHOW_ADVANCED", true);
		}
		DebugMessage.println("Open document picker:"+permIntent);
		// The answer arrives in onActivityResult under REQUEST_DOCUMENT.
		startActivityForResult(permIntent, REQUEST_DOCUMENT);
	}

	private Intent createIntent(){
		StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
      return sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
	}

    private void saveAccess(Intent data){
	    
	    	int takeFlags = data.getFlags();
		    // Keeps only the read and write grant bits of the returned flags, which is what
		    // takePersistableUriPermission accepts; for flags holding read plus other bits only
		    // read is kept.
		    takeFlags &= Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
		    getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
    	
    }

	public void executeAsyncTask(Runnable runnable){
		// Uses the default wait text as the task's message.
		executeAsyncTask(runnable, getString(R.string.target_wait));

	}

	public void executeAsyncTask(Runnable runnable, String message){
		  SaveDataTask task = new SaveDataTask(this, message, runnable);
		  task.execute();
		  DebugMessage.println("execute end");
	}
	
	
	@SuppressLint("NewApi")
	@Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    	// When both the device and the app's target are at UPSIDE_DOWN_CAKE or above, the platform
    	// needs an explicit exported flag on context-registered receivers, so RECEIVER_EXPORTED is
    	// passed; below that the plain call is used.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && this.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
    		DebugMessage.println("register receiver RECEIVER_EXPORTED",DebugMessage.MESSAGE);
    		return super.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    	}else {
    		return super.registerReceiver(receiver, filter);
    	}
    }
	
	
	// Shows a toast for uncaught exceptions, then passes them to the previous default handler
	protected boolean isException = false;	
	/**
	 * Marks isException, writes the crash to the debug log, detaches the log file, shows a toast
	 * from a new looper thread, and then passes the exception on to defaultUEH.
	 */
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thread, final Throwable throwable) {
			isException = true;
			DebugMessage.println("-------------------- UncaughtExceptionHandler ----------------------");
			DebugMessage.println(thread.toString());
			DebugMessage.println(throwable);
			DebugMessage.setLogFile(null);
			
			// Matches on the top stack frame only; a crash inside the web view database setup gets
			// its own message instead of the exception text.
			if(throwable.getStackTrace()[0].toString().indexOf("android.webkit.WebViewDatabase.initDatabase")!=-1){
				final String msg = getString(R.string.main_propConvertError);
				new Thread(){
					public void run(){ 
						try{
						    Looper.prepare();
						    Toast.makeText(CadasActivity.this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						  	Looper.loop();
						}catch(Exception e){
							DebugMessage.println(e);
						}
					} 
				}.start();
			}else{
				final String msg = getString(R.string.main_uncaughtException, throwable.getMessage());
				new Thread(){
					public void run(){
						try{
							Looper.prepare();
							Toast.makeText(CadasActivity.this, msg, Toast.LENGTH_LONG).show();
							Looper.loop();
						}catch(Exception e){
							DebugMessage.println(e);
						}
					} 
				}.start();
			}
			// defaultUEH is the handler that was the default when this class was loaded, so the
			// chain does not run through handlers set up by earlier instances.
			defaultUEH.uncaughtException(thread, throwable);
		}
	};
	/**
	 * Read during class initialization, before any constructor of this class installs its own
	 * handler.
	 */
	private static final Thread.UncaughtExceptionHandler ORIGINAL_UEH = Thread
			.getDefaultUncaughtExceptionHandler();
	private Thread.UncaughtExceptionHandler defaultUEH = ORIGINAL_UEH;

}
