/*
 * Runs a synchronization with the project's server on a background thread and shows its progress
 * in this view. The constructor builds a start screen. The start button, or autoSync, validates
 * the credentials, swaps in the progress layout and starts synchroThread on startSynchro. That
 * method runs the date check, authentication, the optional debug log upload, the data file upload
 * and the quota and target downloads, then reports the outcome through Synchro. The worker reports
 * back through the SynchroListener methods; the ones that touch widgets or the adapter post a
 * Runnable through pa.post. Progress is shown as cProgress over progressMax, and progressMax grows
 * as further steps are found.
 */
package ims.mobile.synchro;

import android.Manifest;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.FileUtils;
import ims.mobile.common.Info;
import ims.mobile.common.SynchroListener;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.main.ProjectPreferences;
import ims.mobile.quest.MDQuota;
import ims.mobile.quota.QuotaXml;
import ims.mobile.synchro.Synchro.AuthenticationCanceledException;
import ims.mobile.target.TargetXml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;

public class SynchroView extends LinearLayout implements OnClickListener, SynchroListener
{
    /**
     * Set by cancel() on the UI thread and read on the worker through isCancel(), hence volatile;
     * sendFiles checks it before each file.
     */
    private volatile boolean cancel = false;
	private TextView startInfo;
	private TextView progressText;
	private ProgressBar mProgress;
	private Button startButton;
	private ProjectActivity pa;
	private ListView list;
	private SynchroProgressAdapter adapter;
	private TextView results;
	private ViewGroup mainLayout;
	private ToggleButton detailsButton;
	/**
	 * True from just before the first step of startSynchro until its finally block; cancel() and
	 * its watcher thread use it to tell whether a run is still active.
	 */
	private boolean sending = false;
	private Thread synchroThread;
	/**
	 * Four counters passed to synchro.openFile for each data file; the end-of-run toast prints all
	 * four, or only the first when the other three are zero.
	 */
	private Integer[] filesSend = { 0, 0, 0, 0 };
	/**
	 * Summed through incUploadSize and passed to every stopSynchronization call.
	 */
	private long uploadSize = 0;
	private boolean autoSync;
	/**
	 * Initial value of progressMax; conditional steps add to it through increaseProgressMax.
	 */
	private static final int STEPS = 4;
	/**
	 * Points at debug.log in the logs dir; when it is non-null, startSynchro reserves one extra
	 * progress step for it.
	 */
	private DocumentFile debugFile;
	
