/*
 * Shows the synchronization screen of the management activity and runs a whole synchronization on
 * a background thread. The run checks the server date, uploads the debug log and attachments when
 * in debug mode, and fetches the server's project list. For each server project it uploads result
 * files, installs or updates the project and syncs quota and target data; local projects missing
 * from the list are then removed and old data folders pruned. UI changes are wrapped in Runnables
 * handed to activity.post rather than applied on the worker thread. Install and remove go through
 * system intents: the worker polls ProjectInfo.action until notifyRequest, fed the request code
 * from getRequestCode, clears it.
 */
package ims.mobile.mgmt.synchro;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.FileUtils;
import ims.mobile.common.Info;
import ims.mobile.common.RE;
import ims.mobile.common.SynchroListener;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.db.TargetStorage;
import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.mgmt.main.MgmtActivity;
import ims.mobile.quota.QuotaXml;
import ims.mobile.script.types.Interval;
import ims.mobile.synchro.CheckDate;
import ims.mobile.synchro.ClientMessageException;
import ims.mobile.synchro.RemoteConnectException;
import ims.mobile.synchro.Synchro;
import ims.mobile.synchro.SynchroCancelException;
import ims.mobile.synchro.SynchroProgressAdapter;
import ims.mobile.target.TargetXml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;

/**
 * Serves as the click listener for the start and manual buttons, and as the SynchroListener that
 * Synchro, ProjectsXml, QuotaXml and TargetXml receive as `this` to report progress, rows and
 * cancellation.
 */
public class SynchroView extends LinearLayout implements View.OnClickListener, SynchroListener {
    /**
     * Host activity, used for strings, settings, directories, starting intents and posting UI
     * updates.
     */
    private MgmtActivity activity;
    /**
     * Holds the start layout first; setSynchroView swaps it for the progress layout.
     */
    private ViewGroup mainLayout;

    private Button startButton;
    private Button manualButton;
    /**
     * Clicked cancel button.
     */
    private volatile boolean cancel = false;
    /**
     * true - wykonywanie synchronizacji
     */
    private boolean working = false;
    /**
     * The primary progress is the overall percentage of synchronization steps. The secondary
     * progress shows the current file or step. It stays null until setSynchroView runs, and
     * onConfigurationChanged relies on that to know whether the progress layout is showing.
     */
    private ProgressBar mProgress;
    private TextView progressText;
    private TextView startInfo;
    /**
     * Created anew on each start click. Rows are addressed by an id string, so a step passes the
     * same id to setStatus and later to addResult.
     */
    private SynchroProgressAdapter adapter;
    private TextView results;
    private ListView list;
    private ToggleButton detailsButton;

    /**
     * Counter behind getRequestCode; each install, update or remove intent takes the next code
     * starting at 502.
     */
    private int requestCount = 0;
    /**
     * Maps each request code to the ProjectInfo whose action notifyRequest must settle; entries
     * stay in the table after use.
     */
    private Hashtable<Integer, ProjectInfo> requests = new Hashtable<>();
    /**
     * Points at debug.log in the logs directory; when non-null it adds one step to progressMax.
     */
    private DocumentFile debugFile;
    /**
     * Replaced for every project, so sendFiles, downloadFile, quota and target sync, and the error
     * handlers all act on the project currently in progress.
     */
    private Synchro synchro = null; 
    /**
     * Reset at the start of each server project and reported to stopSynchronization; incUploadSize
     * adds to it, including the size of a downloaded package.
     */
    private long uploadSize = 0;

    /**
     * Czas w milisekundach oczekiwania na akcję użytkownika dla intenta instalacji.
     */
    private static final long WAIT_TIME = 5 * 60 * 1000; 
    
    /**
     * Denominator of the overall percentage; 3 until setProgressMax runs.
     */
    private int progressMax = 3;
    /**
     * Incremented only inside posted Runnables, so steps count in the order they were posted.
     */
    private int cProgress = 0;
    /**
     * Number of addResult calls with error set; setResultInfo shows it under the status text.
     */
    private int errors = 0;
    /**
     * Last status given to setResultInfo; a call with -1 just redraws it.
     */
    protected int status = 0;
    /**
     * Kept so the cancel watcher can interrupt the worker if it doesn't stop in time.
     */
    private Thread synchroThread;

    /**
     * Builds the toolbar and the start layout with a summary of the server, the number of local
     * projects, the interviews waiting to be sent and the last update time.
     */
    public SynchroView(MgmtActivity activity) {
        super(activity);
        this.activity = activity;

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(VERTICAL);

        // Inflated with attachToRoot false and added by hand, so the toolbar comes first and the
        // start layout sits below it.
        Toolbar myToolbar = (Toolbar) LayoutInflater.from(activity).inflate(R.layout.toolbar, this, false);
        myToolbar.setSubtitle(R.string.menu_send);
        activity.setSupportActionBar(myToolbar);
        
        addView(myToolbar);        
        addView(mainLayout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.synchro_start, this, false));
        
    	startInfo = (TextView) findViewById(R.id.synchro_start_details);
    	startButton = (Button) findViewById(R.id.synchro_start_button);
    	startButton.setOnClickListener(this);
    	manualButton = (Button) findViewById(R.id.synchro_manual_button);
    	manualButton.setVisibility(View.VISIBLE);
    	manualButton.setOnClickListener(this);     

    	// The values are wrapped in bold tags and the text is parsed by Html.fromHtml, so line
    	// breaks must be <br>; plain newlines would collapse to spaces.
    	String spanStart = "<b>";
    	String spanEnd = "</b>"; 
    	String details = 
    		activity.getString(R.string.synchro_title, spanStart + activity.getServer() + spanEnd) + " <br>" +
    		activity.getString(R.string.menu_start_txt, spanStart + activity.getProjectsLocal().size() + spanEnd) + " <br>" +
    		activity.getString(R.string.synchro_interviews2Send, spanStart + activity.getInterviews2Send() + spanEnd) + " <br>" +
    		activity.getString(R.string.menu_send_txt, spanStart + activity.getLastUpdate() + spanEnd);
        startInfo.setText(Html.fromHtml(details));
               		   
