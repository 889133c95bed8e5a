package ims.mobile.synchro;

/**
 * Contents of an &lt;error&gt; reply of the server (see Synchro.getXmlException).
 */
public class XmlException extends Exception {

	public String code;
	public String message;
	public String trace;
}
