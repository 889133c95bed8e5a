/*
 * Plays a project audio file inside a form row, with recording turned off. Properties can arrive
 * before or after initGUI: setProperty forwards them to the AudioView once it exists and otherwise
 * parks the raw strings in the temp fields, which setProperties replays at the end of initGUI. The
 * file path is resolved against the project directory, volume goes through AudioView's logarithmic
 * scale, and autostart and repeat are on for any non-empty value. close releases the view's player
 * and drops the reference.
 */
package ims.mobile.ctrls;

import android.util.Log;
import android.widget.TableRow;

import java.io.File;

public class AudioCtrl extends AbstractItem
{
	private AudioView audioView;
	/**
	 * Raw property values held while audioView is still null; only setProperties reads them back.
	 */
	private String tempVolume, tempValStorage, tempAutostart, tempRepeat;

	//---------------------------------------------------------------------------------------------------------------
	public AudioCtrl(ScreenForm scr)
	{
		super(scr);
	}

	@Override
	public void initGUI()
	{
		super.initGUI();

		TableRow tabRow = new TableRow(getProjectActivity());
		addView(tabRow);

		audioView = new AudioView(getProjectActivity());
		// Playback only: this hides the record button.
		audioView.setEnableRecord(false);
		// Set layout params
		TableRow.LayoutParams layParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
		layParams.setMargins(10, 0, 5, 5);
		audioView.setLayoutParams(layParams);
		tabRow.addView(audioView);
		// Replays the buffered properties now that audioView exists; the setters it calls all go
		// straight to the view.
		setProperties();
	}

//	---------------------------------------------------------------------------------------------------------------
	public void setSrc(String src)
	{
		// Also reached from setProperties when no file property was ever given, so a missing file
		// only logs and leaves the view without a source.
		if(src == null)
		{
			Log.e("AudioCtrl", "Source string is null.");
			return;
		}


		// A leading "./" or ".\" is dropped, so "./sounds/a.mp3" resolves to sounds/a.mp3 under
		// the project directory.
		if(src.startsWith("./") || src.startsWith(".\\")) src = src.substring(2);
		File audioFile = new File(getProjectActivity().getProjectDir(), src);

		if(audioFile.exists() && audioView != null)
		{
			try {
				// setSrc only stores the file; the player loads it on the first play. The duration
				// read that follows fills the duration label, and a file whose duration metadata
				// cannot be parsed throws there and is logged by the catch.
				audioView.setSrc(audioFile);
				audioView.getAudioDuration(audioFile, getProjectActivity());
			}
			catch(Exception e)
			{
				Log.e("AudioCtrl", "Error setting source to AudioView.", e);
			}
		} else
		{
			if (!audioFile.exists())
			{
				String errorMessage = "File does not exist: " + audioFile.getAbsolutePath();
				Log.e("AudioCtrl", errorMessage);
			}

			if (audioView == null) Log.e("AudioCtrl", "AudioView is not initialized.");
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	public void setAutostart(String value)
	{
		// Any non-empty string, even "false" or "0", turns autostart on; only "" turns it off.
		// Turning it on starts playback at once, so the source must already be set.
		audioView.setAutostart(!value.isEmpty());
	}

	//---------------------------------------------------------------------------------------------------------------
	public void setRepeat(String value)
	{
		// Same rule as autostart: any non-empty value turns looping on.
		audioView.setRepeat(!value.isEmpty());
	}

	//---------------------------------------------------------------------------------------------------------------
	private void setVolume(String value)
	{
		// Text that is not an integer throws NumberFormatException to the caller; AudioUtil's
		// scale expects 0 to 100.
		int volumeInput = Integer.parseInt(value);
		audioView.setVolumeInput(volumeInput);
	}

	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void setProperty(String name, String value)
	{
		if(name == null)
		{
			Log.e("AudioCtrl","setProperty: key is NULL" );
			return;
		}

		if(audioView != null)
		{
			// Names are compared case-insensitively; unknown names are ignored in both branches.
			switch (name.toLowerCase())
			{
				case "file": setSrc(value); break;
				case "volume": setVolume(value); break;
				case "autostart":  setAutostart(value); break;
				case "repeat": setRepeat(value); break;
			}
		}
		else
		{
			// Before initGUI there is no view yet, so the values are kept for setProperties.
			switch (name.toLowerCase())
			{
				case "file": tempValStorage = value; break;
				case "volume": tempVolume = value ; break;
				case "autostart":  tempAutostart = value; break;
				case "repeat": tempRepeat = value; break;
			}
		}
	}
	//---------------------------------------------------------------------------------------------------------------
	void setProperties()
	{
		// Volume and source are applied before autostart, because autostart plays whatever source
		// is set at that moment.
		if(tempVolume != null) setVolume(tempVolume);
		// Called even when no file was given; setSrc then logs the null and returns.
		setSrc(tempValStorage);
		if(tempAutostart != null) setAutostart(tempAutostart);
		if(tempRepeat != null) setRepeat(tempRepeat);
	}

	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void close()
	{
		if(audioView != null) audioView.close();
		// Dropping the reference makes setProperty buffer again instead of touching a released
		// view.
		audioView = null;
	}
}