        debugFile = DocumentFile.fromFile(new File(activity.getLogsDir(), "debug.log"));
    }

    public MgmtActivity getProjectActivity() {
        return activity;
    }

    /**
     * Returns true when no synchronization is running, so the caller may go on. While running, the
     * first call sets the cancel flag, starts a watcher and returns false. Later calls only show a
     * "cancelling" toast.
     */
    public boolean cancel() {
    	if (isWorking()) {
	    	if (cancel) {
	    		Toast.makeText(activity, R.string.synchro_cancelingInfo, Toast.LENGTH_SHORT).show();
	    		return false;
	    	}
	    	cancel = true;
	    	
	    	// Polls every 100 ms for up to 10 seconds so the worker can stop at its next isCancel
	    	// check. Only if it is still working after that is the worker interrupted, which
	    	// breaks its Thread.sleep in the install and remove wait loops.
	    	Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					long start = System.currentTimeMillis();
					while(isWorking() && System.currentTimeMillis()-start < 10000) {
						try {
							Thread.sleep(100);
							DebugMessage.println("Waiting to close synchro thread. Working:" + isWorking() + " Time: " + (System.currentTimeMillis() - start), DebugMessage.WARNING);
						} catch (InterruptedException e) {
							DebugMessage.println("Synchronization interrupted", DebugMessage.MESSAGE);
						}
					}
					if (isWorking() && synchroThread != null && synchroThread.isAlive()) {
						DebugMessage.println("Force synchro thread interruption", DebugMessage.MESSAGE);
						synchroThread.interrupt();
					}
					DebugMessage.println("Synchronization interrupted. isWorking:" + isWorking() + " thread:" + (synchroThread == null ? null : " isAlive:"+synchroThread.isAlive()), DebugMessage.MESSAGE);
				}
			}, "Cancel & wait Thread");
        	th.start();
        	
	    	return false;
    	}
    	return true;
    }

	public boolean isWorking() {
		return working;
	}

    @Override
    public void onClick(View view) {
        // Checks server, username and password in that order and reports only the first one
        // missing.
        if (view == startButton) {
        	if (Utils.isEmpty(getProjectActivity().getServer())) {
        		Toast.makeText(activity, R.string.synchro_noServer, Toast.LENGTH_SHORT).show();
        		return;
        	} else if (Utils.isEmpty(getProjectActivity().getUsername())) {
        		Toast.makeText(activity, R.string.synchro_noUsername, Toast.LENGTH_SHORT).show();
        		return;
        	} else if (Utils.isEmpty(getProjectActivity().getPassword())) {
        		Toast.makeText(activity, R.string.synchro_noPassword, Toast.LENGTH_SHORT).show();
        		return;
        	}

        	// Below Android 13 writing needs the external storage permission; if checkPermission
        	// returns false the click ends here and start must be pressed again.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !getProjectActivity().checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CadasActivity.PERM_REQUEST_WRITE_EXTERNAL_STORAGE))
        	    return;

        	// The adapter must exist before setSynchroView, which attaches it to the list.
        	adapter = new SynchroProgressAdapter(activity);
	        setSynchroView();
        	
        	// The run itself happens on this thread; synchroThread is kept so cancel() can
        	// interrupt it.
        	synchroThread = new Thread(new Runnable() {
				@Override
				public void run() {
					startSynchro();					
				}
			}, "synchroThread"); 
        	synchroThread.setPriority(Thread.MAX_PRIORITY);
        	synchroThread.start();
        } 
        else if (view == manualButton) {
            // Manual export asks for confirmation and then opens the system "create document"
            // picker. The chosen Uri returns through notifyRequest with RESULTS_SAVE and is
            // written by saveResultsExternalStorage.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

            // set dialog message
            alertDialogBuilder
                .setMessage(R.string.synchro_manualStart)
                .setCancelable(false)
                .setPositiveButton(R.string.main_yes,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    	
                		// The pattern gives suggested names of the form
                		// results-YYYY-MM-DD_HH:mm.zip.
                		String fileName = "results-"+new SimpleDateFormat("yyyy-MM-dd_HH:mm").format(new Date(System.currentTimeMillis())) + ".zip";
                		
                		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                		intent.addCategory(Intent.CATEGORY_OPENABLE);
                		intent.setType("application/zip");
                		intent.putExtra(Intent.EXTRA_TITLE, fileName);
                		activity.startActivityForResult(intent, MgmtActivity.RESULTS_SAVE);
                    }
                  })
                .setNegativeButton(R.string.main_no,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                  });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();        	
        }
    }

    /**
     * Opens the picked document through the content resolver and fills one zip with every local
     * project's completed and interrupted result files. Any exception is logged and the success
     * toast is skipped.
     */
    private void saveResultsExternalStorage(Uri uri) {
        try {
        	File options = new File(uri.getPath());
    		DebugMessage.println("write to file="+uri, DebugMessage.MESSAGE);

    		ZipOutputStream fis = null;
    	    OutputStream outputStream = null;
    	    try {
    	        outputStream = this.activity.getContentResolver().openOutputStream(uri);
    	        fis = new ZipOutputStream(outputStream);

        		TreeMap<String, ProjectInfo> projectsLocal = activity.getProjectsLocal();
                Iterator<String> it = projectsLocal.keySet().iterator();
                while (it.hasNext()) {
                	ProjectInfo p = projectsLocal.get(it.next());
                	saveResultsExternalStorage(p, fis);
                }
                // Closing the zip stream writes the archive's central directory; without it the
                // archive could not be opened.
                fis.close();
                
    	    } finally {
    	        if (fis != null)
    	        	fis.close();
    	        if (outputStream != null)
    	            outputStream.close();
    	    }
        	
    		Toast.makeText(activity, activity.getString(R.string.synchro_manualEnd, uri.getPath()), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			DebugMessage.println(e); 
		}		
    }
    
    /**
     * Adds the completed files first, then the interrupted ones, both filtered to .dat and .dats;
     * a null listing skips that directory.
     */
    private void saveResultsExternalStorage(ProjectInfo p, ZipOutputStream fis) throws IOException {
		DebugMessage.println("save results to zip " + p.projectId, DebugMessage.MESSAGE);
		FileContent fc = new FileContent(activity, p.projectId);		
		DocumentFile[] files = fc.listDir(ProjectActivity.getProjectData(), ".dat", ".dats");
		DebugMessage.println("completed files:" + (files == null ? "null" : files.length), DebugMessage.MESSAGE);
		if (files != null)
			saveResultsToZip(ProjectActivity.getProjectData(), files, fc, p, fis);

		files = fc.listDir(ProjectActivity.getProjectDataInt(), ".dat", ".dats");
		DebugMessage.println("interrupted files:" + (files == null ? "null" : files.length), DebugMessage.MESSAGE);
		if (files != null)
			saveResultsToZip(ProjectActivity.getProjectDataInt(), files, fc, p, fis);
    }
    
    /**
     * Each file becomes the entry "<projectId>/<name>", so files with equal names in different
     * projects don't collide. Any failure is rethrown as IOException and ends the whole export.
     */
    private void saveResultsToZip(String dir, DocumentFile[] files, FileContent fc, ProjectInfo p, ZipOutputStream fis) throws IOException {
		for (DocumentFile file2send : files) {
    		InputStream fileInputStream = null;

            try {
        		DebugMessage.println("save to zip " + p.projectId + "/" + file2send.getName());
    			fileInputStream = fc.getFileInputStream(dir, file2send.getName());
    			ZipEntry ze = new ZipEntry(p.projectId + "/" + file2send.getName());
    			// ZipEntry.setCreationTime and FileTime are only available from Android 8, so
    			// older devices store entries without a creation time.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    	        	ze.setCreationTime(FileTime.fromMillis(file2send.lastModified()));
    	        }
            	fis.putNextEntry(ze);

        		Utils.copy(fileInputStream, fis);
            	fileInputStream.close();

            } catch (Exception e) {
            	DebugMessage.println(e);
            	throw new IOException(e);
    		} finally {
    			if (fileInputStream != null)
					try { fileInputStream.close(); } catch (IOException e) {}
            	// Runs even when copying failed, so the next entry can start.
            	fis.closeEntry();
    		}
		}
    }
    
    /**
     * Saves the current progress, secondary progress, progress text and details toggle, then
     * replaces the layout with the progress layout and restores them. It runs on start and on
     * every configuration change, so rotating keeps what the user sees.
     */
    private void setSynchroView() {
    	int progress = mProgress == null ? 0 : mProgress.getProgress();
    	int progress2 = mProgress == null ? 0 : mProgress.getSecondaryProgress();
    	CharSequence ptxt = progressText == null ? null : progressText.getText();
    	boolean details = detailsButton == null ? false : detailsButton.isChecked();


        mainLayout.removeAllViews();
        removeView(mainLayout);
        addView(mainLayout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.synchro, this, false));
                     	
        mProgress = (ProgressBar) findViewById(R.id.circularProgressbar);
        progressText = (TextView) findViewById(R.id.progressText);
        results = (TextView) findViewById(R.id.synchro_result);
        list = (ListView) findViewById(R.id.synchro_list);        
        list.setAdapter(adapter);
        
    	detailsButton = (ToggleButton) findViewById(R.id.synchro_details);
        detailsButton.setChecked(details);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The adapter keeps its own details flag across re-inflation, and the button state
            	// is restored separately above, so the two stay in step.
            	adapter.setShowDetails(!adapter.isShowDetails());
            }
        });
        
        mProgress.setProgress(progress);
        mProgress.setSecondaryProgress(progress2);
        if (ptxt != null)
        	progressText.setText(ptxt);
        
        // Passing -1 redraws the status text and error count from the stored status.
        setResultInfo(-1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mProgress != null) {
        	setSynchroView();
        }            
    }

	/**
	 * Adds 3 fixed steps, plus 1 when debugFile is set. For example, 5 projects with a debug file
	 * give progressMax 9.
	 */
	private void setProgressMax(int projects) {
		progressMax = projects + (debugFile != null ? 4 : 3);
	}
    
    /**
     * Runs on synchroThread. `working` is true for the whole run and cleared in the finally block,
     * which lets cancel() and its watcher see the end. Cancellation arrives as
     * SynchroCancelException from any stage and is handled once, at the outer level.
     */
    protected void startSynchro() {
		try {
			working = true;
			setProgressMax(activity.getProjectsLocal().size());
			setResultInfo(Synchro.STATUS_INPROGRESS);
			
			try {
	        	setProjectInfoText(activity.getString(R.string.synchro_connecting, getProjectActivity().getServer()), null);
				String appName = activity.getCadasCapiAppName() + " " + activity.getCadasCapiVersionTxt();
	        	String revInfo = Info.getRevInfo(activity, activity.getApplicationContext(), false);
				// This first Synchro has an empty project id and serves the date check, the debug
				// uploads and the project list.
				synchro = new Synchro(activity, "", appName, revInfo, "", this);

				try {
					new CheckDate(activity, synchro).checkDate();
				} catch (Exception e) {
					// Shows the date failure as an error row, then rethrows so the outer handlers
					// set the error status.
					addResult(getContext().getString(R.string.synchro_date), null, true);
					throw e;
				}

	        	increaseProjectProgress();
	        	if (activity.isDebug()) {
		        	sendDebug();
		        	sendAttachments();        		
	        	}
	        	
	        	ProjectInfo[] projects = new ProjectsXml(getProjectActivity()).getProjects(this, synchro);

	        	increaseProjectProgress();
	        	
	            ArrayList<String> projectsDone = new ArrayList<>();
	            
				// The max is recomputed over the union of local and server projects, because each
				// one gets one progress step in one of the two loops below.
				setProgressMax(countDistinct(activity.getProjectsLocal(), projects));
	
				// Each server project is handled on its own. A failure other than cancellation
				// stops that project's Synchro with the stack trace, and the loop continues with
				// the next project.
				for (int i = 0; i < projects.length; i++) {
					uploadSize = 0;
					if (isCancel())
						throw new SynchroCancelException();
					
					try {
						ProjectInfo p = projects[i];
						setProjectInfoText(activity.getString(R.string.synchro_project, Utils.cut(p.title, 100)), Utils.genUID(activity));
			            DebugMessage.println("ps="+p.props, DebugMessage.MESSAGE);
			            ProjectInfo p2 = activity.getProjectsLocal().get(p.projectId);
						// A project already present locally uploads its results first and is
						// recorded as done. The server version is then compared with the local
						// one.
						if (p2 != null) {
				        	synchro = new Synchro(activity, p2.projectId, appName, ((p2.mobiVersion != null) ? "QET "+p2.mobiVersion+", " : "") + revInfo, String.valueOf(p2.projectVersion), this);
				        	synchro.startSynchronization();
			        		sendFiles();
							projectsDone.add(p2.projectId);							
				            
							DebugMessage.println("version local:"+p2.projectVersion+" server:"+p.projectVersion);
							// install runs only when the local version is older. Quota and target
							// are synced for an existing project even when the update failed.
							if(p2.projectVersion < p.projectVersion && !install(p, true))
			        			synchro.stopSynchronization(true, "Synchronization complete", "Project not updated", uploadSize);
							else
			        			synchro.stopSynchronization(true, "Synchronization complete", "Synchronization complete", uploadSize);
                        	synchroQuota(p2);
                        	synchroTarget(p2);
						}
						else {
				        	// A new project syncs quota and target only after a successful
				        	// install.
				        	synchro = new Synchro(activity, p.projectId, appName, ((p.mobiVersion != null) ? "QET "+p.mobiVersion+", " : "") + revInfo, String.valueOf(p.projectVersion), this);
				        	synchro.startSynchronization();
							if(install(p, false)) {			
			                    synchroQuota(p);
			                	synchroTarget(p);
			        			synchro.stopSynchronization(true, "Synchronization complete", "Synchronization complete", uploadSize);
							} else
			        			synchro.stopSynchronization(true, "Synchronization complete", "Project not installed", uploadSize);
						}
					} catch (SynchroCancelException e) {
						// Rethrown so the outer handler marks the run as interrupted instead of
						// counting a project error.
						throw e;
					} catch (Exception e) {
						DebugMessage.println(e);
						if (synchro != null)
							synchro.stopSynchronization(true, e.getMessage(), exception2String(e), uploadSize);
					} finally {
			    		// Counts a step even when the project failed, so the bar keeps moving.
			    		increaseProjectProgress();
					}
				}
	
	            // Local projects not on the server list: their pending results are uploaded, their
	            // target table is dropped, and then the project is removed.
	            Iterator<String> it = activity.getProjectsLocal().keySet().iterator();
	            while (it.hasNext()) {
	            	if (isCancel())
	            		throw new SynchroCancelException();
	            	
	                String id = it.next();
	                if (!projectsDone.contains(id)) {
						try {
							ProjectInfo p2 = activity.getProjectsLocal().get(id);
				        	synchro = new Synchro(activity, p2.projectId, appName, ((p2.mobiVersion != null) ? "QET "+p2.mobiVersion+", " : "") + revInfo, String.valueOf(p2.projectVersion), this);
			            	synchro.startSynchronization();
							setProjectInfoText(activity.getString(R.string.synchro_project, Utils.cut(p2.title, 100)), Utils.genUID(activity));
			        		sendFiles();
							new TargetStorage(activity, p2.projectId, false).dropTable();
							if (remove(p2))
			        			synchro.stopSynchronization(true, "Synchronization complete", "Synchronization complete", uploadSize);
							else
			        			synchro.stopSynchronization(true, "Synchronization complete", "Project not removed", uploadSize);
						} catch (SynchroCancelException e) {
							throw e;
						} catch(Exception e) {
							DebugMessage.println(e);
							if (synchro != null)
								synchro.stopSynchronization(true, e.getMessage(), exception2String(e), uploadSize);
						} finally {
				    		increaseProjectProgress();														
						}
	                }
	            }
				// Exceptions from cleaning are not caught here and reach the outer handlers, which
				// set the error status.
				cleanDataDir();
				setProjectProgressFinished();
				setResultInfo(Synchro.STATUS_FINISHED);
										
				// Records the last update time only after a run that reached the end.
				activity.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, R.string.synchro_synchroEnd, Toast.LENGTH_SHORT).show();
						activity.setLastUpdate();    				
		        	}
			    });
				
			} catch (SynchroCancelException e) {
				// Marks the run interrupted and stops the current Synchro with a success flag of
				// false.
				setResultInfo(Synchro.STATUS_INTERRUPTED);
									
				activity.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, R.string.synchro_interrupted, Toast.LENGTH_SHORT).show();
		        	}
			    });

				if (synchro != null)
    				synchro.stopSynchronization(false, "Synchronization interrupted", "Synchronization interrupted by user", uploadSize);
			} catch(ClientMessageException e) {
				DebugMessage.println(e);
				addResult(activity.getString(R.string.synchro_error, e.getMessage()), null, true);
				setResultInfo(Synchro.STATUS_ERROR);

			} catch(RemoteConnectException e) {
				DebugMessage.println(e);
				addResult(activity.getString(R.string.synchro_error, e.getMessage()), null, true);
				setResultInfo(Synchro.STATUS_ERROR);

			} catch(IOException e) {
				DebugMessage.println(e);
				addResult(activity.getString(R.string.login_incorrectServer), null, true);
				setResultInfo(Synchro.STATUS_ERROR);

			} catch (Exception e) {
				DebugMessage.println(e);
				addResult(activity.getString(R.string.synchro_synchroFailed), null, true);
				setResultInfo(Synchro.STATUS_ERROR);
			}
		} finally {
			working = false;
		}
	}

    /**
     * Returns the full stack trace as text, decoded with the platform default charset, for the
     * stop report.
     */
    private String exception2String(Exception e) {
		PrintStream ps = null;
		ByteArrayOutputStream baos = null;
    	try {
    	    baos = new ByteArrayOutputStream();
    	    ps = new PrintStream(baos);
    	    e.printStackTrace(ps);
    	    return new String(baos.toByteArray());
    	} finally {
    		if (ps != null)
    			ps.close();
    		if (baos != null)
    			try { baos.close(); } catch (IOException e1) {}
    	}
	}

	/**
	 * The check on `results` comes before the status is stored, so a status posted before the
	 * progress layout exists is dropped. A value of -1 keeps the stored status and only redraws.
	 */
	private void setResultInfo(int i) {
		activity.post(new Runnable() {
			@Override
			public void run() {
				Drawable icon = null;
				if (results == null)
					return;
				
				if (i != -1)
					status = i;
				
				String txt = "";
				if (status == Synchro.STATUS_INPROGRESS) {
					txt = activity.getString(R.string.synchro_inProgress);
				} else if (status == Synchro.STATUS_INTERRUPTED) {
					txt = activity.getString(R.string.synchro_interrupted);
                    icon = ContextCompat.getDrawable(activity, R.drawable.ic_error);
				} else if (status == Synchro.STATUS_ERROR) {
					txt = activity.getString(R.string.synchro_statusError);
                    icon = ContextCompat.getDrawable(activity, R.drawable.ic_error);
                } else if (status == Synchro.STATUS_FINISHED) {
					txt = activity.getString(R.string.synchro_synchroEnd);
                    icon = ContextCompat.getDrawable(activity, R.drawable.ic_ok);
				}
	
				// The error count is appended to every status, including the in-progress one.
				txt += "\n" + getContext().getString(R.string.synchro_errorsCount, errors);
				results.setText(txt);
			    results.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			}
	    });
	}

	/**
	 * Forces 100% at the end, whatever the step count reached.
	 */
	private void setProjectProgressFinished() {
		activity.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setProgress(100);
				progressText.setText("100%");
        	}
	    });
	}
	
	/**
	 * The percentage is rounded and capped. For example, cProgress 3 of progressMax 9 gives
	 * round(33.3) = 33. Anything over 100 is logged and shown as 100. The secondary bar is reset
	 * for the next step.
	 */
	private void increaseProjectProgress() {
		activity.post(new Runnable() {
			@Override
			public void run() {
		        cProgress++;
		        int progress = (int) Math.round(100.0 * cProgress / progressMax);
		        if (progress > 100) {
		            DebugMessage.println("Progress > 100 ("+progress+"%)", DebugMessage.ERROR);
		            progress = 100;
		        }
		        mProgress.setProgress(progress);
				mProgress.setSecondaryProgress(0);
		        progressText.setText(progress+"%");
        	}
	    });
	}
	
	/**
	 * Deletes old content from data folders of projects that are no longer local. Only directories
	 * whose names are 32 lowercase hex characters and are not a local project id are passed to
	 * FindDelete. Failures add an error row and are rethrown.
	 */
	private void cleanDataDir() throws SynchroCancelException, Exception {
		String id = Utils.genUID(activity);
		try {
			if(isCancel())
				throw new SynchroCancelException();

			setProjectInfoText(activity.getString(R.string.synchro_cleanOldFiles), id);
			Set<String> ids = activity.getProjectsLocal().keySet();
			// The pattern limits cleaning to folders named like project ids; other names are never
			// touched.
			RE re = new RE("^[0-9a-f]{32}$");

			FileContent content = new FileContent(activity, null);
			DocumentFile[] files = content.listDir(null); 
			// The interval "1 month" is converted to milliseconds and passed to FindDelete as
			// millisToKeep.
			long millisToKeep = new Interval("1 month").getTime();

			for (int i=0;i<files.length;i++) {
				if(isCancel())
					throw new SynchroCancelException();
				
				// The secondary bar shows the position in the listing, for example 5 of 20 gives
				// 25.
				setProgress(i, files.length);
				
				if (files[i].isDirectory()) {
					if(re.match(files[i].getName())) {
						if (!ids.contains(files[i].getName())) {
							FileUtils.FindDelete(content, files[i].getName(), millisToKeep);
						}
					}
				}
			}
			
			setProgressFinished();
			addResult(getContext().getString(R.string.synchro_cleanOldFiles), id, false);
		} catch (Exception e) {
			DebugMessage.println(e);
			addResult(getContext().getString(R.string.synchro_cleanOldFiles), id, true);
			throw e;
		}
	}
		
	/**
	 * Runs only when one of three fixed project directories exists. It zips every file whose name
	 * starts with IMG_ from the attachments folder into the logs directory under
	 * "<user>_<timestamp>_debug_attachments.zip", then uploads that zip. A failure at any point
	 * becomes an error row and is not rethrown, so the synchronization goes on.
	 */
	private void sendAttachments() {
		String id = Utils.genUID(activity);
		try {
			File projectsDir = activity.getProjectsDir();
			if (new File(projectsDir, "288d73b1ee5ee8d7ef3cd47d48adfef2").exists() ||
					new File(projectsDir, "af24737fcda5f15390944fb027ac7d1b").exists() ||
					new File(projectsDir, "ea3fad0f5a81639db8d117e0f44cb342").exists()) {
				
				setProjectInfoText("Wysy\u0142anie Ocena CH za\u0142\u0105czniki", id);
				FileOutputStream fos = null;
				try {
					File attachmentsDir = new File(activity.getExternalFilesDir(null), "attachments");
				    String dfn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(SystemClock.currentTimeMillis()));
				
				    File file4send2 = new File(activity.getLogsDir(), activity.getUsername()+"_"+dfn+"_debug_attachments.zip");
					DebugMessage.println("create "+file4send2.getPath(), DebugMessage.MESSAGE); 
				    fos = new FileOutputStream(file4send2);
		
		    	    ZipOutputStream fis = new ZipOutputStream(fos);		    	    
		    	    for (File a: attachmentsDir.listFiles()) {
		    	    	if (!a.getName().startsWith("IMG_"))
		    	    		continue;
		    	    	
						setProjectInfoText("Wysy\u0142anie Ocena CH za\u0142\u0105czniki "+a.getName()+" "+Utils.getBytesHumanReadable(a.length()), id);
		    	    	addAttachment(fis, a);
		    	    }
		    	    // The zip stream is closed before the file so the archive ends are written.
		    	    // fos is set to null so the finally block doesn't close it again.
		    	    fis.close();
	    	    	fos.close();
		    	    fos = null;

	    	   	    setProjectInfoText("Wysy\u0142anie Ocena CH za\u0142\u0105czniki "+file4send2.getName()+" "+Utils.getBytesHumanReadable(file4send2.length()), id);		    	    	    
					// openFile returns null on success and an error text otherwise; the text is
					// appended to the error row.
					String err = synchro.openFile(file4send2, null);
					
					if(err == null)
						addResult("Wysy\u0142anie Ocena CH za\u0142\u0105czniki", id, false);
					else
						addResult("Wysy\u0142anie Ocena CH za\u0142\u0105czniki - "+err, id, true);
				}
				catch(Exception e) {
					DebugMessage.println(e);
					addResult("Wysy\u0142anie Ocena CH za\u0142\u0105czniki", id, true);
				} finally {
					if(fos != null)
						try { fos.close(); } catch(IOException e) {}
				}
			
			
			}		
		}
		catch(Exception e) {
			DebugMessage.println(e);
			addResult("Wysy\u0142anie Ocena CH za\u0142\u0105czniki", id, true);
		}

	}
	
	/**
	 * Each entry is named after the bare file name and copied through a 256 KB buffer. Errors are
	 * logged and swallowed, so the archive continues with the next file. The entry is closed by
	 * the next putNextEntry or by closing the zip.
	 */
	protected void addAttachment(ZipOutputStream zipFile, File file) {
		FileInputStream fileInputStream = null;
        try {
			DebugMessage.println("add "+file.getName(), DebugMessage.MESSAGE);
        	zipFile.putNextEntry(new ZipEntry(file.getName()));

	        byte[] buffer = new byte[1024 * 256];
	        int length;
	        fileInputStream = new FileInputStream(file);
	        while((length = fileInputStream.read(buffer)) > 0){
            	zipFile.write(buffer, 0, length);
	        }
	        fileInputStream.close();

		} catch (Exception e) {
			DebugMessage.println(e);
		} finally {
			if (fileInputStream != null)
				try { fileInputStream.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Stops file logging, then copies debug.log to "<user>_<timestamp>_debug.log" and uploads the
	 * copy. The copy is marked deleteOnExit, and logging is restarted through initAfterSynchro in
	 * debug mode. If copying fails, the original debug.log is uploaded and logging is not
	 * restarted here.
	 */
	private void sendDebug() {
		String id = Utils.genUID(activity);
		try {
			if(debugFile == null)
				return;
			setProjectInfoText(activity.getString(R.string.synchro_debug, "debug.log"), id);
			DebugMessage.setLogFile(null);
		    String dfn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(SystemClock.currentTimeMillis()));

		    File file4send;
		    File file4send2 = new File(activity.getLogsDir(), activity.getUsername()+"_"+dfn+"_debug.log");
		    File file = new File(activity.getLogsDir(), "debug.log");
			DebugMessage.println("prepare debug "+file4send2.getPath(), DebugMessage.MESSAGE);
			if(FileUtils.CopyTo(file, file4send2)) {
				if (getProjectActivity().isDebug())
					DebugMessage.initAfterSynchro(activity);	
		    	file4send2.deleteOnExit();
		    	file4send = file4send2;
			}
			else {
		    	file4send = file;
			}
			
			String err = synchro.openFile(file4send, null);

			if(err == null)
				addResult(getContext().getString(R.string.synchro_debug, "debug.log"), id, false);
			else
				addResult(getContext().getString(R.string.synchro_debug, "debug.log") + " - "+err, id, true);
		}
		catch(Exception e) {
			DebugMessage.println(e);
			addResult(getContext().getString(R.string.synchro_debug, "debug.log"), id, true);
		}
	}

    /**
     * A null document means there is no quota data to apply for this project.
     */
    private void synchroQuota(ProjectInfo p2) throws RemoteConnectException, SynchroCancelException, Exception {
    	QuotaXml quotaXml = new QuotaXml(activity, p2.projectId);
    	Document xml = quotaXml.synchroQuota(synchro);
		if(xml != null) {
			quotaXml.updatingQuota(this, xml);
		}
    }

    /**
     * Target rows are loaded only when readTarget reports new data. finalizeUpdate runs in both
     * cases, with the project's target-record flag.
     */
    private void synchroTarget(ProjectInfo p2) throws RemoteConnectException, SynchroCancelException, Exception {    	
    	TargetXml tgt = new TargetXml(activity, p2.projectId);
    	if(tgt.readTarget(synchro)) {
    		tgt.loadTargetToDB(this);
    	}
    	tgt.finalizeUpdate(p2.isTargetRecord());
    }
    
	/**
	 * Counts local projects plus server projects not held locally. For example, 3 local and 4 on
	 * the server with 2 shared give 3 + 2 = 5.
	 */
	private int countDistinct(TreeMap<String, ProjectInfo> map, ProjectInfo[] array) {
		int count = map.size();
		for (int i=0;i<array.length;i++) {
			if(!map.containsKey(array[i].projectId)) {
				count++;
			}
		}		
		return count;
	}

	/**
	 * In dynamic mode the project folder is deleted and action is left untouched. Otherwise an
	 * uninstall intent for the project's package starts, and the worker waits for notifyRequest.
	 * The result is true only when action ends as ACTION_UNKNOWN.
	 */
	private boolean remove(ProjectInfo p) throws SynchroCancelException {
		try {
			boolean remove;
			p.resultId = Utils.genUID(activity);
			
			setStatus(getContext().getString(R.string.synchro_remove)+"...", p.resultId);

			if (activity.isDynamicMode()) {
    			File projectDir = new File(activity.getProjectsDir(), p.projectId);
    			DebugMessage.println("projectDir="+projectDir, DebugMessage.MESSAGE);
    			FileUtils.DeleteFolder(projectDir);
			
    			remove = (p.action == ProjectInfo.ACTION_UNKNOWN);
			} else {
				// The package name is a fixed prefix plus the project id, the same name getAppInfo
				// looks up.
				Uri packageUri = Uri.parse("package:" + "ims.mobile.qpr_" + p.projectId);
				Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
				activity.startActivityForResult(intent, getRequestCode(p, ProjectInfo.ACTION_REMOVE));
				
				//wyjdz i poczekaj
				long start = SystemClock.currentTimeMillis();
				while(true) {
					DebugMessage.println("wait action:"+p.action + " project:"+p.projectId+", time:"+(SystemClock.currentTimeMillis()-start));
					if (isCancel()) {
						throw new SynchroCancelException();
			    	}
					
					// Keeps waiting, one second per check, while the remove is still pending. The
					// wait ends on success (ACTION_UNKNOWN), on ACTION_REMOVE_ERROR, on
					// cancellation, or after WAIT_TIME (five minutes).
					if(p.action != ProjectInfo.ACTION_UNKNOWN && p.action != ProjectInfo.ACTION_REMOVE_ERROR) {
						if (SystemClock.currentTimeMillis()-start > WAIT_TIME)
							break;
						
						Thread.sleep(1000);
					}
					else
						break;
				}
				remove = (p.action == ProjectInfo.ACTION_UNKNOWN);
			}
			return remove;
		} catch (SynchroCancelException e) {
			throw e;
		}
		catch (Exception e) {
			// Any failure other than cancellation adds an error row and makes the method return
			// false.
			addResult(getContext().getString(R.string.synchro_remove), p.resultId, true);
			DebugMessage.println(e);
		}
		
		return false;
	}
	
	/**
	 * Downloads "<projectId>.apa" to the temp directory and extracts it into the project folder.
	 * In dynamic mode it then appends the synchronization properties; otherwise it opens the
	 * package installer on the same file and waits like remove. The result is true only when
	 * action ends as ACTION_UNKNOWN. FileNotFoundException and cancellation propagate; any other
	 * failure adds an error row and returns false.
	 */
	private boolean install(ProjectInfo p, boolean exists) throws SynchroCancelException, FileNotFoundException {
		File f = null;
		try {
			String resultId = p.projectId + ".apa";
			downloadFile(p, resultId);
			
			if (isCancel()) {
				throw new SynchroCancelException();
	    	}

			p.resultId = Utils.genUID(activity);
			if (exists) {
				setStatus(getContext().getString(R.string.synchro_update)+"...", p.resultId);
			}
			else {
				setStatus(getContext().getString(R.string.synchro_install)+"...", p.resultId);
			}				

	    	f = new File(getProjectActivity().getTempDir(), resultId);
	    	// The downloaded package's size is added to the total reported for this project.
	    	incUploadSize(f.length());

			File projectDir = new File(activity.getProjectsDir(), p.projectId);
			DebugMessage.println("projectDir="+projectDir+", file="+f.getPath(), DebugMessage.MESSAGE);
			FileUtils.extractZip(new FileInputStream(f), projectDir);

			if (activity.isDynamicMode()) {			
				updateProjectProperties(projectDir, p);
			}
			else {
				Intent intent = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					DebugMessage.println("fileprovider:"+activity.getPackageName()+".fileprovider file:"+f.getName());
	                Uri _Uri = FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", f);
	                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
	                intent.setData(_Uri);
	                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        	}
	        	else {
	        		Uri _Uri = Uri.fromFile(f);
					intent = new Intent(Intent.ACTION_VIEW);     
		    	    intent.setDataAndType(_Uri, "application/vnd.android.package-archive");	    	
	        	}
				
				// The request code also sets action to INSTALL or UPDATE, which keeps the wait
				// loop below running until notifyRequest settles it.
				if(exists)
					activity.startActivityForResult(intent, getRequestCode(p, ProjectInfo.ACTION_UPDATE));
				else
					activity.startActivityForResult(intent, getRequestCode(p, ProjectInfo.ACTION_INSTALL));
				
				//wyjdz i poczekaj
				long start = SystemClock.currentTimeMillis();
				while(true) {
					DebugMessage.println("wait action:"+p.action + " project:"+p.projectId+", time:"+(SystemClock.currentTimeMillis()-start));
					if (isCancel()) {
						throw new SynchroCancelException();
			    	}
					
					// Same wait as remove, ended by ACTION_UNKNOWN, either install or update
					// error, cancellation or WAIT_TIME.
					if(p.action != ProjectInfo.ACTION_UNKNOWN && p.action != ProjectInfo.ACTION_INSTALL_ERROR && p.action != ProjectInfo.ACTION_UPDATE_ERROR) {
						if (SystemClock.currentTimeMillis()-start > WAIT_TIME)
							break;
						
						Thread.sleep(1000);
					}
					else
						break;
				}
				
				// A successful install deletes the package file at once. If the install did not
				// succeed, or deletion fails, the file is marked deleteOnExit instead; the
				// short-circuit skips the delete attempt when action is not ACTION_UNKNOWN.
				if(p.action != ProjectInfo.ACTION_UNKNOWN || !f.delete())
					f.deleteOnExit();
			}
		} catch (SynchroCancelException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Throwable e) {
			if(exists)
				addResult(getContext().getString(R.string.synchro_update), p.resultId, true);
			else
				addResult(getContext().getString(R.string.synchro_install), p.resultId, true);

			DebugMessage.println(e);
			return false;
		}
		return p.action == ProjectInfo.ACTION_UNKNOWN;
	}
	
	/**
	 * Appends a comment line and one "synchro.<key> = <value>" line per property, with CRLF
	 * endings and the default charset. A project without project.properties is left unchanged.
	 */
	private void updateProjectProperties(File projectDir, ProjectInfo p) {
		FileOutputStream fos = null;
		try {
			File propFileOut = new File(projectDir, "project.properties");
			if(!propFileOut.exists())
				return;
			DebugMessage.println("file="+propFileOut.getPath(), DebugMessage.MESSAGE);
			
			fos = new FileOutputStream(propFileOut, true);
			
			fos.write("\r\n#Synchronization properties\r\n".getBytes());
	        for (Iterator<?> i = p.props.keySet().iterator(); i.hasNext();) {
	        	String key = (String) i.next();	        	
	        	String line = "synchro."+key+" = "+ p.props.get(key);
	        	fos.write((line+"\r\n").getBytes());
	        }

	        fos.close();
	        fos = null;
		} catch (Exception e) {
			DebugMessage.println(e);
		} finally {
			if (fos != null)
				try { fos.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * For example, the first call returns 502 and the next 503. Setting p.action before the intent
	 * starts makes the wait loops see a pending action. Codes must stay at 500 or above to reach
	 * the matching branch of notifyRequest.
	 */
	private int getRequestCode(ProjectInfo p, int action) {
		int rc = (requestCount++)+502;
		p.action = action;
		requests.put(rc, p);
		return rc;
	}

	/**
	 * Receives activity results. DATE_CHANGE clears the date-check flag, and RESULTS_SAVE writes
	 * the manual export. Any other code of 500 or more settles a pending install, update or
	 * remove. That check asks PackageManager whether the package is absent, present or at the
	 * expected version, whatever resultCode says.
	 */
	public void notifyRequest(int requestCode, int resultCode, Intent _data) {
		DebugMessage.println("request:"+requestCode + ", result:"+resultCode + ", intent:"+_data);
		if(requestCode == CadasActivity.DATE_CHANGE) {
			CheckDate.dateChange = false;
		}
        else if(requestCode == MgmtActivity.RESULTS_SAVE) { 
            if(resultCode == Activity.RESULT_OK && _data != null) {
        		Uri uri = _data.getData();        		
        		DebugMessage.println("url="+uri, DebugMessage.MESSAGE);
        		saveResultsExternalStorage(uri);
            }
        }
		else if (requestCode >= 500) {
			boolean error = false;
			ProjectInfo p = requests.get(requestCode);
			if(p.action == ProjectInfo.ACTION_REMOVE) {
				try {
					PackageInfo pi = getAppInfo(p.projectId);
		            if (pi != null)
		            	throw new Exception("APK not removed: " + p.title);
		            
		            addResult(getContext().getString(R.string.synchro_remove), p.resultId, false);
		        } catch (Exception e) {
		        	DebugMessage.println(e.getMessage(), DebugMessage.ERROR);
		        	addResult(getContext().getString(R.string.synchro_remove), p.resultId, true);
		        	error = true;
		        }				
			}
			else if(p.action == ProjectInfo.ACTION_INSTALL) {
				try {
					PackageInfo pi = getAppInfo(p.projectId);
		            if (pi == null)
		            	throw new Exception("APK not installed: " + p.title);
		            
		            addResult(getContext().getString(R.string.synchro_install), p.resultId, false);
		        } catch (Exception e) {
		        	DebugMessage.println(e.getMessage(), DebugMessage.ERROR);
		        	addResult(getContext().getString(R.string.synchro_install), p.resultId, true);
		        	error = true;
		        }
			}
			else if(p.action == ProjectInfo.ACTION_UPDATE) {
				try {
					PackageInfo pi = getAppInfo(p.projectId);
					DebugMessage.println("UPDATE CHECK - server:"+(p.projectVersion*10.0)+" app:"+(pi == null ? "null" : pi.versionCode));
		            // The server version times 10 must equal the installed versionCode; for
		            // example, project version 3 matches only versionCode 30.
		            if (pi == null || (p.projectVersion*10.0) != pi.versionCode)
		            	throw new Exception("APK not updated: " + p.title);
		            
		            addResult(getContext().getString(R.string.synchro_update), p.resultId, false);
		        } catch (Exception e) {
		        	DebugMessage.println(e.getMessage(), DebugMessage.ERROR);
		        	addResult(getContext().getString(R.string.synchro_update), p.resultId, true);
		        	error = true;
		        }
			}
				
			DebugMessage.println("end:"+p.action);
			// Each failure becomes the matching error action, and everything else becomes
			// ACTION_UNKNOWN. Either change ends the worker's wait loop.
			if(error && p.action == ProjectInfo.ACTION_INSTALL) {
				p.action = ProjectInfo.ACTION_INSTALL_ERROR;
			}
			else if(error && p.action == ProjectInfo.ACTION_UPDATE) {
				p.action = ProjectInfo.ACTION_UPDATE_ERROR;
			}
			else if(error && p.action == ProjectInfo.ACTION_REMOVE) {
				p.action = ProjectInfo.ACTION_REMOVE_ERROR;
			}
			else {
				p.action = ProjectInfo.ACTION_UNKNOWN;
			}
			setProgressFinished();
		}
	}
	
    /**
     * Returns null when the project's package is not installed.
     */
    private PackageInfo getAppInfo(String projectId) {
        PackageInfo pi;
		try {
			pi = activity.getPackageManager().getPackageInfo("ims.mobile.qpr_"+projectId, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			pi = null;
		}
        
		return pi;
    }
	
	/**
	 * Replaces the row with this id, or adds a row with a fresh id when id is null. Errors raise
	 * the count and redraw the status.
	 */
	@Override
	public void addResult(final String result, final String id, final boolean error) {
		activity.post(new Runnable() {
			@Override
			public void run() {
				adapter.changeItem(result, id == null ? Utils.genUID(activity) : id, error);
				if(error) {
					errors++;					
					setResultInfo(-1);
				}
			}
	    });
	}
	
	/**
	 * Adds a section header row that groups the following status rows.
	 */
	protected void setProjectInfoText(final String text, final String id) {
		activity.post(new Runnable() {
			@Override
			public void run() {
				adapter.addSectionHeaderItem(text, id == null ? Utils.genUID(activity) : id);
			}
	    });
	}
	
	/**
	 * Completed results are always sent. Interrupted ones are sent when there are no preferences
	 * or "send_interrupted" is on, which is the default. A failed listing of interrupted results
	 * is logged and treated as empty. The four counters in fs are filled by openFile. When all are
	 * zero, nothing is reported and the last-synchro marker is left as it is.
	 */
	private void sendFiles() throws IOException, SynchroCancelException, Exception {
		FileContent content = new FileContent(activity, synchro.getProjectId());
		DocumentFile[] files = content.listDir(ProjectActivity.getProjectData(), ".dat", ".dats");

		SharedPreferences pref = activity.getPref();
		DocumentFile[] intFiles = new DocumentFile[0];
		if (pref == null || pref.getBoolean("send_interrupted", true)) {
			try {
				intFiles = content.listDir(ProjectActivity.getProjectDataInt(), ".dat", ".dats");
			} catch(Exception e) {
				DebugMessage.println(e);
			}
		}
		
		DebugMessage.println("files:"+(files == null ? "null" : files.length)+" intFiles:" + (intFiles == null ? "null" : intFiles.length));
		Integer[] fs = new Integer[]{0, 0, 0, 0};
		sendFiles(ProjectActivity.getProjectData(), files, fs);
		sendFiles(ProjectActivity.getProjectDataInt(), intFiles, fs);
		if(fs[0] == 0 && fs[1] == 0 && fs[2] == 0 && fs[3] == 0) 
			return;

		// The short summary is used when only the first counter is non-zero; otherwise all four
		// values are shown.
		if(fs[1] == 0 && fs[2] == 0 && fs[3] == 0) {
			addResult(getContext().getString(R.string.synchro_projectEnd, fs[0]), null, false);
		}
		else {
			addResult(getContext().getString(R.string.synchro_projectEndExt, fs[0], fs[1], fs[2], fs[3]), null, false);
		}
		setLastUpdate(synchro);
	}
	
	/**
	 * Reads the modification time of the last-synchro.sem marker under the project's results
	 * folder. It returns 0 when the marker is missing or on error, which makes every interrupted
	 * file count as newer.
	 */
	private long getLastUpdate(Synchro synchro) {
		try {
			File baseDir = new File(activity.getResultsDir(), synchro.getProjectId());
			File projectData = new File(baseDir, ProjectActivity.getProjectData());
            File f = new File(projectData, "last-synchro.sem");
        	return f.exists() ? f.lastModified() : 0;
    	} catch (Exception e) {
    	    DebugMessage.println(e);
    	    return 0;
    	}
	}
	
	/**
	 * createNewFile does nothing when the marker exists; the modification time is then moved to
	 * now.
	 */
	private void setLastUpdate(Synchro synchro) {
		try {
			File baseDir = new File(activity.getResultsDir(), synchro.getProjectId());
			File projectData = new File(baseDir, ProjectActivity.getProjectData());
            File f = new File(projectData, "last-synchro.sem");
        	f.createNewFile();
        	f.setLastModified(System.currentTimeMillis());
    	} catch (Exception e) {
    	    DebugMessage.println(e);
    	}
	}

	/**
	 * Interrupted files older than the last synchronization are skipped and only fill the
	 * secondary bar. Every other file is uploaded. Uploaded completed files are moved to trash;
	 * interrupted files stay in place and are sent again only after they change. An exception adds
	 * two error rows and is rethrown, ending this project's remaining uploads.
	 */
	private void sendFiles(String project, DocumentFile[] files, Integer[] fs) throws Exception {
		if(files == null || files.length == 0)
			return;

		long last = getLastUpdate(synchro);
		DebugMessage.println("synchro dirs="+project+", last="+new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date(last)), DebugMessage.MESSAGE);
		
		for (int i=0;i<files.length;i++) {
			DebugMessage.println("synchro file="+files[i], DebugMessage.MESSAGE);
			if (isCancel()) {
				throw new SynchroCancelException();
	    	}
			if(project.equals(ProjectActivity.getProjectDataInt())
					&& files[i].lastModified() < last)
				setProgressFinished();
			else {
            	String id = Utils.genUID(activity);
	            try {
	            	setStatus(getContext().getString(R.string.synchro_sending, Utils.cut(files[i].getName(), 100))+" ("+Utils.getBytesHumanReadable(files[i].length())+")...", id);
					String err = synchro.openFile(project, files[i], fs);
					if(err == null) {
						addResult(getContext().getString(R.string.synchro_sending, Utils.cut(files[i].getName(), 100)), id, false);
						if(project.equals(ProjectActivity.getProjectData())) {
							synchro.move2trash(files[i].getName());
						}
					}
					else
						addResult(getContext().getString(R.string.synchro_sending, Utils.cut(files[i].getName(), 100))+" - "+err, id, true);
	            } catch (Exception e) {
		        	addResult(getContext().getString(R.string.synchro_sending, Utils.cut(files[i].getName(), 100)), id, true);
		        	DebugMessage.println(e);
		        	addResult(getContext().getString(R.string.synchro_error, Utils.cut(e.getMessage(), 100)), null, true);
		        	throw e;
	            }
				setProgressFinished();
			}
		}
	}
	
	/**
	 * Adds a version prefix to the revision text when the project has a mobiVersion set.
	 */
	private String getRevision(String revInfo, ProjectInfo p) {
		return p.mobiVersion != null ? "QET " + p.mobiVersion +", "+revInfo : revInfo;    	
	}
	
	/**
	 * Fetches the project package over http or https, depending on isSecureConn, into the temp
	 * directory under resultId, where install reads it. The random "nc" query value gives each
	 * request a different URL. A file missing on the server, which HttpURLConnection reports as
	 * FileNotFoundException, is reported as such and rethrown. The stream and connection are
	 * closed in every case.
	 */
	private void downloadFile(ProjectInfo p, String resultId) throws SynchroCancelException, FileNotFoundException, Throwable  {
		DebugMessage.println("projectId="+p.projectId+", "+"fileName="+resultId, DebugMessage.MESSAGE);
		
		if (isCancel()) {
			throw new SynchroCancelException();
    	}

		String id = Utils.genUID(activity);
		setStatus(activity.getString(R.string.synchro_downloading)+"...", id);

    	HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		int fileLength;
		try {
			URL url;
			url = new URL("http"+(activity.isSecureConn() ? "s" : "")+"://" + getProjectActivity().getServer() + "/projects/"+p.projectId+"/_android_classes/"+resultId+"?nc="+Math.random());
			DebugMessage.println("url:"+url);
			conn = synchro.prepareAndConnect(url);
			// Is -1 when the server sends no length; setDownloadProgress then shows a fixed 50.
			fileLength = conn.getContentLength();
			DebugMessage.println("Lenght of file: " + fileLength);
			in = conn.getInputStream();

	        File f = new File(getProjectActivity().getTempDir(), resultId);
		    out = new FileOutputStream(f);
	  		if (isCancel())
	    		throw new SynchroCancelException();

	        byte data[] = new byte[1024];
	        long total = 0;
	        int count;
	        while ((count = in.read(data)) != -1) {
        		// Checked after every 1 KB block, so cancelling stops a download within one read.
        		if (isCancel())
    	    		throw new SynchroCancelException();

		        total += count;
		        out.write(data, 0, count);
		        setDownloadProgress(total, fileLength);
	        }
	        out.flush();
	        setProgressFinished();
	        addResult(getContext().getString(R.string.synchro_downloading), id, false);
		} catch (FileNotFoundException e) {
			DebugMessage.println(e);
			addResult(getContext().getString(R.string.synchro_downloading)+" - APA NOT FOUND", id, true);
			throw new FileNotFoundException("APA file not found on server");
		} catch (SynchroCancelException e) {
			throw e;
		} catch(Throwable e) {
			addResult(getContext().getString(R.string.synchro_downloading), id, true);
			throw e;
		} finally {	
			if (out != null)
    			out.close();
    		if (in != null)
    			in.close();
			if (conn != null)
				conn.disconnect();
		}
	}	
	
	@Override
	public void setProgressFinished() {
		activity.post(new Runnable() {
			@Override
			public void run() {
				// Fills the secondary bar to show that the current step is done.
				mProgress.setSecondaryProgress(mProgress.getMax());
        	}
	    });
	}
	
	@Override
	public void setDownloadProgress(final long progress, final long fileLength) {
		activity.post(new Runnable() {
			@Override
			public void run() {

				if (fileLength == -1)
					mProgress.setSecondaryProgress(50);
				else {
					// For example, 512 of 2048 bytes gives 25.
					int prg = (int)(progress * 100.0 / fileLength);
					mProgress.setSecondaryProgress(prg);
				}
        	}
	    });
	}
	
	@Override
	public void setProgress(final long progress, final long fileLength) {
		activity.post(new Runnable() {
			@Override
			public void run() {
				// Same calculation as setDownloadProgress, also used for positions in a file
				// listing.
				if (fileLength == -1)
					mProgress.setSecondaryProgress(50);
				else {
					int prg = (int)(progress * 100.0 / fileLength);
					mProgress.setSecondaryProgress(prg);
				}
        	}
	    });
	}
	
	@Override
	public void setStatus(final String text, final String id) {
		activity.post(new Runnable() {
			@Override
			public void run() {
				// Adds a new row; a later addResult with the same id replaces it with the outcome.
				adapter.addItem(text, id == null ? Utils.genUID(activity) : id);
        	}
	    });
	}

	@Override
	public void setSmallStatus(String text, String id) {
		// Small statuses are shown the same way as normal ones.
		setStatus(text, id);
	}
	
	@Override
	public boolean isCancel() {
		return cancel;
	}

	@Override
	public void incUploadSize(long length) {
		// Adds to the size reported for the current project; the project loop resets it to 0.
		uploadSize += length;		
	}
}
