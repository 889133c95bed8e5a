package ims.mobile.common;

/**
 * Progress and result reporting of a synchronisation; isCancel() is polled to stop it.
 */
public interface SynchroListener
{
	public void addResult(String message, String itemId, boolean error);

	/** size -1 means unknown. */
	public void setProgress(long progress, long size);

	public void setProgressFinished();

	public void setStatus(String text, String itemId);

	public boolean isCancel();

	public void setDownloadProgress(long progress, long size);

	public void setSmallStatus(String text, String itemId);

	public void incUploadSize(long bytes);
}
