package ims.mobile.ctrls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;

import ims.mobile.capi.R;
import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoQuest extends AbstractQuest implements View.OnClickListener, ActivityResultListener {
	/**
	 * The current photo; null when none has been taken or it was cleared.
	 */
	private File photoFile = null;
	/**
	 * The previous valid photo, held while a new capture is pending so that it can be restored if
	 * the capture yields nothing usable.
	 */
	private File oldFile;
	/**
	 * Shows the placeholder until a preview replaces it; it is set to null in close, and the
	 * preview thread checks for that before setting its bitmap.
	 */
	private ImageView imageView;
	/**
	 * The width the preview was last scaled for; 0 forces a reload on the next measure.
	 */
	private int lastWidth;
	
	public PhotoQuest(ScreenForm screen, MDQuestion keycode) {
		super(screen, keycode);
	}
	
	@Override
	public void onClick(View v) {
		// Makes this question the active one on the screen before the camera opens.
		if (!isActive())
			getScreen().setActive(this);
		startCamera();
	}
	
	@Override
	public void initGUI() {
		super.initGUI();
		imageView = new AppCompatImageView(getProjectActivity());
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photo);
		imageView.setImageBitmap(bitmap);
		addView(imageView);
		// The click listener is set on the whole question, not just the image.
		setOnClickListener(this);
	}
	
	public boolean checkCanGo() {
		// An optional question can always be left, while a required one needs a photo file that
		// exists and is non-empty.
		boolean fr = isAnswerRequired();
		if (!fr)
			return true;
		return isPhotoValid(photoFile);
	}
	
	private boolean isPhotoValid(File file) {
		DebugMessage.println("photoFile " + file + (file == null ? null : (!file.exists() ? "not exists" : " size:" + file.length())));
		return (file != null && file.exists() && file.length() > 0);
	}

	public void clear() {
		// Only the reference is dropped and the placeholder restored; the file on disk is left in
		// place.
		photoFile = null;
		if (imageView != null) {
			imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.photo));
		}
		setChanged();
	}

	private void startCamera() {
		try {
			ProjectActivity activity  = getProjectActivity();
			if (!Info.isCameraAvailable(activity)) {
				Toast.makeText(activity, activity.getString(R.string.quest_cameraNotFound), Toast.LENGTH_SHORT).show();
				return;
			}
			if (!activity.isIntentAvailable(MediaStore.ACTION_IMAGE_CAPTURE)) {
				Toast.makeText(activity, activity.getString(R.string.quest_cameraNotReady), Toast.LENGTH_SHORT).show();
				return;
			}
			// chci zachovat stary pic kdyby uzivatel dal CANCEL
			if (isPhotoValid(photoFile))
				oldFile = photoFile;
			// nove jmeno fotky
			photoFile = genPhotoFile();
			// Null means the local files directory could not be used for writing.
			if (photoFile == null) {
				Toast.makeText(activity, activity.getString(R.string.quest_photoWriteProblem), Toast.LENGTH_SHORT).show();
				return;
			}
	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        DebugMessage.println("photoURI=" + Uri.fromFile(photoFile), DebugMessage.MESSAGE);
	        // The camera app receives a content URI from the authority named by the package name
	        // plus ".fileprovider", not the raw file path.
	        Uri photoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
	        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
	        // The result arrives later in onActivityResult with REQUEST_CAMERA.
	        activity.startQuestIntent(this, intent, ProjectActivity.REQUEST_CAMERA);
		} catch (Exception ex) {
			DebugMessage.println(ex);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored.
		if (requestCode == ProjectActivity.REQUEST_CAMERA) {
			DebugMessage.println("resultCode:" + resultCode + " photoFile:" + (photoFile == null ? null : (!photoFile.exists() ? "not exists" : photoFile.length())));
			setPic(resultCode, data);			
		}
	}
	
	public File genPhotoFile() {
		if (!getProjectActivity().checkFileDir(getProjectActivity().getLocalFilesDir())) {
			Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.main_noWrite, getProjectActivity().getLocalFilesDir().getPath()), Toast.LENGTH_LONG).show();
			return null;
		}
		// The name joins the question's inner id, the interview address id and a timestamp in the
		// pattern yyyyMMdd_HHmmss, ending in ".jpg".
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + getQuestion().getInnerId() + "_" + getProjectActivity().getInterviewView().getAddress().addressId + "_" + timeStamp + ".jpg";
		return new File(getProjectActivity().getLocalFilesDir(), imageFileName);
	}
	
	public void setPic(int resultCode, Intent data) {
		try {
			// A cancelled or failed capture removes the new, possibly empty, file, with
			// deleteOnExit as the fallback when deletion fails at once.
			if (resultCode != Activity.RESULT_OK) {
				if (photoFile != null) {
					if (!photoFile.delete())
						photoFile.deleteOnExit();
				}
				photoFile = null;
			}
			// fotka vracena primo v datech intentu
			if (data != null && photoFile == null && data.getData() != null && new File(data.getData().getPath()).exists())
				photoFile = new File(data.getData().getPath());
			// vrati jako prioritu oldFile, pokud newFile je neplatny
			if (!isPhotoValid(photoFile) && isPhotoValid(oldFile)) {
				photoFile = oldFile;
				oldFile = null;
				DebugMessage.println("Picture canceled (code:" + resultCode + ") or missing - restore oldFile:" + photoFile);
			}
			// If oldFile was not restored above, it has been superseded and is deleted.
			if (oldFile != null) {
				if (!oldFile.delete())
					oldFile.deleteOnExit();
				oldFile = null;
			}
			// newFile zustane jako platny
			if (isPhotoValid(photoFile)) {
				// Resetting lastWidth makes the layout pass triggered by requestLayout reload the
				// preview in onMeasure.
				lastWidth = 0;
				requestLayout();
				// Latency is recorded when a valid photo arrives, then the change is reported and
				// onAfter runs.
				setLatency(null, null);
				setChanged();
				onAfter();
			}
			else
				getProjectActivity().showToastInUiThread(R.string.quest_photoTryAgain, Toast.LENGTH_LONG);
		} catch (Exception ex) {
			DebugMessage.println(ex);
			Toast.makeText(getProjectActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (isPhotoValid(photoFile)) {
			// Measured width
			int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			// Decoding runs only when the available width changed, so repeated layout passes at
			// the same width do not reload the image.
			if (measuredWidth != lastWidth) {
				showPic(measuredWidth);
				lastWidth = measuredWidth;
			}

		}
	}

	
	/**
	 * Decodes off the UI thread behind a cancelable progress dialog, then posts the finished
	 * bitmap to imageView.
	 */
	private void showPic(int measuredWidth) {
		final ProgressDialog dlg = new ProgressDialog(getProjectActivity());
		dlg.setMessage(getProjectActivity().getString(R.string.target_wait));
		dlg.setIndeterminate(false);
		dlg.setCancelable(true);
		dlg.show();
		Thread  t = new Thread(new Runnable() {
			public void run() {
				// Orientation on photo
				try {
		            ExifInterface ei = null;
	                ei = new ExifInterface(photoFile.getAbsolutePath());
		            // This is -1 when the photo carries no orientation tag, which skips rotation
		            // below.
		            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		            
					// First decode with inJustDecodeBounds=true to check dimensions
					int reqW = measuredWidth;
					final BitmapFactory.Options options = new BitmapFactory.Options();
					{
						options.inJustDecodeBounds = true;

						// Reads only the dimensions into options, without allocating pixels.
						BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

						// Calculate inSampleSize
						options.inJustDecodeBounds = false;
						// The subsampling factor is taken from the target width, with -1 passed as
						// the height, so a large photo is decoded at reduced size.
						options.inSampleSize = Utils.calculateInSampleSize(options, reqW, -1);
					}
					
					// Decode bitmap with inSampleSize set
					Bitmap b = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
					// After the second decode, outWidth and outHeight describe the subsampled
					// bitmap.
					int width = options.outWidth ;
					int height = options.outHeight ;

					float scaleWidth = (reqW * 1.0f) / width;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    	// For quarter turns the height becomes the displayed width. E.g. reqW 1000
                    	// on a 2000x1500 decoded image rotated 90 degrees gives a scale of
                    	// 1000/1500, about 0.667, so the rotated result is 1000 wide.
                    	scaleWidth = (reqW * 1.0f) / height;
                    }
                    if (scaleWidth > 1)
                    	scaleWidth = 0.999f;
					final Matrix matrix = new Matrix();
		            // Orientation values other than the three rotations leave r at 0.
		            if (orientation > 0) {
		            	float r = 0.0f;
			            switch (orientation) {
			            case ExifInterface.ORIENTATION_ROTATE_90 : 
			                r = 90;
			                break;
			            case ExifInterface.ORIENTATION_ROTATE_180 : 
			                r = 180;
			                break;
			            case ExifInterface.ORIENTATION_ROTATE_270 : 
			                r = 270;
			                break;
			            default:
			            }
		            	// Necessary for later picture rotation
		            	matrix.postRotate(r);                    	
		            }
	                
					// Necessary for later resize
					matrix.postScale(scaleWidth, scaleWidth);
					// Resize the bitmap
					final Bitmap rotatedBitmap = Bitmap.createBitmap(b, 0, 0, options.outWidth, options.outHeight, matrix, true);
					// The decoded bitmap is freed once the rotated and scaled copy exists.
					b.recycle();
					getProjectActivity().post(new Runnable() {
						@Override
						public void run() {
							if (imageView != null) // could be the question already turned off 
								imageView.setImageBitmap(rotatedBitmap);
						}
					});
				} catch (Throwable e) {
					DebugMessage.println(e);
					// Any failure, including errors such as running out of memory, shows a load
					// error, and the dialog is dismissed in finally either way.
					getProjectActivity().showToastInUiThread(R.string.quest_photoLoadError, Toast.LENGTH_SHORT);
				} finally {
					dlg.dismiss(); 
				}
			}
		});
		t.start();
	}
	
	public MDSetAnswer[] getAnswersSet(MDSubQuest subq) {
		// No photo means no answer at all rather than an empty one.
		if (photoFile == null)
			return null;
		MDSetAnswer sa = new MDSetAnswer();
		sa.code = null;
		// Only the bare file name is stored, and readAns joins it back onto the local files
		// directory.
		sa.response = "file://" + photoFile.getName();
		sa.time = SystemClock.currentTimeMillis();
		sa.latency = getLatency(null, null);
		return new MDSetAnswer[]{sa};
	}
	
	protected void readAns() {
		MDSetAnswer[] store = getStore(getStoreKey());
		if (store != null && store.length == 1) {
			try {
				String response = store[0].response;
				// Strips the prefix written by getAnswersSet; a response without it is taken as a
				// plain file name.
				if (response.startsWith("file://"))
					response = response.substring(7);
				File f = new File(getProjectActivity().getLocalFilesDir(), response);
				DebugMessage.println("read from file=" + f.getPath() + ", size=" + f.length(), DebugMessage.MESSAGE);
				// The file is accepted only if it exists and decodes as a bitmap; otherwise
				// photoFile and latency stay unchanged.
				if (f.exists() && !f.isDirectory()) {
					Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
					if (bitmap != null) {
						readLatency(null, null, store[0].latency);
						photoFile = f;
					}
				}
				else
					DebugMessage.println("not found file=" + f.getPath(), DebugMessage.MESSAGE);
			} catch (Exception ex) {
				DebugMessage.println(ex);
			}
		}
	}

	@Override
	public void close() {
		// Clearing imageView makes a preview still being decoded skip setting its bitmap.
		if (imageView != null) {
			imageView.setOnClickListener(null);
	        imageView = null;
		}
		photoFile = null;
		// A pending previous photo is deleted, while the current photo file is only dereferenced
		// and stays on disk.
		if (oldFile != null) {
			if (!oldFile.delete())
				oldFile.deleteOnExit();
			oldFile = null;
		}
	}
}
