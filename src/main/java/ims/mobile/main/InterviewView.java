/*
 * Runs one interview on screen, from seeding script globals and storage for an address to saving
 * the result file and updating quotas and the target record. startInterview may restore an
 * interrupted or preview session, picks the first screen to ask and posts a goTo. The next, prev
 * and goTo entry points all funnel into goToImpl. goToImpl closes the current ScreenForm, builds
 * the target form by reflection, and either shows it or moves on past a skipped screen, with a
 * counter bounding the moves. endInterview and saveBackground persist order, skip state and status
 * fields, sharing mainForm, history, address, startTime and the static GlobalsImpl and SkipAskImpl
 * maps.
 */
package ims.mobile.main;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.common.StringUtils;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.ctrls.AbstractItem;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.db.TargetStorage;
import ims.mobile.files.FileContent;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDVirtItem;
import ims.mobile.quota.IneffectiveInterviewException;
import ims.mobile.quota.QuotaFrame;
import ims.mobile.quota.SetQuota;
import ims.mobile.script.GlobalsImpl;
import ims.mobile.script.NoAnswerException;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.script.SkipTooLargeException;
import ims.mobile.script.types.Date;
import ims.mobile.script.types.Timestamp;
import ims.mobile.status.IMSIntStatus;
import ims.mobile.status.IMSXmlStatusDef;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.store.MDStoreKey;
import ims.mobile.store.StoreUtil;
import ims.mobile.target.IMSAddress;
import ims.mobile.target.IMSAddressField;
import ims.mobile.user.UserInfo;
import ims.mobile.user.UserXml;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as its own click listener for the navigation buttons. Each navigation path resets
 * skipLoopCount and reports SkipTooLargeException as a toast naming MAX_SKIP_COUNT.
 */
public class InterviewView extends RelativeLayout implements View.OnClickListener{
    
	/**
	 * File name used for every preview-mode save and reload in the test data directory. Each
	 * preview save therefore replaces the previous one.
	 */
	private static final String PREVIEW_DAT = "preview.dat";
	/**
	 * Menu item ids, consecutive from Menu.FIRST. onOptionsItemSelected dispatches on them, so
	 * they must stay distinct from each other.
	 */
	private static final int interruptMenu = Menu.FIRST;
	private static final int endMenu = Menu.FIRST + 1;
	private static final int quotaMenu = Menu.FIRST + 2;
	private static final int endKioskMenu = Menu.FIRST + 3;
	private static final int docMenu = Menu.FIRST + 4;
	private static final int questMenu = Menu.FIRST + 5;
	
    /**
     * Holds a direction only while mainForm.beforeClose runs inside goToImpl: TRUE forward, FALSE
     * backward. The finally block resets it to null, so isNaviNext reads null at any other time.
     */
    private Boolean naviNext = null;
	private ScreenForm mainForm;
	
	/**
	 * Screens reached while moving forward, including skipped ones. goPrevImpl walks back through
	 * it and fillSavedData rebuilds it from "#screen" keys. startInterview and endInterview clear
	 * it.
	 */
	private NavHistory history  = new NavHistory();
    
	private IMSAddress address;
	private long startTime;
	/**
	 * Last navigation time, read by the kiosk watchdog thread, hence volatile. The value -1 makes
	 * that thread's loop exit.
	 */
	private volatile long lastActivity = -1;
	/**
	 * The watchdog loop runs only while this field still refers to its own thread. Starting a new
	 * watchdog therefore retires the old one at its next 10-second wake-up.
	 */
	private volatile Thread activityThread = null;
	private long inactiveTime = 300000; //5 minuts
	
	/**
	 * Written on the UI thread inside a posted runnable and read by the watchdog thread. The
	 * watchdog checks it so that it does not open a second inactivity dialog while one is showing.
	 */
	private volatile AlertDialog dialog = null;
	/**
	 * Reused on every onMeasure pass to receive the visible window frame, so no Rect is allocated
	 * per measure.
	 */
	private Rect rect = new Rect();
	
	/**
	 * Counts goToImpl calls within one user navigation; next, prev and goTo set it back to 0. Each
	 * skipped screen recurses into goToImpl again, so a run of more than 150 skipped screens
	 * throws SkipTooLargeException instead of recursing further.
	 */
	private int skipLoopCount = 0;
	private final int MAX_SKIP_COUNT = 150;
	
	private ProjectActivity pa;
	
	// view
	private RelativeLayout toolbar;
	private Button btnPrev;
	private Button btnNext;
	private ProgressBar progressBar;
	private TextView progressText;
	private ScrollView scrollView;

