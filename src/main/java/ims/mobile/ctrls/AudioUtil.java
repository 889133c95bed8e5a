/*
 * Stateless helpers for AudioView: a logarithmic mapping from a 0 to 100 volume setting to
 * MediaPlayer gain, and a millisecond formatter for the time labels.
 */
package ims.mobile.ctrls;

import java.util.Locale;

public final class AudioUtil
{
	private AudioUtil(){}

	//---------------------------------------------------------------------------------------------------------------
	public static float calculateStereoLogarithmicVolume(int volumeInput)
	{
		// volume = 1 - ln(100 - v) / ln(100). Examples: 0 gives 0, 50 gives about 0.15, 90 gives
		// 0.5, 99 gives 1; 100 gives ln(0), negative infinity, so the result is positive infinity.
		float volume = (float) (1 - (Math.log(100 - volumeInput) / Math.log(100)));

		// Caps the infinite result for input 100 at full gain.
		if(volume > 1) volume = 1;

		return volume;
	}


	//---------------------------------------------------------------------------------------------------------------
	public static String formatTime(int millis)
	{
		// Example: 3,725,000 ms gives 1:02:05 and 65,000 ms gives 01:05; hours are not wrapped.
		int seconds = (millis / 1000) % 60;
		int minutes = (millis / (1000 * 60)) % 60;
		int hours = millis / (1000 * 60 * 60);

		if(hours > 0) return String.format(Locale.getDefault(),"%d:%02d:%02d", hours, minutes, seconds);

		return String.format(Locale.getDefault(),"%02d:%02d", minutes, seconds);
	}
}