	/**
	 * Builds the toolbar and the start screen; with autoSync the run starts before the constructor
	 * returns.
	 */
	public SynchroView( ProjectActivity pa, boolean autoSync )
	{
		super( pa );
		this.pa = pa;
		this.autoSync = autoSync;
		this.setLayoutParams( new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		this.setOrientation( LinearLayout.VERTICAL );

		Toolbar toolbar = (Toolbar) LayoutInflater.from( pa ).inflate( R.layout.toolbar, this, false );
		toolbar.setSubtitle( R.string.menu_send );
		pa.setSupportActionBar( toolbar );
		addView( toolbar );
		 
		addView( mainLayout = (ViewGroup) LayoutInflater.from( pa ).inflate( R.layout.synchro_start, this, false ) );
		
		startInfo = (TextView) this.findViewById( R.id.synchro_start_details );
		
		startButton = (Button) this.findViewById( R.id.synchro_start_button );
		startButton.setOnClickListener( this );
		// The summary shows the server, the counts of unsent and interrupted interviews, and the
		// last update, with each value wrapped in bold tags.
		startInfo.setText( Html.fromHtml( pa.getString( R.string.synchro_title, "<b>" + pa.getServer() + "</b>" ) + " <br>"
				+ pa.getString( R.string.synchro_interviews2Send2,
						"<b>" + pa.getNoSendDat() + "</b>", "<b>" + pa.getInterruptDat() + "</b>" ) + " <br>"
				+ pa.getString( R.string.menu_send_txt, "<b>" + pa.getLastUpdate() + "</b>" ) ) );
		
		debugFile = DocumentFile.fromFile( new File( pa.getLogsDir(), "debug.log" ) );
		
		// Must follow setOnClickListener, otherwise performClick would reach no listener; it goes
		// through the same credential checks as a manual tap.
		if( autoSync )
			startButton.performClick();
	}
	public ProjectActivity getProjectActivity()
	{
		return pa;
	}
	/**
	 * Returns true only when no run is active, so the caller may proceed; otherwise it starts or
	 * continues a cancellation and returns false.
	 */
	public boolean cancel()
	{
		if( isSending() )
		{
			// A second request while cancellation is already pending only shows a toast.
			if( cancel )
			{
				Toast.makeText( pa, R.string.synchro_cancelingInfo, Toast.LENGTH_SHORT ).show();
				return false;
			}
			cancel = true;
			// The watcher polls isSending every 100 ms for up to 10000 ms, about 100 rounds, then
			// interrupts synchroThread if the worker still has not finished.
			new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					long time = System.currentTimeMillis();
					while( isSending() && System.currentTimeMillis() - time < 10000 )
					{
						try
						{
							Thread.sleep( 100 );
							DebugMessage.println( "Waiting to close synchro thread. Sending:" + isSending()
									+ " Time: " + ( System.currentTimeMillis() - time ), DebugMessage.WARNING );
						}
						catch( InterruptedException e )
						{
							DebugMessage.println( "Synchronization interrupted", DebugMessage.MESSAGE );
						}
					}
					if( isSending() )
					{
						if( synchroThread != null && synchroThread.isAlive() )
						{
							DebugMessage.println( "Force synchro thread interruption", DebugMessage.MESSAGE );
							synchroThread.interrupt();
						}
					}
					DebugMessage.println( "Synchronization interrupted. isSending:" + isSending() + " thread:"
							+ ( synchroThread == null ? null : " isAlive:" + synchroThread.isAlive() ),
							DebugMessage.MESSAGE );
				}
			}, "Cancel & wait Thread" ).start();
			return false;
		}
		return true;
	}
	public boolean isSending()
	{
		return sending;
	}
	/**
	 * Checks the server, username and password in that order and shows a toast for the first blank
	 * one; only when all are filled does it start the worker.
	 */
	@Override
	public void onClick( View v )
	{
		if( v == startButton )
		{
			if( getProjectActivity().getServer().trim().equals( "" ) )
				Toast.makeText( pa, R.string.synchro_noServer, Toast.LENGTH_SHORT ).show();
			else if( getProjectActivity().getUsername().trim().equals( "" ) )
				Toast.makeText( pa, R.string.synchro_noUsername, Toast.LENGTH_SHORT ).show();
			else if( getProjectActivity().getPassword() == null
					|| getProjectActivity().getPassword().trim().equals( "" ) )
				Toast.makeText( pa, R.string.synchro_noPassword, Toast.LENGTH_SHORT ).show();
			else
			{
				// Outside dynamic mode the run needs write access to external storage; when
				// checkPermission reports false the method returns and nothing starts.
				if( !getProjectActivity().isDynamicMode() && !getProjectActivity()
						.checkPermission( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, CadasActivity.PERM_REQUEST_WRITE_EXTERNAL_STORAGE ) )
					return;

				// A fresh adapter per run starts the list empty; it must exist before
				// setSynchroView binds it to the ListView.
				adapter = new SynchroProgressAdapter( pa );
				setSynchroView();
				synchroThread = new Thread( new Runnable()
				{
					@Override
					public void run()
					{
						startSynchro();
					}
				}, "synchroThread" );
				synchroThread.setPriority( Thread.MAX_PRIORITY );
				synchroThread.start();
			}
		}
	}
	/**
	 * Rebuilds the progress layout. It first captures the bar values, the percent text and the
	 * details toggle from the old widgets, then restores them into the new ones. On the first call
	 * mProgress is null, so everything starts at 0.
	 */
	private void setSynchroView()
	{
		int progress = mProgress == null ? 0 : mProgress.getProgress();
		int secondaryProgress = mProgress == null ? 0 : mProgress.getSecondaryProgress();
		CharSequence progressTxt = progressText == null ? null : progressText.getText();
		boolean isDetailsChecked = detailsButton == null ? false : detailsButton.isChecked();

		mainLayout.removeAllViews();
		removeView( mainLayout );
		addView( mainLayout = (ViewGroup) LayoutInflater.from( pa ).inflate( R.layout.synchro, this, false ) );

		mProgress = (ProgressBar) this.findViewById( R.id.circularProgressbar );
		progressText = (TextView) this.findViewById( R.id.progressText );
		results = (TextView) this.findViewById( R.id.synchro_result );

		list = (ListView) this.findViewById( R.id.synchro_list );
		list.setAdapter( adapter );
		detailsButton = (ToggleButton) this.findViewById( R.id.synchro_details );
		// The adapter keeps its own show-details flag across rebuilds, so the listener flips the
		// adapter's flag rather than reading the button.
		detailsButton.setChecked( isDetailsChecked );
		detailsButton.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				adapter.setShowDetails( !adapter.isShowDetails() );
			}
		} );

		mProgress.setProgress( progress );
		mProgress.setSecondaryProgress( secondaryProgress );
		if( progressTxt != null )
			progressText.setText( progressTxt );

		// Passing -1 redraws the summary for the current status without changing it.
		setResultInfo( -1 );
	}
	/**
	 * mProgress is non-null only once setSynchroView has run, so the start screen is never
	 * replaced by a configuration change.
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		if( mProgress != null )
			setSynchroView();
	}
	/**
	 * Runs on synchroThread. Each step posts its own list item and progress step, and every
	 * failure ends in one of the catch blocks below. All of them leave sending false.
	 */
	private void startSynchro()
	{
		String version = pa.getCadasCapiAppName() + " " + pa.getCadasCapiVersionTxt();
		String revision = Info.getRevInfo( pa, pa.getApplicationContext(), autoSync );
		// When a QET version is known, it is prefixed to the revision string sent to the server.
		if( pa.getMobiVersion() != null )
			revision = "QET " + pa.getMobiVersion() + ", " + revision;
		DebugMessage.println( "start version=" + version + ", revision=" + revision + ", projectVer="
				+ pa.getProjectVersion() );
		final Synchro synchro = new Synchro( pa, "", version, revision, pa.getProjectVersion(),
				this );
		try
		{
			CookieSyncManager.createInstance( getProjectActivity() );
			sending = true;
			// Reserves a progress step for the debug upload whenever debugFile exists.
			increaseProgressMax( debugFile != null ? 1 : 0 );

			setResultInfo( Synchro.STATUS_INPROGRESS );
			setStatus( pa.getString( R.string.synchro_connecting, getProjectActivity().getServer() ), null );
			String uid = Utils.genUID( pa );
			// A failed date check is marked as a bad result under the same uid, then rethrown so
			// the outer handlers pick the status.
			try
			{
				CheckDate cd = new CheckDate( pa, synchro );
				cd.checkDate();
				setSmallStatus( getContext().getString( R.string.synchro_date ), uid );
			}
			catch( Exception e )
			{
				addResult( getContext().getString( R.string.synchro_date ), uid, true );
				throw e;
			}
			
			increaseProgressAll();

			checkAuth( synchro );
			
			increaseProgressAll();

			if( pa.isDebug() )
				sendDebug( synchro );

			// The project id must be set before startSynchronization and sendFiles, because
			// sendFiles builds its paths from synchro.getProjectId().
			synchro.setProjectId( pa.getProjectId() );
			synchro.startSynchronization();
			sendFiles( synchro );
			QuotaXml quotaXml = new QuotaXml( pa );
			// A null document means there is nothing to apply. Otherwise one progress step is
			// added, the update is applied, and each of the project's quotas is re-read.
			Document quotaDoc = quotaXml.synchroQuota( synchro );
			if( quotaDoc != null )
			{
				increaseProgressMax( 1 );
				increaseProgressAll();
				quotaXml.updatingQuota( this, quotaDoc );
				MDQuota quotas[] = pa.getQuotas();
				for( MDQuota quota : quotas )
				{
					quotaXml.readQuota( quota );
				}
			}
			
			increaseProgressAll();

			TargetXml targetXml = new TargetXml( pa );
			// Only a successful readTarget adds a step and loads targets into the database;
			// finalizeUpdate runs in both cases.
			if( targetXml.readTarget( synchro ) )
			{
				increaseProgressMax( 1 );
				increaseProgressAll();
				targetXml.loadTargetToDB( this );
			}
			targetXml.finalizeUpdate( ProjectPreferences.isTargetRecord( pa ) );
			// Forces the bar to 100% regardless of how many steps were counted.
			setProgressAllFinished();
			synchro.stopSynchronization( true, "Synchronization complete", "Synchronization complete", uploadSize );
			setResultInfo( Synchro.STATUS_FINISHED );
			pa.setLastUpdate();
			
			if( filesSend[1] == 0 && filesSend[2] == 0 && filesSend[3] == 0 )
				pa.showToastInUiThread(
					getContext().getString( R.string.synchro_end, filesSend[0] ),
					Toast.LENGTH_SHORT );
			else
				pa.showToastInUiThread( getContext().getString( R.string.synchro_endExt, filesSend[0], filesSend[1],
						filesSend[2], filesSend[3] ), Toast.LENGTH_LONG );

		}
		catch( SynchroCancelException e )
		{
			// A user cancel is the only path that calls stopSynchronization with false.
			setResultInfo( Synchro.STATUS_INTERRUPTED );
			pa.post( new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText( pa, R.string.synchro_interrupted, Toast.LENGTH_SHORT ).show();
				}
			} );
			synchro.stopSynchronization( false, "Synchronization interrupted", "Synchronization interrupted by user",
					uploadSize );
		}
		catch( ClientMessageException e )
		{
			// Client, remote and connection errors and a cancelled login are shown as bad results
			// with STATUS_ERROR, without calling stopSynchronization.
			DebugMessage.println( e );
			addResult( pa.getString( R.string.synchro_error, e.getMessage() ), null, true );
			setResultInfo( Synchro.STATUS_ERROR );
		}
		catch( RemoteConnectException e )
		{
			DebugMessage.println( e );
			addResult( pa.getString( R.string.synchro_error, e.getMessage() ), null, true );
			setResultInfo( Synchro.STATUS_ERROR );
		}
		catch( IOException e )
		{
			// Client is not able to open a connection to the server (server is not running or does not exists)
			DebugMessage.println( e );
			addResult( pa.getString( R.string.login_incorrectServer ), null, true );
			setResultInfo( Synchro.STATUS_ERROR );
		}
		catch( AuthenticationCanceledException e )
		{
			DebugMessage.println( e );
			addResult( pa.getString( R.string.login_userCancel ), null, true );
			setResultInfo( Synchro.STATUS_ERROR );
		}
		catch( Exception e )
		{
			// Any other failure is passed to stopSynchronization with the message and the full
			// stack trace as text.
			DebugMessage.println( e );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			e.printStackTrace( new PrintStream( baos ) );
			synchro.stopSynchronization( true, e.getMessage(), new String( baos.toByteArray() ), uploadSize );
		}
		finally
		{
			// Clearing this ends the wait loop of the cancel watcher.
			sending = false;
		}
	}
	/**
	 * Uploads the debug log as one step and always closes that step with a progress increment,
	 * except when debugFile is null.
	 */
	private void sendDebug( Synchro synchro )
	{
		String uid = Utils.genUID( pa );
		try
		{
			if(  debugFile == null )
				return;
			setStatus( pa.getString( R.string.synchro_debug, "debug.log" ), uid );
			// Detaches the log file before the copy so that debug.log is not written while it is
			// being copied.
			DebugMessage.setLogFile( null );
	
			String date = new SimpleDateFormat( "yyyyMMddHHmmss" ).format( new Date( SystemClock.currentTimeMillis() ) );
			// The copy is named "<username>_yyyyMMddHHmmss_debug.log", using the time from
			// SystemClock.
			File dFile = new File( pa.getLogsDir(), pa.getUsername() + "_" + date + "_debug.log" );
			File ndFile = new File( pa.getLogsDir(), "debug.log" );
			
			DebugMessage.println( "prepare debug " + dFile.getPath(), DebugMessage.MESSAGE );
			
			// On a successful copy, logging is re-initialised and the copy is marked for deletion
			// at JVM exit; if the copy fails, debug.log itself is uploaded.
			if( FileUtils.CopyTo( ndFile, dFile ) )
			{
				if( getProjectActivity().isDebug() )
					DebugMessage.initAfterSynchro( pa );
				dFile.deleteOnExit();
			}
			else
				dFile = ndFile;
			// openFile returns null on success or error text, which is appended to the bad result.
			String errStatus = synchro.openFile( dFile, null );
	
			if( errStatus == null )
				addResult( getContext().getString( R.string.synchro_debug, "debug.log" ), uid, false );
			else
				addResult( getContext().getString( R.string.synchro_debug, "debug.log" ) + " - " + errStatus, uid,
						true );
		}
		catch( Exception e )
		{
			DebugMessage.println( e );
			addResult( getContext().getString( R.string.synchro_debug, "debug.log" ), uid, true );
		}
		increaseProgressAll();
		setProgressFinished();
	}
	/**
	 * Changed only inside posted runnables, so it is updated on the UI thread alone.
	 */
	protected int cProgress;
	/**
	 * The last status passed to setResultInfo other than -1.
	 */
	protected int status = 0;
	private int progressMax = STEPS;
	/**
	 * Count of bad results, raised in addResult and shown in the summary line.
	 */
	protected int errors = 0;
	/**
	 * The parameter shadows the field, so the field is reached as SynchroView.this.status. Nothing
	 * is drawn while results is null, that is, on the start screen.
	 */
	private void setResultInfo( int status )
	{
		pa.post( new Runnable()
		{
			@Override
			public void run()
			{
				if( results == null )
					return;
				if( status != -1 )
					SynchroView.this.status = status;
				Drawable d = null;
				String txt = "";
				if( SynchroView.this.status == Synchro.STATUS_INPROGRESS )
				{
					txt = pa.getString( R.string.synchro_inProgress );
				}
				else if( SynchroView.this.status == Synchro.STATUS_INTERRUPTED )
				{
					txt = pa.getString( R.string.synchro_interrupted );
					d = ContextCompat.getDrawable( pa, R.drawable.ic_error );
				}
				else if( SynchroView.this.status == Synchro.STATUS_ERROR )
				{
					txt = pa.getString( R.string.synchro_statusError );
					d = ContextCompat.getDrawable( pa, R.drawable.ic_error );
				}
				else if( SynchroView.this.status == Synchro.STATUS_FINISHED )
				{
					txt = pa.getString( R.string.synchro_synchroEnd );
					d = ContextCompat.getDrawable( pa, R.drawable.ic_ok );
				}
				// Every status text ends with the error count on a second line; INPROGRESS gets no
				// icon.
				txt += "\n" + getContext().getString( R.string.synchro_errorsCount, errors );
				results.setText( txt );
				results.setCompoundDrawablesWithIntrinsicBounds( d, null, null, null );
			}
		} );
	}
	/**
	 * synchro.checkAuth throws on failure, so the item is marked good only when it returns;
	 * exceptions reach startSynchro with the item left open.
	 */
	private void checkAuth( Synchro synchro )
			throws RemoteConnectException, AuthenticationCanceledException, IOException, ClientMessageException
	{
		String uid = Utils.genUID( pa );
		setSmallStatus( getContext().getString( R.string.synchro_authenticating ), uid );
		synchro.checkAuth( pa.getUsername(), pa.getPassword() );
		addResult( getContext().getString( R.string.synchro_authenticating ), uid, false );
	}
	/**
	 * Lists the .dat and .dats files, including the interrupted directory only when that
	 * preference is on. If both lists are empty it returns early, so filesSend is not reset and
	 * last-synchro.sem is not touched.
	 */
	private void sendFiles( Synchro synchro )
			throws IOException, SynchroCancelException, Exception
	{
		FileContent fc = new FileContent( pa, synchro.getProjectId() );
		DocumentFile files[] = fc.listDir( ProjectActivity.getProjectData(), ".dat", ".dats" );
		DocumentFile intFiles[] = new DocumentFile[ 0 ];
		if( ProjectPreferences.isSendInterrupted( pa ) )
			intFiles = fc.listDir( ProjectActivity.getProjectDataInt(), ".dat", ".dats" );
		
		DebugMessage.println( "files:" + ( files == null ? "null" : files.length ) + " intFiles:"
				+ ( intFiles != null ? intFiles.length : "null" ) );

		if( ( files == null || files.length == 0 ) && ( intFiles == null || intFiles.length == 0 ) )
			return;
		setStatus( getContext().getString( R.string.synchro_sending, "" ), null );
		// Adds one progress step per file; for example, 3 data and 2 interrupted files raise
		// progressMax from 4 to 9.
		increaseProgressMax( ( files == null ? 0 : files.length ) + ( intFiles == null ? 0 : intFiles.length ) );
		filesSend[0] = 0;
		filesSend[1] = 0;
		filesSend[2] = 0;
		filesSend[3] = 0;
		sendFiles( synchro, ProjectActivity.getProjectData(), files );
		sendFiles( synchro, ProjectActivity.getProjectDataInt(), intFiles );
		// Reached only when both loops finish without an exception, so a failed upload keeps the
		// previous marker time.
		setLastUpdate( synchro );
	}
	/**
	 * Uses the modification time of last-synchro.sem in results/<projectId>/<data dir>. It returns
	 * 0 when the file is absent or an error occurs, so no interrupted file is then skipped.
	 */
	private long getLastUpdate( Synchro synchro )
	{
		long l = 0;
		try
		{
			File resultsDir = new File( pa.getResultsDir(), synchro.getProjectId() );
			File dataDir = new File( resultsDir, ProjectActivity.getProjectData() );
			File lastUp = new File( dataDir, "last-synchro.sem" );
			if( lastUp.exists() )
				l = lastUp.lastModified();
		}
		catch( Exception e )
		{
			DebugMessage.println( e );
		}
		return l;
	}
	private void setLastUpdate( Synchro synchro )
	{
		try
		{
			File resultsDir = new File( pa.getResultsDir(), synchro.getProjectId() );
			File dataDir = new File( resultsDir, ProjectActivity.getProjectData() );
			File lastUp = new File( dataDir, "last-synchro.sem" );
			// createNewFile does nothing if the marker exists; setLastModified then stamps it with
			// the current time.
			lastUp.createNewFile();
			lastUp.setLastModified( System.currentTimeMillis() );
		}
		catch( Exception e )
		{
			DebugMessage.println( e );
		}
	}
	/**
	 * Uploads each file in order and advances the progress by one step per file, whether it is
	 * skipped, sent or rejected.
	 */
	private void sendFiles( Synchro synchro, String dirName, DocumentFile files[] )
			throws Exception
	{
		if( files == null || files.length == 0 )
			return;
		long lastSync = getLastUpdate( synchro );
		DebugMessage.println( "synchro dirs=" + dirName + ", last=" + new SimpleDateFormat( "yyyy-MM-dd-HH:mm:ss" ).format( new Date( lastSync ) ), DebugMessage.MESSAGE );
		for( int i = 0; i < files.length; i++ )
		{
			DebugMessage.println( "synchro file=" + files[ i ], DebugMessage.MESSAGE );
			// A cancel is noticed only between files, never in the middle of an upload.
			if( isCancel() )
				throw new SynchroCancelException();
			
			
			/* Interrupted interviews not modified since the last synchronization are skipped */
			if( dirName.equals( ProjectActivity.getProjectDataInt() ) &&  files[ i ].lastModified() < lastSync )
			{
				increaseProgressAll();
				setProgressFinished();
				continue;
			}
			
			// The same uid ties the status row to its later result.
			String uid = Utils.genUID( pa );
			try
			{
				setSmallStatus( getContext().getString( R.string.synchro_sending, Utils.cut( files[ i ].getName(), 100 ) ), uid );
				String errStatus = synchro.openFile( dirName, 
						files[ i ], filesSend );
				if( errStatus == null )
				{
					addResult( getContext().getString( R.string.synchro_sending, Utils.cut( files[ i ].getName(), 100 ) ), uid, false );
					// Only files from the data directory go to trash after a successful send;
					// interrupted files stay in place and are skipped later unless modified again.
					if( dirName.equals( ProjectActivity.getProjectData() ) )
						synchro.move2trash( files[ i ].getName() );
				}
				else
				{
					// A rejected file is marked bad but the loop goes on to the next one.
					addResult( getContext().getString( R.string.synchro_sending, Utils.cut( files[ i ].getName(), 100 ) ) + " - " + errStatus,
							uid, true );
				}
			}
			catch( Exception e )
			{
				addResult( getContext().getString( R.string.synchro_sending, Utils.cut( files[ i ].getName(), 100 ) ), uid, true );
				DebugMessage.println( e );
				addResult( getContext().getString( R.string.synchro_error, Utils.cut( e.getMessage(), 100 ) ), null, true );
				throw e;
			}
			increaseProgressAll();
			setProgressFinished();
		}
	}
	private void increaseProgressMax( int max )
	{
		progressMax += max;
	}
	private void setProgressAllFinished()
	{
		pa.post( new Runnable()
		{
	
			@Override
			public void run()
			{
				mProgress.setProgress( 100 );
				progressText.setText( 100 + "%" );
			}
		} );
	}
	/**
	 * Percent is round(cProgress * 100 / progressMax); for example, 3 of 9 gives 33.3, which
	 * rounds to 33. Values above 100 are logged and capped, and the secondary bar resets for the
	 * next step.
	 */
	private void increaseProgressAll()
	{
		pa.post( new Runnable()
		{

			@Override
			public void run()
			{
				cProgress++;
				int p = (int) Math.round( cProgress * 100d / progressMax );
				if( p > 100 )
				{
					DebugMessage.println( "Progress > 100 (" + p + "%)", DebugMessage.ERROR );
					p = 100;
				}

				mProgress.setProgress( p );
				mProgress.setSecondaryProgress( 0 );
				progressText.setText( p + "%" );
			}
		} );
		
	}
	@Override
	public boolean isCancel()
	{
		return cancel;
	}
	/**
	 * A size of -1 means unknown and shows a half-filled secondary bar. Otherwise the share is
	 * truncated; for example, 512 of 2048 bytes gives 25.
	 */
	@Override
    public void setDownloadProgress( final long get, final long file )
    {
		pa.post( new Runnable()
		{
			@Override
			public void run()
			{
				if( file == -1 )
				{
					mProgress.setSecondaryProgress( 50 );
				}
				else
				{
					int p = (int) ( get * 100d / file );
					mProgress.setSecondaryProgress( p );
				}
			}
		} );
    }
	/**
	 * Same rule as setDownloadProgress, applied to upload progress.
	 */
	@Override
	public void setProgress( final long progress, final long size )
	{
		pa.post( new Runnable()
		{
			@Override
			public void run()
			{
				if( size == -1 )
				{
					mProgress.setSecondaryProgress( 50 );
				}
				else
				{
					int p = (int) ( progress * 100d / size );
					mProgress.setSecondaryProgress( p );
				}
			}
		} );
	}
	/**
	 * Fills the secondary bar to its maximum to mark the current step done.
	 */
	@Override
	public void setProgressFinished()
	{
		pa.post( new Runnable()
		{
			@Override
			public void run()
			{
				mProgress.setSecondaryProgress( mProgress.getMax() );
			}
		} );
	}
	/**
	 * Adds a plain row; when itemId is null, a fresh UID from Utils.genUID is used.
	 */
	@Override
	public void setSmallStatus( final String status, final String itemId )
	{
		pa.post( new Runnable()
		{
			@Override
			public void run()
			{
				adapter.addItem( status, itemId == null ? Utils.genUID( pa ) : itemId );
			}
		} );
	}
	/**
	 * Adds a section header row, with the same null-id rule as setSmallStatus.
	 */
	@Override
	public void setStatus( final String status, final String itemId )
	{
		pa.post( new Runnable()
		{
			@Override
			public void run()
			{
				adapter.addSectionHeaderItem( status, itemId == null ? Utils.genUID( pa ) : itemId );
			}
		} );
	}
	/**
	 * Updates the row with the given id. A bad result also raises errors and redraws the summary.
	 */
	@Override
	public void addResult( final String result, final String itemId, final boolean isBad )
	{
		pa.post( new Runnable()
		{
			@Override
			public void run()
			{
				adapter.changeItem( result, itemId == null ? Utils.genUID( pa ) : itemId, isBad );
				if( isBad )
				{
					errors++;
					setResultInfo( -1 );
				}
			}
		} );
	}
	/**
	 * Not posted, so it runs on the calling thread; the total goes out with stopSynchronization.
	 */
	@Override
	public void incUploadSize( long size )
	{
		uploadSize += size;
	}
}