	/**
	 * Inflates the interview layout into this view and wires the navigation buttons, the progress
	 * bar and the scroll container. The activity reference is kept for every later storage, dialog
	 * and end-of-interview call.
	 */
	public InterviewView(ProjectActivity pa) {
        super(pa);
        this.pa = pa;
    
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        
        pa.getLayoutInflater().inflate(R.layout.interview, this);
        
        toolbar = findViewById(R.id.navs);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
                
        progressBar = findViewById(R.id.circularProgressbar);
        progressText = findViewById(R.id.progressText);
        
        // A button hidden by preference never gets the click listener, so onClick only ever sees
        // the buttons the preferences enable.
        if (!ProjectPreferences.isShowPrev(pa)) {
        	btnPrev.setVisibility(View.GONE);
        }else {
			btnPrev.setOnClickListener(this);
		}
        if (!ProjectPreferences.isShowNext(pa)) {
        	btnNext.setVisibility(View.GONE);
        }else {
			btnNext.setOnClickListener(this);
        }
        if (!ProjectPreferences.isShowProgress(pa)) {
        	progressBar.setVisibility(View.GONE);
        	progressText.setVisibility(View.GONE);
        }

		// One-shot listener that runs after the first layout and gives both navigation buttons a
		// common width. That width is at least 100dp and otherwise the wider button plus 10dp. For
		// example, at one pixel per dp, buttons 80px and 120px wide give nw=90 and pw=130, so
		// w=130. Next is widened to 130 and prev stays as it is. The progress bar's height is then
		// set to the next button's height.
		toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				DebugMessage.println("requestLayout!!! toolbar:"+toolbar.getMeasuredHeight());
				int nw = btnNext == null ? 0 : btnNext.getWidth() + Utils.getPixels(pa, 10);
				int pw = btnPrev == null ? 0 : btnPrev.getWidth() + Utils.getPixels(pa, 10);
				int w = Math.max(Utils.getPixels(pa, 100), Math.max(nw, pw));
				DebugMessage.println("btn:" + w + " nw:" + nw + " pw:" + pw );
				if (nw > 0 && w > nw) {
					btnNext.setWidth(w);
					btnNext.requestLayout();
				}
				if (pw > 0 && w > pw) {
					btnPrev.setWidth(w);
					btnPrev.requestLayout();
				}
				
				final ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
				layoutParams.height = btnNext.getHeight();
				progressBar.requestLayout();
				
				// Removing the listener keeps the widening from running again on every later
				// layout pass.
				toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
		});
		
		scrollView = findViewById(R.id.interview);

	}
	
	public ScreenForm getMainForm() {
		return mainForm;
	}

	public void setMainForm(ScreenForm mainForm) {
		this.mainForm = mainForm;
	}

	/**
	 * Works out the percentage shown in the circular progress indicator. The first source is the
	 * current screen's script variable interview_progress, if it is a Number or a String that
	 * StrToInt parses to something other than -1. Otherwise the screen's position in the order is
	 * divided by maxSequence. For example, sequence 15 of maxSequence 40 gives 37.5, which rounds
	 * to 38 and displays "38%". Any exception is only logged, leaving the previous value on
	 * screen.
	 */
	private void setInterviewProgress() {
		if (progressBar.getVisibility() == View.GONE) 
			return;
	    
		try {
			Object globalProgress = GlobalsImpl.getVar(this.mainForm.getScreen().getId(), "interview_progress");
			int percent = 0;
	        if (globalProgress != null && globalProgress instanceof Number) {
	        	percent = ((Number)globalProgress).intValue();
	        }else if (globalProgress != null && globalProgress instanceof String && Utils.StrToInt((String)globalProgress) != -1){
	            percent = Utils.StrToInt((String)globalProgress);
	        }else {
				int maxSequence = getProjectActivity().maxSequence;
				int sequence = mainForm.getScreen().sequence;
				
				try {
					Hashtable<String, String> orderHash = getProjectActivity().getOrder();
					// The ordered sequence replaces the screen's own sequence field. If the lookup
					// throws, the raw field value is kept.
					sequence = getProjectActivity().getSequence(this.mainForm.getScreen(), orderHash);
				} catch (Exception e) {
					DebugMessage.println(e);
				}
				
				// With maxSequence 0 or less the percentage stays 0 rather than dividing by zero.
				if (maxSequence > 0) {
					percent = (int) Math.round(sequence * 100.0 / maxSequence);
				}				
			}
	        
	        progressBar.setProgress(percent);
	        progressText.setText(String.valueOf(percent) + "%");
		}catch (Exception e) {
			DebugMessage.println(e);
		}
    }
        
    /**
     * Estimates the space available below the window's top inset as display height minus rect.top
     * minus 128dp, and compares it with the height this view is given. For example, a 1920px
     * display with top 60 at 3px per dp gives 1920-60-384=1476. A 1000px measure spec then reports
     * the keyboard and hides the toolbar, while 1700 shows it.
     */
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int actualHeightMesureSpec = MeasureSpec.getSize(heightMeasureSpec);
		View rootview = this.getProjectActivity().getWindow().getDecorView();
		rootview.getWindowVisibleDisplayFrame(rect);
		int sh1 = rect.top;
		int sh2 = this.getProjectActivity().getWindowManager().getDefaultDisplay().getHeight();
		int shg = sh2 - sh1;
		shg = shg - Utils.getPixels(this.getProjectActivity(), 128);
		// a visible height below the available height means the keyboard is shown
		this.getProjectActivity().notifyKeyboardChange(shg > actualHeightMesureSpec);
		if (shg > actualHeightMesureSpec) showToolbar(false);
		else showToolbar(true);
		
		// The toolbar visibility is changed before the parent measures its children, so the same
		// pass already accounts for a gone toolbar.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void showToolbar(boolean visibility) {
		if (visibility) {
			toolbar.setVisibility(VISIBLE);
		}else {
			toolbar.setVisibility(GONE);
		}
	}
	
	

	/**
	 * Each item is added only when its preference allows it, and its visibility then comes from
	 * the script's show_* public variables through isBtnVisible. The quest menu is always added,
	 * but isBtnVisible("menu") defaults to false, so it stays hidden unless show_menu parses as
	 * true. Returning true lets the menu be displayed.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		DebugMessage.println("create menu ###############################");
    	
    	if (ProjectPreferences.isShowBreak(getProjectActivity())) {
			MenuItem miInt = menu.add(Menu.NONE, interruptMenu, Menu.NONE, R.string.menu_int_interrupt);
			miInt.setIcon(R.drawable.save);
			miInt.setVisible(isBtnVisible("break"));
			pa.setAsAction(miInt, true);
		}
    	
    	if (ProjectPreferences.isShowEnd(getProjectActivity())) {
			MenuItem miEnd = menu.add(Menu.NONE, endMenu, Menu.NONE, R.string.menu_int_end);
			miEnd.setIcon(R.drawable.close);
			miEnd.setVisible(isBtnVisible("stop"));
			pa.setAsAction(miEnd, true); 
		}
 
    	if (ProjectPreferences.isShowQuota(getProjectActivity())) {
			MenuItem miQuota = menu.add(Menu.NONE, quotaMenu, Menu.NONE, R.string.menu_target_quota);
			miQuota.setIcon(R.drawable.quota);
			miQuota.setVisible(isBtnVisible("quota"));
			pa.setAsAction(miQuota, true); 
		}
    	
    	if (ProjectPreferences.isShowDoc(getProjectActivity())) {
			MenuItem miDoc = menu.add(Menu.NONE, docMenu, Menu.NONE, R.string.menu_target_docs);
			miDoc.setIcon(R.drawable.menu_docs);
			miDoc.setVisible(isBtnVisible("doc"));
			pa.setAsAction(miDoc, true); 
		}
    	
    	if (getProjectActivity().isKioskMode()){
			MenuItem miEndKiosk = menu.add(Menu.NONE, endKioskMenu, Menu.NONE, R.string.menu_int_endKiosk);
			pa.setAsAction(miEndKiosk, false); 
    	}
    	
    	MenuItem miQuest = menu.add(Menu.NONE, questMenu, Menu.NONE, R.string.menu_target_quest);
		miQuest.setIcon(R.drawable.menu_quest);
		miQuest.setVisible(isBtnVisible("menu"));
		pa.setAsAction(miQuest, true); 
    	
    	
    	return true;
	}
	
	/**
	 * Returns true only for the end and interrupt items; every other branch falls through to
	 * false. End passes 'I' and interrupt passes 'M' to endInterview, without confirmation in test
	 * or preview mode and after a yes/no dialog otherwise.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
    	
		if (item.getItemId() == quotaMenu) {
			AlertDialog.Builder builder = 
   				new AlertDialog.Builder(getProjectActivity())
   			  .setTitle(R.string.menu_target_quota)
   			  .setView(new QuotaFrame(getProjectActivity(), true))
   			  .setPositiveButton(android.R.string.ok, null);
			builder.create();
			builder.show();
		}else if (item.getItemId() == docMenu) {
			AlertDialog.Builder builder = 
	   				new AlertDialog.Builder(getProjectActivity())
	   			  .setTitle(R.string.menu_target_docs)
	   			  .setView(new DocumentsFrame(getProjectActivity(), true))
	   			  .setPositiveButton(android.R.string.ok, null);
				builder.create();
				builder.show();
		}else if (item.getItemId() == questMenu) {
			// The quest menu frame receives the dialog before it is shown, so it holds the same
			// instance the user sees.
			QuestMenuFrame questMenu = new QuestMenuFrame(this.getProjectActivity());
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getProjectActivity());
			builder.setTitle(R.string.menu_target_quest)
				   .setView(questMenu).setNegativeButton(android.R.string.cancel, null);
			AlertDialog dialog = builder.create();
			questMenu.setDialog(dialog);
			dialog.show();
		}else if (item.getItemId() == endMenu) {
			if ( getProjectActivity().isTestMode() || getProjectActivity().isPreviewMode()) {
				this.getProjectActivity().endInterview('I');
			} else {
    	    	AlertDialog.Builder builder = 
    	    		new AlertDialog.Builder(this.pa)
    	    		.setTitle(R.string.menu_int_endTitle)
    	    		.setMessage(this.pa.getString(R.string.menu_int_endDesc))
    	    	     .setPositiveButton(
    	    	    		 R.string.main_yes, 
    	    	    		 new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface arg0, int arg1) {
    	    	    				getProjectActivity().endInterview('I');
    	    	    			}
    	    	    	})
    	    	      .setIcon(android.R.drawable.ic_dialog_info)
    	          .setNegativeButton(R.string.main_no, null);
    	    	builder.create();
    	    	builder.show();
			}
			return true;
		}else if (item.getItemId() == interruptMenu) {
			if ( getProjectActivity().isTestMode() || getProjectActivity().isPreviewMode()) {
				this.getProjectActivity().endInterview('M');
			} else {
				AlertDialog.Builder builder = 
	    	    		new AlertDialog.Builder(this.pa)
	    	    		.setTitle(R.string.menu_int_interruptTitle)
	    	    		.setMessage(this.pa.getString(R.string.menu_int_interruptDesc))
	    	    	     .setPositiveButton(
	    	    	    		 R.string.main_yes, 
	    	    	    		 new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface arg0, int arg1) {
	    	    	    				getProjectActivity().endInterview('M');
	    	    	    			}
	    	    	    	})
	    	    	      .setIcon(android.R.drawable.ic_dialog_info)
	    	          .setNegativeButton(R.string.main_no, null);
	    	    	builder.create();
	    	    	builder.show();
			}
    		return true;
    	}else if (item.getItemId() == endKioskMenu){
		     // When checkLoginData(false) is true, leaving kiosk mode requires the password dialog
		     // to succeed before ending with 'I'. Otherwise the interview ends immediately.
		     if (pa.checkLoginData(false)) {
		         final PasswordDialog passDialog = new PasswordDialog(pa, pa.getUsername());
		         passDialog.setAction(passDialog.new ActionListener() {

					@Override
					public void action() {
						 getProjectActivity().endInterview('I', true);
					}
		        	 
		         });
		         passDialog.show();
		     } else {
				 getProjectActivity().endInterview('I', true);
		     }
     	}
		        
    	return false;
    }

	public IMSAddress getAddress() {
		return address;
	}

	public ProjectActivity getProjectActivity() {
		return this.pa;
	}

	@Override
	public void onClick(View view) {
		// The null checks matter only for the identity test: a hidden button never registered this
		// listener, so it cannot reach here.
		if (this.btnNext != null && view == this.btnNext) {
			next();
		}else if (this.btnPrev != null && view == this.btnPrev) {
			prev();
		}
	}

	/**
	 * User-facing forward navigation; a too-long run of skipped screens becomes a toast rather
	 * than an exception.
	 */
	public void next() {
		try {
            skipLoopCount = 0;
			goNextImpl();
		} catch (SkipTooLargeException e) {
			DebugMessage.println(e);
			Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.main_skipToLarge, String.valueOf(MAX_SKIP_COUNT)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Moves to the screen after the current one. A null result from getNext reaches goToImpl with
	 * next=true, and goToImpl ends the interview with 'E'. SkipTooLargeException is rethrown so
	 * the outer entry point can report it. Other exceptions show a toast and any remaining
	 * Throwable is only logged. goToImpl also calls this recursively to pass over a skipped
	 * screen.
	 */
	public void goNextImpl() throws SkipTooLargeException {
        try {
			MDItem nextScreen = getProjectActivity().getNext(this.mainForm.getScreen());
			DebugMessage.println(nextScreen == null ? "null" : nextScreen.getId(), DebugMessage.MESSAGE);
			goToImpl(nextScreen, null, true, true);
        }catch ( SkipTooLargeException e) {
        	throw e;
        }catch (Exception e) {
        	DebugMessage.println(e);
        	Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.main_uncaughtException, e.getMessage()), Toast.LENGTH_LONG).show();
        }catch (Throwable e) {
        	DebugMessage.println(e);
        }
	}

	public void prev() {
    	try {
            skipLoopCount = 0;
			goPrevImpl();
		} catch (SkipTooLargeException e) {
			DebugMessage.println(e);
			Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.main_skipToLarge, String.valueOf(MAX_SKIP_COUNT)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes the previous screen from history and navigates backward without the required-answer
	 * check. With no previous screen nothing moves, but the button visibility is still refreshed
	 * from the script variables. goToImpl calls this recursively when the previous screen is
	 * skipped, so each call steps one entry further back.
	 */
	public void goPrevImpl() throws SkipTooLargeException {
        try {
        	MDItem prev = history.prevScreen();
        	if (prev != null) {                		
    			DebugMessage.println(prev.getId(), DebugMessage.MESSAGE);
    			goToImpl(prev, null, false, false);
        	}                   		
            showBtnAtStart();
        }catch ( SkipTooLargeException e) {
        	throw e;
        }catch (Exception e) {
        	DebugMessage.println(e);
        	Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.main_uncaughtException, e.getMessage()), Toast.LENGTH_LONG).show();
        }catch (Throwable e) {
        	DebugMessage.println(e);
        }
	}

	/**
	 * Posted so the scroll runs after the newly added form has been laid out. Scrolling
	 * immediately would act on the old content height.
	 */
	private void scrollToTop() {
		scrollView.post(new Runnable() {
	        @Override
	        public void run() {
	        	scrollView.smoothScrollTo(0, 0);
	        }
	    });
	}
	
	/**
	 * Builds the ScreenForm for an item by reflection. A chain of MDVirtItem is followed down to
	 * its first non-virtual base, so every virtual copy shares the class named
	 * ims.mobile.qpr_<projectId>.Screen_<baseId>. The class comes from the project's script class
	 * loader when one is set, otherwise from Class.forName. init receives the original item, not
	 * the base. Any failure is logged and yields null.
	 */
	protected ScreenForm getForm(MDItem md) {
		try {
			MDItem base = md;
			if (md instanceof MDVirtItem) {
				do {
					base = ((MDVirtItem)base).getBase();
				}while(base instanceof MDVirtItem);
				DebugMessage.println("one script for loop "+md.getId()+" => "+base.getId(), DebugMessage.MESSAGE);
			}
			
			String className = "ims.mobile.qpr_"+getProjectActivity().getProjectId()+".Screen_"+base.getId();
			Class c=null;
			if (getProjectActivity().getScriptClassLoader() == null) {
				c =Class.forName(className);
			}else{
			   c =getProjectActivity().getScriptClassLoader().loadClass(className);
			}

            Constructor constructor = c.getConstructor(ProjectActivity.class);
            ScreenForm sf = (ScreenForm) constructor.newInstance(getProjectActivity());
            sf.init(getProjectActivity(),md);

            return sf;
		} catch (Exception e) {
			DebugMessage.println(e);
			return null;
		}
	}

	
	/**
	 * Records a screen in the navigation history and logs its inner id.
	 */
	public void addHistory(MDItem md){
		DebugMessage.println("screen="+md.getInnerId()+" "+md.getId());
		history.addScreen(md);
	}

	/**
	 * Public entry for jumping to a screen, also used by startInterview. It starts a fresh skip
	 * count for this navigation.
	 */
	public void goTo(MDItem md, String fieldName, boolean testRequierdMode, boolean next) {
		try {
			skipLoopCount = 0;
    		goToImpl(md, fieldName, testRequierdMode, next);
		} catch (SkipTooLargeException e) {
			DebugMessage.println(e);
			Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.main_skipToLarge, String.valueOf(MAX_SKIP_COUNT)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Core navigation routine. It first lets the current form veto the move in beforeClose, then
	 * closes it and clears skip content when going back. Next with a null target ends the
	 * interview. Otherwise it builds and shows the target form, then either displays it or keeps
	 * moving in the same direction when SkipAskImpl.askItem rejects it. For example, going forward
	 * from A with B skipped adds B to history and recurses to C, leaving skipLoopCount at 2.
	 */
	public void goToImpl(MDItem md, String fieldName, boolean testRequierdMode, boolean next) throws SkipTooLargeException {
		skipLoopCount++;
		
		DebugMessage.println("screen="+(md == null ? "null" : md.getInnerId()+": "+md.getId())+", navi="+next+", check="+testRequierdMode+", skipLoopCount="+skipLoopCount, DebugMessage.MESSAGE);
		
		if (skipLoopCount > MAX_SKIP_COUNT) {
			throw new SkipTooLargeException();
		}
		
		// Every navigation counts as activity for the kiosk inactivity watchdog.
		lastActivity = SystemClock.currentTimeMillis();

		naviNext = next;
    	
			try {
				DebugMessage.println("before close screen="+(md == null ? "null" : md.getInnerId()+": "+md.getId()), DebugMessage.MESSAGE);
				// beforeClose receives the required-answer flag. ScriptGoException and
				// ScriptBreakException abort this navigation while the current form stays on
				// screen.
				if (this.mainForm != null)
		    		this.mainForm.beforeClose(testRequierdMode);
				DebugMessage.println("after close screen="+(md == null ? "null" : md.getInnerId()+": "+md.getId()), DebugMessage.MESSAGE);
			} catch (ScriptGoException e) {
				return;
			} catch(ScriptBreakException e) {
				return;
			} catch (NoAnswerException e) {
				if (testRequierdMode) {
					getProjectActivity().alert(getProjectActivity().getString(R.string.int_ansRequired), 1000l);
					AbstractItem faf = this.mainForm.getItemForInnerId(e.getInnerId());
					if (faf != null && faf.isVisible()) {
						this.mainForm.setActive(faf);
					}
					return;
				}
			} catch (IneffectiveInterviewException e) {
                AlertDialog.Builder builder = 
                    new AlertDialog.Builder(this.getProjectActivity())
                  .setTitle(R.string.int_quotaInfo)
                  .setPositiveButton(R.string.int_quotaBreak, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
                    		getProjectActivity().endInterview('Q');
                    	}
					})
                  .setNegativeButton(R.string.int_quotaChange, null);
				builder.setCancelable(false);
				builder.setIcon(R.drawable.quota);
				builder.create();
				builder.show();
                return;
			} finally {
				naviNext = null;
			}

			// Close failures are logged and do not stop navigation.
			if ( this.mainForm != null) {
				try {
					this.mainForm.close();
				} catch (Exception e) {
					DebugMessage.println(e);
				}
			}

			// When leaving a screen backward, the SkipAskImpl content recorded for it is cleared.
			if (!next && this.mainForm != null) {
				SkipAskImpl.clearContent(this.mainForm.getScreen());
			}
        
			if (next && md == null) {
	        	getProjectActivity().endInterview('E');
	        	return;
	        }

			// mainForm points at the new form before show runs, so anything reached from show
			// through getMainForm sees the new form rather than the closed one.
			ScreenForm form = getForm(md);
			mainForm = form;

			try {
				// Script go or break raised while showing stops here without display. Any other
				// exception shows a toast and continues to the ask check.
				form.show(fieldName, next);
			}catch (ScriptGoException e) {
				return;
			}catch(ScriptBreakException e) {
				return;
			} catch (Exception e) {
				DebugMessage.println(e);
				Toast.makeText(pa, e.getMessage(), Toast.LENGTH_LONG).show();
			}
    	
	    	if (next) {
				// Forward moves add the screen to history even when it is skipped, so a later
				// backward walk passes through it and skips it again by recursion.
				if (SkipAskImpl.askItem(form.getScreen())) {
					addHistory(form.getScreen());
					showForm(form);
					scrollToTop();
				}else {
					addHistory(form.getScreen());
					goNextImpl();
				}
	    	}else {
				// Backward moves add nothing to history; a skipped screen triggers another
				// goPrevImpl step.
				if (SkipAskImpl.askItem(form.getScreen())) {
					showForm(form);
				}else {
					goPrevImpl();
				}
			}
	}

	/**
	 * Modal message with a single Ok button that cannot be dismissed by touching outside or by
	 * back.
	 */
	public void alert(String msg) {
        new AlertDialog.Builder(getProjectActivity())
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("Ok", null)
				.create()
				.show();
	}
	
	/**
	 * Non-null only while beforeClose runs during goToImpl, which lets form code tell forward from
	 * backward moves.
	 */
	public Boolean isNaviNext() {
		return naviNext;
	}
	
	/**
	 * mainForm is assigned first because setInterviewProgress reads it. The scroll container then
	 * holds only the new form.
	 */
	private void showForm(ScreenForm form) {
		DebugMessage.println("form="+form.getScreen().getId(), DebugMessage.MESSAGE);
		this.mainForm = form;
		setInterviewProgress();
		this.scrollView.removeAllViews();
		this.scrollView.addView(this.mainForm);
	}	
	
	/**
	 * Rebuilds the script's initial globals from scratch for a new interview. It needs address and
	 * startTime set first, since it reads address_id and contact_length. user_name starts as the
	 * login name and is replaced by the real name when user info loads. app_version is the integer
	 * version divided by 100, for example 253 becomes 2.53.
	 */
	private void setGlobals() {
		GlobalsImpl.clear();
		GlobalsImpl.getInitGlobals().put("user_name", getProjectActivity().getUsername());
		GlobalsImpl.getInitGlobals().put("user_id", getProjectActivity().getUsername());
		GlobalsImpl.getInitGlobals().put("inter_number", "");
		GlobalsImpl.getInitGlobals().put("address_id", getAddress().addressId == null ? "" : getAddress().addressId );   	
		GlobalsImpl.getInitGlobals().put("number_off_call", "");
		GlobalsImpl.getInitGlobals().put("contact_date", new Date());
		GlobalsImpl.getInitGlobals().put("contact_time", new Timestamp());
		GlobalsImpl.getInitGlobals().put("contact_length", getContactLength());
		
		if (getProjectActivity().getProjectLang() != null)
			GlobalsImpl.getInitGlobals().put("language", getProjectActivity().getProjectLocale().toString());
		
		if ( getProjectActivity().isTestMode()) {
			GlobalsImpl.getInitGlobals().put("site", "offline");
		} else {
			GlobalsImpl.getInitGlobals().put("site", "online");
		}
		
		try {
			UserInfo user = UserXml.getUser(getProjectActivity());
			if (user != null) {
		   		GlobalsImpl.getInitGlobals().put("user_street", user.street);
		   		GlobalsImpl.getInitGlobals().put("user_house", user.houseNumber);
		   		GlobalsImpl.getInitGlobals().put("user_local", user.localNumber);
		   		GlobalsImpl.getInitGlobals().put("user_post", user.mailCode);
		   		GlobalsImpl.getInitGlobals().put("user_city", user.city);
		   		GlobalsImpl.getInitGlobals().put("user_province", user.workrange);
		   		GlobalsImpl.getInitGlobals().put("user_firstname", user.firstName);
		   		GlobalsImpl.getInitGlobals().put("user_lastname", user.lastName);
		   		GlobalsImpl.getInitGlobals().put("user_nip", user.nip);
		   		GlobalsImpl.getInitGlobals().put("user_bank", user.bankaccount);
		   		GlobalsImpl.getInitGlobals().put("user_email", user.mail);
		   		GlobalsImpl.getInitGlobals().put("user_comment", user.comments);
		   		GlobalsImpl.getInitGlobals().put("user_phone", user.phone);
		   		GlobalsImpl.getInitGlobals().put("user_mobile", user.mobile);
		   		GlobalsImpl.getInitGlobals().put("user_name",user.realname);
			}
		}catch (Exception e) {
			DebugMessage.println(e);
		}
		GlobalsImpl.getInitGlobals().put("project_id", getProjectActivity().getProjectId());
		GlobalsImpl.getInitGlobals().put("project_title", getProjectActivity().getProjectTitle());
		GlobalsImpl.getInitGlobals().put("survey_number", Utils.killNull(getProjectActivity().getSurveryNumber()));
		
		// Active, named address fields are exposed under their lowercased names. A blank field
		// value does not overwrite a global already set under that name. For example, an empty
		// field named USER_NAME keeps the user_name set above.
		IMSAddressField[] fields = getProjectActivity().getIMSAddressFields();
		for (int i=0; i<fields.length; i++) {
			if (! fields[i].noActive && !fields[i].name.equals("")) {
				String value = Utils.killNull(getAddress().getFieldAsStr(fields[i].index));
				if (value.trim().equals("") && GlobalsImpl.getInitGlobals().get(fields[i].name.toLowerCase()) != null) {
					continue;
				}
				GlobalsImpl.getInitGlobals().put(fields[i].name.toLowerCase(), value);
			}
		}
		GlobalsImpl.getInitGlobals().put("app_version", (double)getProjectActivity().getCadasCapiVersion() / (double)100);
	}
	
	/**
	 * Writes the fixed bookkeeping answers at the start of every interview. r2 holds the address
	 * id, r2c the clone id when there is one, r4 the user, r7 the current start time and projectId
	 * the project, plus f<index> for each active address field. r5 is written only for a fresh
	 * interview, so a resumed one keeps whatever r5 its restored file supplied.
	 */
	private void setStoreAtBegin() {
		getProjectActivity().getStorage().set(new MDStoreKey( "r2", null), new MDSetAnswer[] {  new MDSetAnswer(null, getAddress().addressId) });
    	if (getAddress().cloneId != null)
			getProjectActivity().getStorage().set(new MDStoreKey( "r2c", null), new MDSetAnswer[] {  new MDSetAnswer(null, getAddress().cloneId) });
		getProjectActivity().getStorage().set(new MDStoreKey( "r4", null), new MDSetAnswer[] {  new MDSetAnswer(null, getProjectActivity().getUsername()) });
    	if (getAddress().interrupted == null)
			getProjectActivity().getStorage().set(new MDStoreKey( "r5", null), new MDSetAnswer[] {  new MDSetAnswer(null, String.valueOf(SystemClock.currentTimeMillis())) });
		getProjectActivity().getStorage().set(new MDStoreKey( "r7", null), new MDSetAnswer[] {  new MDSetAnswer(null, String.valueOf(SystemClock.currentTimeMillis())) });
			getProjectActivity().getStorage().set(new MDStoreKey( "projectId", null), new MDSetAnswer[] {  new MDSetAnswer(null, getProjectActivity().getProjectId()) });
		IMSAddressField[] fields = getProjectActivity().getIMSAddressFields();
		for (int i=0; i<fields.length; i++) {
			if (! fields[i].noActive && !fields[i].name.equals("")) {
				String value = Utils.killNull(getAddress().getFieldAsStr(fields[i].index));
				getProjectActivity().getStorage().set(new MDStoreKey( "f"+fields[i].index, null), new MDSetAnswer[] {  new MDSetAnswer(null, value) });
			}
		}
	}
	
	/**
	 * Writes the closing bookkeeping answers. r6 holds the total contact length, r12 the contact
	 * value, r14 the status character when a status is given, r18 the total break time and r19 the
	 * locale when set. startTime is then reset to now, so r6 already includes the elapsed time.
	 * For example, 10 minutes restored plus 5 now stores 15, and an immediate second call yields
	 * about 15, not 20.
	 */
	private void setStoreAtEnd(IMSIntStatus status) {
		getProjectActivity().getStorage().set(new MDStoreKey( "r6", null), new MDSetAnswer[] {  new MDSetAnswer(null, Utils.timeToString(getContactLength())) });
		getProjectActivity().getStorage().set(new MDStoreKey( "r12", null), new MDSetAnswer[] {  new MDSetAnswer(null, String.valueOf(getProjectActivity().getStorage().getContact())) });
		if (status != null)
			getProjectActivity().getStorage().set(new MDStoreKey( "r14", null), new MDSetAnswer[] {  new MDSetAnswer(null, String.valueOf(status.status)) });
		getProjectActivity().getStorage().set(new MDStoreKey( "r18", null), new MDSetAnswer[] {  new MDSetAnswer(null, Utils.timeToString(getProjectActivity().getStorage().getTotalBreakTime())) });
        if (getProjectActivity().getProjectLocale() != null) {
            getProjectActivity().getStorage().set(new MDStoreKey("r19", null), new MDSetAnswer[]{new MDSetAnswer(null, String.valueOf(getProjectActivity().getProjectLocale()))});
        }
		startTime = SystemClock.currentTimeMillis();
	}
	
	/**
	 * Adds any contact length stored in r6, such as time restored from an interrupted session, to
	 * the time elapsed since startTime. A missing r6 counts as zero.
	 */
	public long getContactLength() {
		MDSetAnswer[] sa = getProjectActivity().getStorage().get("r6");
		long before = 0;
		if (sa != null && sa.length > 0)
			before = Utils.stringToTime(sa[0].response);
		long time = SystemClock.currentTimeMillis() - startTime;
		DebugMessage.println("contactLength="+Utils.timeToString(time)+" + resume="+Utils.timeToString(before), DebugMessage.MESSAGE);
		return before + time;
	}    
	
	/**
	 * Chooses the resume point from address.interrupted. A "preview_" prefix without "clear_"
	 * loads preview.dat if it exists; an empty remaining id then resumes at the restored history's
	 * current screen. Otherwise a remaining id is looked up as a screen inner id, so
	 * "preview_clear_abc" loads nothing and starts at screen abc. Any other value names a file in
	 * the interrupted data directory, which is loaded before resuming at the current history
	 * entry. Null means the caller starts from the first screen. Exceptions show a toast with the
	 * attempted path.
	 */
	private MDItem readInterruptedDat() {
		MDItem onEnterScreen = null;
		FileContent fs = new FileContent(pa);
		String datPath = null;
	    try {
	    	if (getAddress().interrupted.startsWith("preview_")) {
	    		String id = getAddress().interrupted.substring("preview_".length());
	    		datPath = ProjectActivity.getProjectDataTest()+"/" + PREVIEW_DAT;
	    		if (!id.startsWith("clear_") && fs.getDocumentFile(ProjectActivity.getProjectDataTest(), PREVIEW_DAT) != null) {
					getProjectActivity().getStorage().readAll(this, ProjectActivity.getProjectDataTest(), PREVIEW_DAT );
	    			fillSavedData();
	    			if (StringUtils.isEmpty(id)) {
	    				onEnterScreen = this.history.getCurrent();
	                    return onEnterScreen;
	    			}
	    		}
	    		if (id.startsWith("clear_")) {
	    			id = id.substring("clear_".length());
	    		}
	    		if (StringUtils.isNotEmpty(id)) {
	    			onEnterScreen = getProjectActivity().getScreenForInnerId(id);
		    		DebugMessage.println("Preview "+id+" -> "+(onEnterScreen == null ? "null" : onEnterScreen.getInnerId()));
		            return onEnterScreen;
	    		}
	    	}else {
	    		datPath = ProjectActivity.getProjectDataInt()+"/" + getAddress().interrupted;
				if (fs.getDocumentFile(ProjectActivity.getProjectDataInt(), getAddress().interrupted) != null) {
					getProjectActivity().getStorage().readAll(this, ProjectActivity.getProjectDataInt(), getAddress().interrupted );
					fillSavedData();
					onEnterScreen = this.history.getCurrent();
		            return onEnterScreen;
		        }else {
			    	DebugMessage.println("Not data for interrupted "+datPath, DebugMessage.WARNING);
		        }
			}
	    } catch (Exception e) {
	    	getProjectActivity().showToastInUiThread(getProjectActivity().getString(R.string.main_noWrite, datPath), Toast.LENGTH_LONG);
			DebugMessage.println(e);
	    }
	    return null;
	}

	/**
	 * Restores navigation and script state from storage keys whose sqId starts with "#". "#screen"
	 * rebuilds history without duplicates. "#order_screen" and "#order_elem" rebuild the order
	 * table with the SCREEN_ or ELEM_ prefix that saveOrder strips. "#ask" restores SkipAskImpl
	 * entries that saveSkipAsk serialised. A failing key is logged and the loop continues.
	 */
	@SuppressWarnings("deprecation")
	private void fillSavedData() {
		try {
    		getProjectActivity().getStorage().readBreakTime(getProjectActivity());
    		Hashtable<String, String> orderHash = new Hashtable<String, String>();
			for (Iterator<MDStoreKey> i = getProjectActivity().getStorage().getStoreKeys(); i.hasNext();) {
				MDStoreKey key = i.next();
				MDSetAnswer[] val = getProjectActivity().getStorage().get(key, false);
				if (key .sqId == null || ! key.sqId.startsWith("#")) continue;
				try {
					// Matches "#var_" or "#pub_", then an id of optional four-character groups
					// each followed by "_", then 32 hex digits, then "_" and a name. For
					// "#var_abcd_0123456789abcdef0123456789abcdef_total", group 1 is var, group 2
					// is "abcd_" plus the hex, and group 3 is total. var goes to putVar and pub
					// goes to putGlobal.
					RE reVarGlob = new RE("^#(pub|var)_((?:[0-9a-z]{4,4}_)*[0-9a-f]{32,32})_(\\w+)$");
					if (key.sqId.equals("#screen")) {
						MDItem mdItem = getProjectActivity().getScreenForQuestId(key.iteractionId);
						if (mdItem != null && ! history.contains(mdItem)) {
	    					DebugMessage.println("history add screen:"+mdItem.getInnerId()+" "+mdItem.getId());
							history.addScreen(mdItem);
						}else {
	    					DebugMessage.println("Error in screen history for "+key+":"+ (mdItem==null ? "null" : "contains"), DebugMessage.ERROR);
						}
					}else if (key.sqId.equals("#order_screen")) {
						orderHash.put("SCREEN_"+key.iteractionId, val[0].response);
					}else if (key.sqId.equals("#order_elem")) {
						orderHash.put("ELEM_"+key.iteractionId, val[0].response);
					}else if (key.sqId.equals("#ask")) {
						SkipAskImpl.getMap().put(key.iteractionId, (Hashtable)StoreUtil.getObj(val[0]));
					}else if (reVarGlob.match(key.sqId)) {
						DebugMessage.println(reVarGlob.getParen(1)+" questId:"+reVarGlob.getParen(2)+" name:"+reVarGlob.getParen(3));
						if (reVarGlob.getParen(1).equals("var")) {
							GlobalsImpl.putVar(reVarGlob.getParen(2), reVarGlob.getParen(3), StoreUtil.getObj(val[0]));
						}else {
							GlobalsImpl.putGlobal(null, reVarGlob.getParen(2), reVarGlob.getParen(3), StoreUtil.getObj(val[0]));
						}
					}else if (key.sqId.startsWith("#var_")) {
					}else if (key.sqId.startsWith("#ca_")) {
					}else if (key.sqId.startsWith("#oa_")){
					}else if (key.sqId.startsWith("#os_")){
					}else if (key.sqId.equals("#record")) {
					}else {
						DebugMessage.println("Unknown key:"+key.sqId, DebugMessage.ERROR);
					}
				}catch(Exception e) {
					DebugMessage.println(e);
				}
			}
			// An empty order table leaves the activity's current order untouched.
			if (orderHash.size() > 0) {
				getProjectActivity().setOrder(orderHash);
			}
			DebugMessage.println("globals "+GlobalsImpl.getAllGlobals());
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}
	
    /**
     * Kiosk inactivity watchdog that wakes every 10 seconds. Once inactiveTime passes with no
     * dialog showing, it posts a dialog on the UI thread. Cancel refreshes lastActivity; OK ends
     * the interview with 'I' and sets lastActivity to -1, which ends the loop. With activity at 0
     * and 300000ms allowed, the dialog appears at the first check after 300 seconds, so within 310
     * seconds.
     */
    private void startActivityThread() {
    	lastActivity = SystemClock.currentTimeMillis();
    	Thread thready = new Thread(new Runnable(){
            public void run() {
                //this is the new thread
                while (lastActivity != -1 && activityThread == Thread.currentThread()) {
                    if (((dialog == null) || (!dialog.isShowing())) && ((lastActivity + inactiveTime) < (SystemClock.currentTimeMillis()))) {
                        getProjectActivity().post(new Runnable(){
							public void run() {
								dialog = 
									new AlertDialog.Builder(getProjectActivity())
									.setMessage(R.string.int_inactiveQuestion)
									.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
											lastActivity = SystemClock.currentTimeMillis();
										}
									})
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
											getProjectActivity().endInterview('I');
											lastActivity = -1;
										}
									})
									.show();
							}
                    	});
                    }
                    try {
                        //Thread.sleep() needs a try and an exception handler
                        //it can throw an interrupted exception
                        Thread.sleep(10000); 
                    } catch (InterruptedException e) {
                    	DebugMessage.println(e);
                    }
                }
            }
        });
        // The field is assigned before start so the new thread's first loop check already sees
        // itself as current.
        activityThread = thready;
        thready.start();
    }

	/**
	 * Starts or resumes an interview for an address, in an order the later steps rely on. address
	 * and startTime are set before setGlobals, and history is cleared before readInterruptedDat
	 * rebuilds it. Restored storage is in place before setStoreAtBegin adds to it. Outside preview
	 * mode, a resumed address moves quota progress by its previous status. If the quota code
	 * rejects the interview, ending with 'Q' is posted and nothing is shown.
	 */
	public void startInterview(IMSAddress address) {
		SystemClock.reload(); 
		
		getProjectActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
				pa.setSupportActionBar(toolbar);
			}
		});

		this.address = address;
		
    	startTime = SystemClock.currentTimeMillis();
    	
    	MDItem onEnterScreen = null;
    	
    	history.clear();
    	
    	this.setGlobals();
    	
    	DebugMessage.println("address:"+address.addressId+" clone:"+address.cloneId+" interruted:"+address.interrupted);
    	try {
        	if (address.interrupted != null) {
        	
        		onEnterScreen = this.readInterruptedDat();
        		if (! getProjectActivity().isPreviewMode()) {
				
					if (address.status != null && address.status.charValue() == 'A') {
						new SetQuota(getProjectActivity()).setQuotaCompleted(getProjectActivity().getInterviewView().getAddress().addressId, SetQuota.APPOINTMENT_TO_PROGRESS);
	    	   		}else if (address.status != null && address.status.charValue() == 'M') {
						new SetQuota(getProjectActivity()).setQuotaCompleted(getProjectActivity().getInterviewView().getAddress().addressId, SetQuota.INTERRUPTED_TO_PROGRESS);
	    	   		}else {
						new SetQuota(getProjectActivity()).setQuotaCompleted(getProjectActivity().getInterviewView().getAddress().addressId, SetQuota.PROGRESS_ADD);  
	    	   		}
        		
        		}
        	}
    		
    		this.setStoreAtBegin();
    		
    		if (getProjectActivity().isKioskMode()) {
    			this.startActivityThread();
    		}
        	
		}catch (IneffectiveInterviewException e) {
			this.getProjectActivity().post(new Runnable() {
				public void run() {
					try {
						getProjectActivity().endInterview('Q');
					} catch (Exception e) {
						DebugMessage.println(e);
					}
				}
			});
			return;
		}
    	
		try {
	    	// Without a resume point, the first item decides the start. A folder yields its first
	    	// screen under the current order, falling back to the activity's lookup. A plain
	    	// MDItem starts as is.
	    	if (onEnterScreen == null) {
		    	MDItem firstItem = getProjectActivity().getItem(0);
				if (firstItem instanceof MDFolder) {
					onEnterScreen = ((MDFolder)firstItem).getNextPrevScreen(null, true, getProjectActivity().getOrder());
					if (onEnterScreen == null) {
						onEnterScreen = getProjectActivity().getNextPrevScreen(firstItem, true);
					}
				}else if (firstItem instanceof MDItem) {
					onEnterScreen = firstItem;
				}else {
					onEnterScreen = getProjectActivity().getNextPrevScreen(firstItem, true);
				}
				DebugMessage.println("resume for first "+onEnterScreen.getInnerId(), DebugMessage.MESSAGE);
			}else {
				DebugMessage.println("resume for screen "+onEnterScreen.getInnerId(), DebugMessage.MESSAGE);
			}
			// Evaluates askQuestion and getContent for every question of the start screen and logs
			// the results, before the screen-level ask check below.
			for (int j=0; j<onEnterScreen.getQuestionsLen(); j++) {
				MDQuestion question = onEnterScreen.getQuestion(j);
				boolean flag = SkipAskImpl.askQuestion(onEnterScreen, question);
				Hashtable hc = SkipAskImpl.getContent(onEnterScreen, question.getQuestId());
				DebugMessage.println("ask question "+question.getInnerId()+" "+flag+" "+hc, DebugMessage.MESSAGE);
			}
			// Skipped start screens are passed over here rather than through goToImpl. If every
			// remaining screen is skipped, start becomes null and the posted goTo ends the
			// interview with 'E'.
			while(onEnterScreen != null && (! SkipAskImpl.askItem(onEnterScreen)) ) {
				DebugMessage.println("resume fix, screen "+onEnterScreen.getInnerId()+" skipped");
				onEnterScreen = getProjectActivity().getNext(onEnterScreen);
			}

			final MDItem start = onEnterScreen;

			// Posted so the first screen opens on the view's message queue after the current work.
			// The button visibility refresh in finally runs whether or not goTo throws.
			post(new Runnable() {
				public void run() {
					try {
						DebugMessage.println("resume go to screen "+(start == null ? "null" : start.getInnerId()), DebugMessage.MESSAGE);
				   		goTo(start, null, false, true);
					}catch(Exception e) {
						DebugMessage.println(e);
					}finally {
						showBtnAtStart();
					}
				}
			});
    	        	
		}catch(Exception e) {
			DebugMessage.println(e);
		}
	}

	/**
	 * Finishes the interview under the status found for ch, falling back to 'I' with a toast when
	 * ch is undefined. Setting lastActivity to -1 first stops the kiosk watchdog. Order and skip
	 * state are written into storage before their maps are cleared, so they go into the saved
	 * file. Storage is cleared and address set to null only after saving.
	 */
	protected void endInterview(char ch) {
		lastActivity = -1;
		
		if (getProjectActivity().isKeyboardVisible())	getProjectActivity().hideKeyboard(null);
    		
		IMSIntStatus[] statuses = IMSXmlStatusDef.getStatuses(pa);
		IMSIntStatus status = IMSIntStatus.findStatus(statuses, ch);
		
		DebugMessage.println("status:"+status+" mainForm:"+(this.mainForm == null ? "null" : this.mainForm.getScreen().getInnerId()));

		if (status == null) {
			getProjectActivity().showToastInUiThread(getProjectActivity().getString(R.string.int_statusUndefined, Character.valueOf(ch)), Toast.LENGTH_LONG);
			status = IMSIntStatus.findStatus(statuses, 'I');
		}
		
		// Closing the form and emptying the scroll view happen on the UI thread, because this
		// method can be reached from a dialog or a posted runnable.
		this.pa.runOnUiThread(new Runnable() {
			public void run() {
				if (InterviewView.this.mainForm != null) {
					try {
						InterviewView.this.mainForm.close();
						InterviewView.this.mainForm = null;
					}catch(Exception e) {
						DebugMessage.println(e);
					}
				}
				scrollView.removeAllViews();
			}
		});
		
		this.history.clear();
		
		saveOrder();
		saveSkipAsk();
		
		getProjectActivity().clearOrder();
		SkipAskImpl.clear();
		// Test mode saves a returning status as 'I', and preview saves with no status to
		// preview.dat. Live mode first deletes the old interrupted file, then saves into the
		// interrupted directory for a returning status or the project data directory otherwise.
		if (getProjectActivity().isTestMode()) {
			IMSIntStatus s = status.isReturns() ? IMSIntStatus.findStatus(statuses, 'I') : status;
			saveResults(ProjectActivity.getProjectDataTest(), s, getProjectActivity().getString(R.string.int_end));
		}else if (getProjectActivity().isPreviewMode()) {
			saveResults(ProjectActivity.getProjectDataTest(), null, null);
		}else {
			FileContent fsInt = new FileContent(this.pa);
			
				if (StringUtils.isNotEmpty(getAddress().interrupted) && fsInt.getDocumentFile(ProjectActivity.getProjectDataInt(), getAddress().interrupted) != null) {
					// delete file
					DebugMessage.println("delete "+getAddress().interrupted, DebugMessage.MESSAGE);
					fsInt.deleteFile(ProjectActivity.getProjectDataInt(), getAddress().interrupted);
				}

			String dir = ProjectActivity.getProjectData();
			
			saveResults(status.isReturns() ? ProjectActivity.getProjectDataInt() : dir, status, status.getDesc(this.pa));
		}

		getProjectActivity().getStorage().clear();
		DebugMessage.println("address "+getAddress()+"-> null");
		
		this.address = null;
	}

	/**
	 * Saves the interview as a resume file without ending it, and is only for live interviews;
	 * test or preview mode throws IllegalStateException. The current answers are stored and the
	 * status looked up, and an unknown ch is logged and ends the call. The data goes to
	 * "<addressId>.resume" in the interrupted directory. Unlike endInterview, it leaves mainForm,
	 * history, storage and address in place. Target storage is then updated, with failures shown
	 * as a toast.
	 */
	protected void saveBackground(char ch) {
		IMSIntStatus resume;
		if (getProjectActivity().isTestMode()) 	
			throw new IllegalStateException();
		if (getProjectActivity().isPreviewMode()) 	
			throw new IllegalStateException();

		try {
			if (this.mainForm != null) {
				this.mainForm.storeAns();
			}
			IMSIntStatus[] statuses = IMSXmlStatusDef.getStatuses(this.pa);
			resume = IMSIntStatus.findStatus(statuses, ch);
			if (resume == null) {
    			throw new IllegalArgumentException();
			}
			
			DebugMessage.println("status:"+resume+" mainForm:"+(this.mainForm == null ? "null" : this.mainForm.getScreen().getInnerId()));
			
			saveOrder();
			saveSkipAsk();
			
			String dir = ProjectActivity.getProjectData();
			
			dir = resume.isReturns() ? ProjectActivity.getProjectDataInt() : dir;
			
			setStoreAtEnd(resume);
			
			String resumeFileName = address.addressId+".resume";
			String directory = ProjectActivity.getProjectDataInt();
			getProjectActivity().getStorage().saveBreakTime();
			getProjectActivity().getStorage().saveBackground(this, directory, resumeFileName);
		}catch (Exception e) {
			DebugMessage.println(e);
			return;
		}
		TargetStorage storage = null;
		try {
			storage = new TargetStorage(getProjectActivity());
			storage.putAddress(getAddress());
			
			storage.endInterview(getAddress().cloneId, resume.isEffective(), resume.isReturns(), ProjectPreferences.isTargetRecord(getProjectActivity()));
		}catch (Exception e) {
			Toast.makeText(getProjectActivity(), R.string.main_noTargetWrite, Toast.LENGTH_LONG).show();
			DebugMessage.println(e);
		}finally {
			if (storage != null) {
				try{
					storage.close();
				}catch (Exception e) {
					DebugMessage.println(e);
				}
			}
		}
	}

	/**
	 * Writes the closing fields and the data file into dir, returning false if the directory check
	 * fails or saving throws. For a live interview with a status, quota progress follows the
	 * status type. A returning status records the new file as address.interrupted. Otherwise
	 * completed is incremented, and the address becomes unavailable once completed reaches
	 * target_count: 1 of 2 becomes 2 of 2, so it is closed. A target write failure only shows a
	 * toast; the method still returns true.
	 */
	@SuppressWarnings("deprecation")
	private boolean saveResults(String dir, IMSIntStatus resume, CharSequence ok) {
			if (! getProjectActivity().checkDir(dir)) {
				getProjectActivity().showToastInUiThread(getProjectActivity().getString(R.string.main_noWrite, dir), Toast.LENGTH_LONG);
				return false;
			}
			
			try {
				setStoreAtEnd(resume);
				
				String outFile = getDatFileName(resume);
				
				getProjectActivity().getStorage().saveBreakTime();
				getProjectActivity().getStorage().saveAll(this, dir, outFile);
				
				if (resume != null && ! getProjectActivity().isPreviewMode() && ! getProjectActivity().isTestMode()) {
					if (resume.isEffective()) {
						new SetQuota(getProjectActivity()).setQuotaCompleted(getAddress().addressId, SetQuota.PROGRESS_SET_COMPLETED);
					}else if (resume.isAppointment()) {
						new SetQuota(getProjectActivity()).setQuotaCompleted(getAddress().addressId, SetQuota.PROGRESS_SET_APPOINTMENT);
					}else {
						new SetQuota(getProjectActivity()).setQuotaCompleted(getAddress().addressId, SetQuota.PROGRESS_SET_NOT_COMPLETED);
					}

					TargetStorage storage = null;
					try {
						getAddress().status = resume.status;
						if (resume.isReturns()) {
							DebugMessage.println("interrupted fileName="+outFile, DebugMessage.MESSAGE);
							getAddress().interrupted = outFile;
						}else {
							getAddress().completed++;
							getAddress().interrupted = null;
							if (getAddress().completed >= getAddress().target_count) {
								getAddress().available = false;
							}
						}
						
						storage = new TargetStorage(getProjectActivity());
						storage.putAddress(getAddress());
						if (getAddress().cloneId != null) {
							storage.endInterview(getAddress().cloneId, resume.isEffective(), resume.isReturns(), ProjectPreferences.isTargetRecord(getProjectActivity()));
						}
					}catch (Exception e) {
						getProjectActivity().showToastInUiThread(R.string.main_noTargetWrite, Toast.LENGTH_LONG);
						DebugMessage.println(e);
					}finally {
						if (storage != null) {
							storage.close();
						}
					}
				}
				
				if (ok != null) {
					getProjectActivity().showToastInUiThread(ok, Toast.LENGTH_SHORT);
				}
				
				return true;
			}catch (Exception e) {
				getProjectActivity().showToastInUiThread(getProjectActivity().getString(R.string.main_intEndError, e.getMessage()), Toast.LENGTH_LONG);
				DebugMessage.println(e);
			}
		return false;
	}

	/**
	 * Preview always reuses one fixed name. Other saves are named by local time to the second, so
	 * a save at 14:05:09 ends in "140509.dats".
	 */
	private String getDatFileName(IMSIntStatus resume) {
		if (getProjectActivity().isPreviewMode()){
			return PREVIEW_DAT;
		}else {
			final String fmt = "yyyyMMddHHmmss";
			SimpleDateFormat dateFormat = new SimpleDateFormat(fmt);
			String fmtDate = dateFormat.format(new java.util.Date(System.currentTimeMillis()));
			return fmtDate + ".dats";
		}
	}
	
	/**
	 * Writes each order entry into storage under an "#order_screen" or "#order_elem" marker with
	 * its prefix removed, which fillSavedData reverses. Keys with neither prefix are not saved.
	 */
	private void saveOrder() {
		Hashtable<String, String> orderHash = getProjectActivity().getOrder();
		for (String key : orderHash.keySet()) {
			MDSetAnswer[] sa = new MDSetAnswer[] {
				new MDSetAnswer(null, orderHash.get(key))
			};
			if (key.startsWith("SCREEN_")) {
				String id = key.substring("SCREEN_".length());
				getProjectActivity().getStorage().set(new MDStoreKey(id, "#order_screen"), sa);
			}else if (key.startsWith("ELEM_")){
				String id = key.substring("ELEM_".length());
				getProjectActivity().getStorage().set(new MDStoreKey(id, "#order_elem"), sa);
			}
		}
	}

	/**
	 * Serialises each SkipAskImpl entry with its StoreUtil class code under the "#ask" marker, so
	 * fillSavedData can rebuild it through StoreUtil.getObj.
	 */
	private void saveSkipAsk() {
		for (Map.Entry<String, Hashtable<String, Hashtable<String, String>>> e : SkipAskImpl.getMap().entrySet()) {
			MDSetAnswer sa = new MDSetAnswer(StoreUtil.getCode4Class(e.getValue()), StoreUtil.objToStr(e.getValue()));
			getProjectActivity().getStorage().set(new MDStoreKey(e.getKey(), "#ask"), new MDSetAnswer[] { sa });
		}
	}
	
    /**
     * prev and next are toggled directly. The menu-backed names ignore show and only rebuild the
     * options menu, whose items then read their visibility from isBtnVisible. Unknown names are
     * logged.
     */
    public void showButton(String name, boolean show) {
    	if (name.equals("prev")) {
    		btnPrev.setVisibility(show ? View.VISIBLE : View.GONE);
    	}else if (name.equals("next")) {
    		btnNext.setVisibility(show ? View.VISIBLE : View.GONE);
    	}else if (name.equals("break") || name.equals("stop") || name.equals("doc") || name.equals("quota") || name.equals("menu")) {
    		pa.invalidateOptionsMenu();
    	}else {
    		DebugMessage.println("Invalid "+name, DebugMessage.WARNING);
    	}
    }
    
    /**
     * Reads the public variable "show_<name>". A non-empty value is parsed with
     * Boolean.parseBoolean, so only "true" in any letter case counts as visible and "yes" hides
     * the item. An empty or missing value means visible, except for "menu", which defaults to
     * hidden. Any exception, such as a non-String value, also yields visible.
     */
    public boolean isBtnVisible(String name) {
    	try {
    		String value = (String)GlobalsImpl.getPub("show_"+name);
	    	if (StringUtils.isNotEmpty(value)) {
	    		return Boolean.parseBoolean(value);
	    	}else if (name.equals("menu")) {
	    		return false;
	    	}	    	
    	}catch (Exception e) {
       		DebugMessage.println(e);
    	}
    	return true;
    }

    /**
     * Applies each of the seven show_* public variables that are set. Buttons whose variable is
     * empty keep their current state. Runs after each backward step and after the first screen
     * opens.
     */
    public void showBtnAtStart() {
		try {
			String value = (String)GlobalsImpl.getPub("show_prev");
	    	if (StringUtils.isNotEmpty(value)) {
	    		DebugMessage.println("showPrev="+value, DebugMessage.MESSAGE);
	    		showButton("prev", Boolean.parseBoolean(value));
	    	}
	    	value = (String)GlobalsImpl.getPub("show_next");
	    	if (StringUtils.isNotEmpty(value)) {
	    		DebugMessage.println("showNext="+value, DebugMessage.MESSAGE);
	    		showButton("next", Boolean.parseBoolean(value));
	    	}
	    	value = (String)GlobalsImpl.getPub("show_break");
	    	if (StringUtils.isNotEmpty(value)) {
	    		DebugMessage.println("showBreak="+value, DebugMessage.MESSAGE);
	    		showButton("break", Boolean.parseBoolean(value));
	    	}
	    	value = (String)GlobalsImpl.getPub("show_stop");
	    	if (StringUtils.isNotEmpty(value)) {
	    		DebugMessage.println("showStop="+value, DebugMessage.MESSAGE);
	    		showButton("stop", Boolean.parseBoolean(value));
	    	}
	    	value = (String)GlobalsImpl.getPub("show_quota");
	    	if (StringUtils.isNotEmpty(value)) {
	    		DebugMessage.println("showQuota="+value, DebugMessage.MESSAGE);
	    		showButton("quota", Boolean.parseBoolean(value));
	    	}
	    	value = (String)GlobalsImpl.getPub("show_doc");
	    	if (StringUtils.isNotEmpty(value)) {
	    		DebugMessage.println("showDoc="+value, DebugMessage.MESSAGE);
	    		showButton("doc", Boolean.parseBoolean(value));
	    	}
	    	value = (String)GlobalsImpl.getPub("show_menu");
	    	if (StringUtils.isNotEmpty(value)) {
	    		DebugMessage.println("showMenu="+value, DebugMessage.MESSAGE);
	    		showButton("menu", Boolean.parseBoolean(value));
	    	}
    	}catch (Exception e) {
    		DebugMessage.println(e);
    	}
    }
}
