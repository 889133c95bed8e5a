/*
 * Produces a GUID-like string by MD5-hashing "androidId:time:random" and keeping the digest as 32
 * lowercase hex characters. The generators and the device id are static and set up only by the
 * first instance; later instances reuse them. The secure flag chooses SecureRandom or a Random
 * seeded from it, and toString regroups the hex as 8-4-4-4-12 in upper case.
 */
package ims.mobile.common;

import android.app.Activity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class RandomGUID
{
	public String valueBeforeMD5 = "";
	public String valueAfterMD5  = "";
	private static String s_id;
	private static SecureRandom mySecureRand;
	private static Random myRand;
	
	public RandomGUID(Activity act, boolean secure)
	{
		generate(act);
		getRandomGUID(secure);
	}

	private void generate(Activity act)
	{
		// Once myRand exists, initialization is skipped, so every later GUID uses the same
		// generators and id.
		if(myRand != null) {
			return;
		}
	    
		long startAt = SystemClock.currentTimeMillis();
		DebugMessage.print("Initializing RandomGUID...");
	    mySecureRand = new SecureRandom();
	    long secureInitializer = mySecureRand.nextLong();	    
	    myRand = new Random(secureInitializer);	// seeded from the secure generator
	    
	    try {
	    	// If this throws, s_id stays null and is appended as "null".
	    	s_id = Info.getAndroidId(act);
	    	DebugMessage.println("OK " + "[" + s_id + "], time=" + (SystemClock.currentTimeMillis() - startAt));
	    } catch (Exception e) {
	    	DebugMessage.println("FAILED");
	    }
	}

	public RandomGUID(Activity act)
	{
		this(act, false);
	}

	// Builds "id:time:random", hashes it with MD5 and stores the hex digest.
	private void getRandomGUID(boolean secure)
	{
		StringBuffer sbValueBeforeMD5 = new StringBuffer();
		MessageDigest md5 = null;

		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch(NoSuchAlgorithmException e)
		{
			// If the lookup fails, md5 stays null and update throws below; that is caught, so
			// valueAfterMD5 stays empty.
			DebugMessage.println("Error: " + e);
		}
		
		try
		{
			long time = SystemClock.currentTimeMillis(); 
			long rand = 0;
			
			if(secure) {
				rand = mySecureRand.nextLong();
			} else {
				rand = myRand.nextLong();
			}

			sbValueBeforeMD5.append(s_id);
			sbValueBeforeMD5.append(":");
			sbValueBeforeMD5.append(Long.toString(time));
			sbValueBeforeMD5.append(":");
			sbValueBeforeMD5.append(Long.toString(rand));
			
			valueBeforeMD5 = sbValueBeforeMD5.toString();
			md5.update(valueBeforeMD5.getBytes());
			
			byte[] array = md5.digest();
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < array.length; ++j)
			{
				// The mask turns a signed byte into 0–255, and padding keeps two digits: -1 gives
				// "ff", and 10 gives "0a".
				int b = array[j] & 0xFF;
				if (b < 0x10) sb.append('0');
				sb.append(Integer.toHexString(b));
			}

			valueAfterMD5 = sb.toString();
		}
		catch(Exception e)
		{
			DebugMessage.println("Error:" + e);
		}
	}

	public String toString()
	{
		String raw = valueAfterMD5.toUpperCase();
		StringBuffer sb = new StringBuffer();
		sb.append(raw.substring(0,8));
		sb.append("-");
		sb.append(raw.substring(8,12));
		sb.append("-");
		sb.append(raw.substring(12,16));
		sb.append("-");
		sb.append(raw.substring(16,20));
		sb.append("-");
		sb.append(raw.substring(20));

		return sb.toString();
	}
}
