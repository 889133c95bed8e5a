package ims.mobile.encrypt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncryptAuth
{
	/** Query part "usr=..&pwd=.." (no leading ? or &); the password is encrypted with the user name as key. */
	public static String urlEncodedAuth(String user, String password)
	{
		try {
			return "usr=" + URLEncoder.encode(user, "UTF-8") + "&pwd=" + URLEncoder.encode(new DesEncrypter(user).encrypt(password), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
