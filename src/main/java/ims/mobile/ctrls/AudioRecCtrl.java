package ims.mobile.ctrls;

import android.widget.TableRow;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.store.MDStoreKey;

import java.io.File;

public class AudioRecCtrl extends AbstractQuest {

	private AudioView audioView;
	/**
	 * Prefix and folder together form the stored response; DIR_NAME matches the folder AudioView
	 * creates under getLocalFilesDir.
	 */
	private final static String FILE_URI_PREFIX = "file://";
	private static final String DIR_NAME = "audio_recordings/";

	//---------------------------------------------------------------------------------------------------------------
	public AudioRecCtrl(ScreenForm screen, MDQuestion question)
	{
		super(screen, question);
	}

	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void initGUI()
	{
		super.initGUI();
		TableRow tabRow = new TableRow(getProjectActivity());
		addView(tabRow);

		audioView = new AudioView(getProjectActivity());
		// Shows the record button, unlike AudioCtrl.
		audioView.setEnableRecord(true);
		// Set layout params
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
		layoutParams.setMargins(10, 0, 5, 5);
		audioView.setLayoutParams(layoutParams);

		tabRow.addView(audioView);
	}

	//---------------------------------------------------------------------------------------------------------------
	@Override
	public boolean checkCanGo()
	{
		// Recording is checked first, so an unfinished recording blocks navigation even when the
		// answer is optional.
		boolean checkRecording = audioView.isRecording();
		if(!checkRecording)
		{
			// A required answer counts as given once the view has any source file; optional
			// questions pass either way.
			if(isAnswerRequired()) return audioView.getSrc() != null;
			else return true;
		}
		else
		{
			Toast.makeText(getProjectActivity(), "Finish recording first!", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void clear()
	{
		// Only the view's source reference is dropped, so getAnswersSet returns null afterwards.
		audioView.setSrc(null);
		setChanged();
	}

	//---------------------------------------------------------------------------------------------------------------
	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest quest)
	{
		DebugMessage.println("audio src=" + audioView.getSrc(), DebugMessage.MESSAGE);
		// No source means no answer: null is returned, not an empty array.
		if (audioView.getSrc() == null) return null;
		MDSetAnswer ans = new MDSetAnswer();
		ans.code = null;
		ans.response = FILE_URI_PREFIX + DIR_NAME + audioView.getSrc().getName();
		ans.time = SystemClock.currentTimeMillis();
		ans.latency = getLatency(null, null);
		return new MDSetAnswer[]{ans};
	}

	//---------------------------------------------------------------------------------------------------------------
	@Override
	protected void readAns()
	{
		MDStoreKey keyStorage = getStoreKey();
		MDSetAnswer[] answersStorage = getStore(keyStorage);

		// Only exactly one stored answer is restored; none or several leave the view without a
		// source.
		if(answersStorage != null && answersStorage.length == 1)
		{
			try
			{
				String filePath = answersStorage[0].response;

				// A response without the prefix is used as a relative path as it stands.
				if (filePath.startsWith(FILE_URI_PREFIX))
					filePath = filePath.substring(FILE_URI_PREFIX.length());

				File file = new File(getProjectActivity().getLocalFilesDir(), filePath);
				// A missing file or a directory is skipped silently, leaving no source, so a
				// required question then needs a new recording.
				if (file.exists() && !file.isDirectory())
				{
					audioView.setSrc(file);
					// A duration that cannot be parsed throws here and is printed by the catch
					// below, after the source has already been set.
					audioView.getAudioDuration(file, getProjectActivity());
				}
			}
			catch(Exception e) {DebugMessage.println(e);}
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void close()
	{
		// Stops any playback or recording and releases the player before the reference is dropped.
		if(audioView != null) audioView.close();
		audioView = null;
	}
}
