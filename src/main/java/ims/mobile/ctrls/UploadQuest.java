package ims.mobile.ctrls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import ims.mobile.capi.R;
import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadQuest extends AbstractQuest implements View.OnClickListener, ActivityResultListener {

    private TextView textView;
    private ImageView imageView;

    /**
     * Local copy that currently holds the answer; null when nothing is attached. checkCanGo,
     * onMeasure and getAnswersSet all read it.
     */
    private File file = null;
    /**
     * Previous valid file, saved by startIntent before the chooser opens. setFile either restores
     * it as file or deletes it, and close deletes whatever is still held here.
     */
    private File oldFile = null;

    /**
     * Size limit in megabytes, compared against bytes after multiplying by 1048576. The default of
     * -1, like zero, disables the check.
     */
    private long maxFileSize = -1;
    /**
     * Chooses both the MIME filter passed to the chooser and whether the control shows an image
     * preview or a text label.
     */
    private FileType fileType = FileType.IMAGE;

    public UploadQuest(ScreenForm screen, MDQuestion question) {
        super(screen, question);
    }

    /**
     * An empty fileType falls back to IMAGE. An unmatched one makes FileType.getEnum throw
     * IllegalArgumentException, which reaches the caller. The non-image branches of setFile and
     * readAns use textView, which initGUI creates only in non-image mode, so the type set here
     * should not change after initGUI.
     */
    @Override
    public void setProperty(String key, String value) {
        super.setProperty(key, value);
        if (key.equals("fileType")) {
            if (Utils.isEmpty(value)) {
                fileType = FileType.IMAGE;
            } else {
                fileType = FileType.getEnum(value);
            }
        } else if (key.equals("maxFileSize")) {
            maxFileSize = Utils.StrToLong(value);
        }
    }

    private boolean isImage() {
        return fileType == FileType.IMAGE;
    }

    /**
     * Only a pending oldFile is deleted; the current file stays on disk. deleteOnExit is the
     * fallback when immediate deletion fails.
     */
    @Override
    public void close() {
        if (imageView != null) {
            imageView.setOnClickListener(null);
            imageView = null;
        }
        file = null;
        if (oldFile != null) {
            if (!oldFile.delete()) {
                oldFile.deleteOnExit();
            }
            oldFile = null;
        }
    }

    /**
     * A tap first makes this the screen's active question if it is not already, then opens the
     * chooser through startIntent.
     */
    @Override
    public void onClick(View view) {
        if (!isActive()) {
            getScreen().setActive(this);
        }
        startIntent();
    }

    /**
     * Builds exactly one of the two views: an ImageView with the attachment placeholder for
     * images, or a TextView with the upload label and icon for every other type.
     */
    @Override
    public void initGUI() {
        super.initGUI();
        if (isImage()) {
            imageView = new AppCompatImageView(getProjectActivity());
            imageView.setImageResource(R.drawable.attachment);
            addView(imageView);
        } else {
            textView = new TextView(getProjectActivity());
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setText(getProjectActivity().getString(R.string.quest_upload));
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.attachment, 0, 0, 0);
            addView(textView);
        }
        // The click listener is registered on the control itself rather than on the inner view.
        this.setOnClickListener(this);
    }

    /**
     * A required question passes only with an existing, non-empty file; an optional one always
     * passes.
     */
    @Override
    public boolean checkCanGo() {
        if (isAnswerRequired()) {
            return isFileValid(file);
        } else {
            return true;
        }
    }

    /**
     * Null, missing and zero-length files all count as invalid. The same test decides restores,
     * size checks, preview drawing and navigation.
     */
    private boolean isFileValid(File file) {
        DebugMessage.println("file " + file + (file == null ? null : (!file.exists() ? " not exists" : (" size:" + file.length()))));
        return (file != null && file.exists() && file.length() > 0);
    }

    /**
     * Forgets the file and resets the placeholder icon or label, but leaves the copy on disk.
     */
    @Override
    public void clear() {
        file = null;
        if (imageView != null) {
            imageView.setImageResource(R.drawable.attachment);
        }
        if (textView != null) {
            textView.setText(getProjectActivity().getString(R.string.quest_upload));
        }
        setChanged();
    }

    /**
     * A valid current file is remembered in oldFile before anything else, so setFile can restore
     * it if the new pick is cancelled or unusable.
     */
    private void startIntent() {
        try {
            ProjectActivity activity = getProjectActivity();
            if (isFileValid(file)) {
                oldFile = file;
            }
            // Without a writable local files directory the copy in setFile could not be created,
            // so the chooser is not opened and a toast names the directory.
            if (!getProjectActivity().checkFileDir(getProjectActivity().getLocalFilesDir())) {
                String message = getProjectActivity().getString(R.string.main_noWrite, getProjectActivity().getLocalFilesDir().getPath());
                Toast.makeText(getProjectActivity(), message, Toast.LENGTH_LONG).show();
                return;
            }
            String mime_type = fileType.toString();
            //Creating an intent for file chooser
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(mime_type);
            //Only return URIs that reference locally accessible data
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // A second, vendor-specific pick action carrying the same MIME type under its own
            // extra key. It is used only if some installed activity resolves it.
            Intent samsungIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            samsungIntent.putExtra("CONTENT_TYPE", mime_type);
            samsungIntent.addCategory(Intent.CATEGORY_OPENABLE);

            Intent chooserIntent;
            // When that action resolves, it leads the chooser and the standard GET_CONTENT intent
            // is offered next to it; otherwise the chooser wraps GET_CONTENT alone.
            if (getProjectActivity().getPackageManager().resolveActivity(samsungIntent, 0) != null) {
                // it is device with samsung file manager
                DebugMessage.println("SAMSUNG Intent", DebugMessage.INFO);
                chooserIntent = Intent.createChooser(samsungIntent, "Upload");
                // add GET_CONTENT
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
            } else {
                chooserIntent = Intent.createChooser(intent, "Upload");
            }

            // The result comes back through onActivityResult under REQUEST_UPLOAD.
            activity.startQuestIntent(this, chooserIntent, ProjectActivity.REQUEST_UPLOAD);
        } catch (Exception ex) {
            // Failures while building or launching the chooser are only logged, and oldFile may
            // already have been set by then.
            DebugMessage.println(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_UPLOAD results are handled; other request codes are ignored.
        if (requestCode == ProjectActivity.REQUEST_UPLOAD) {
            setFile(resultCode, data);
        }
    }


    /*
     * this method builds the local target file for an upload
     */

    private File prepareFile(String fileName) {
        // Example: innerId 12, address 345 and picked name photo.jpg give UPLOAD_12_345_photo.jpg
        // in the local files directory. Picking the same name again targets the same path and
        // overwrites it.
        fileName = getFileMask() + fileName;
        return new File(getProjectActivity().getLocalFilesDir(), fileName);
    }

    /**
     * The prefix ties a copy to one question and one interview address. setFile and readAns strip
     * it again to show the bare name.
     */
    private String getFileMask() {
        return "UPLOAD_" + getQuestion().getInnerId() + "_" + getProjectActivity().getInterviewView().getAddress().addressId + "_";
    }

    /**
     * Derives a bare file name in this order: the provider's display name for content URIs, then a
     * name built from the MIME subtype, then the last segment of the URI path, with file as the
     * final fallback.
     */
    private String getFileName(Uri uri) {
        String fileName = null;
        String mime_type = null;
        //if uri is content
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getProjectActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Every column of the first row is logged to show what the provider returned.
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        DebugMessage.println(i + " " + cursor.getColumnName(i) + ":" + cursor.getString(i));
                    }
                    int i = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (i != -1) {
                        fileName = cursor.getString(i);
                    }
                    i = cursor.getColumnIndex("mime_type");
                    if (i != -1) {
                        mime_type = cursor.getString(i);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Example: with no display name, mime_type image/png gives file.png; with no usable
            // MIME type the name is file.
            if (fileName == null) {
                int pos = mime_type != null ? mime_type.indexOf("/") : -1;
                if (pos != -1) {
                    fileName = "file." + mime_type.substring(pos + 1);
                } else {
                    fileName = "file";
                }
            }
        }
        //if the uri is not content
        if (fileName == null) {
            // Non-content URIs, such as file URIs, use their path.
            fileName = uri.getPath();
        }
        // Keeps only the part after the last slash, so neither a display name nor a path can add
        // subdirectories under the local files directory.
        int cut = fileName.lastIndexOf('/');
        if (cut != -1) {
            fileName = fileName.substring(cut + 1);
        }
        // A path that ends in a slash leaves an empty name here.
        if (fileName.isEmpty()) {
            fileName = "file";
        }
        return fileName;
    }

    /*
     * this method loads file to local folder
     * */
    private void setFile(int resultCode, Intent data) {
        // Handles the chooser result in order: copy the picked content, fall back to oldFile if
        // the copy is unusable or too big, delete whichever file was superseded, then refresh the
        // view and notify. copying is true only while the copy runs, which tells the catch block
        // that a partial target file may exist.
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean copying = false;

        try {
            DebugMessage.println("resultCode:" + resultCode + " data:" + data);
            // Any result other than RESULT_OK discards the current file, unless it is the one kept
            // as oldFile, which is restored below.
            if (resultCode != Activity.RESULT_OK) {
                if (file != null && file != oldFile) {
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                }
                file = null;
            }

            String fileName = null;
            //the selected file from the file chooser is a uri
            if (data != null) {
                Uri fileUri = data.getData();
                fileName = getFileName(fileUri);
                DebugMessage.println("fileName:" + fileName + " uri:"+fileUri.toString());
                // Set before prepareFile, so a failure while opening either stream or copying also
                // removes the target and falls back to oldFile.
                copying = true;
                file = prepareFile(fileName);
                // The target is created before the source is opened, so a source that cannot be
                // opened leaves an empty target for the catch block to delete. The copy itself
                // runs in 1024-byte chunks through Utils.copy.
                outputStream = new FileOutputStream(file);
                inputStream = getProjectActivity().getContentResolver().openInputStream(fileUri);
                byte[] buffer = new byte[1024];
                Utils.copy(inputStream, outputStream, buffer);
                copying = false;
            }

            // Reached with file null after a cancel, or with a copy that came out empty.
            if (!isFileValid(file) && isFileValid(oldFile)) {
                // if old file was exist - use old file
                file = oldFile;
                oldFile = null;
                DebugMessage.println("File canceled (code:" + resultCode + ") or missing - restore oldFile:" + oldFile);
            }

            if (isFileValid(file)) {
                // Example: maxFileSize 5 allows up to 5 * 1048576 = 5242880 bytes. A 6000000-byte
                // copy is rejected, deleted unless it is the old file itself, and replaced by
                // oldFile, which may be null.
                if (maxFileSize > 0 && file.length() > (maxFileSize * 1048576L)) {
                    getProjectActivity().showToastInUiThread(R.string.quest_uploadTooBig, Toast.LENGTH_LONG, maxFileSize);
                    DebugMessage.println("File too big, maxFileSize:" + (maxFileSize * 1048576L) + " file.length:" + file.length() + " - restore oldFile:" + oldFile);

                    if (!file.equals(oldFile) && !file.delete()) {
                        file.deleteOnExit();
                    }
                    file = oldFile;
                    oldFile = null;
                }
            }

            // Any previous file still held here has been superseded by an accepted new file; a copy
            // of the same pick has the old file's path and is that new file, so it is kept.
            if (oldFile != null) // we have already checked file complete
            {
                if (!oldFile.equals(file) && !oldFile.delete()) {
                    oldFile.deleteOnExit();
                }
                oldFile = null;
            }

            // Display and notification happen only for a valid file; otherwise file may be null
            // here and the user is asked to try again.
            if (isFileValid(file)) {
                if (isImage()) {
                    // Resetting lastWidth forces the next onMeasure to call showPic even when the
                    // width has not changed.
                    lastWidth = 0;
                    requestLayout();
                } else {
                    String shownName = file.getName();
                    // The prefix from getFileMask is hidden so the label shows the name as picked.
                    if (shownName.startsWith(getFileMask())) {
                        shownName = shownName.substring(getFileMask().length());
                    }
                    textView.setText(shownName);
                }

                // Latency, the change flag and onAfter are updated only once a valid file is in
                // place.
                setLatency(null, null);
                setChanged();
                onAfter();
            } else {
                getProjectActivity().showToastInUiThread(R.string.quest_uploadTryAgain, Toast.LENGTH_LONG);
            }
        } catch (Exception ex) {
            DebugMessage.println(ex);
            // Only a failure during the copy touches the files. The partial target is deleted
            // unless it shares the old file's path, and file reverts to oldFile when that is still
            // valid.
            if (copying) {
                if (file != null && !file.equals(oldFile) && !file.delete()) {
                    file.deleteOnExit();
                }
                file = isFileValid(oldFile) ? oldFile : null;
                oldFile = null;
            }
            Toast.makeText(getProjectActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // Both streams are closed whether the copy succeeded or not, and errors on close are
            // ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // nothing
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // nothing
                }
            }
        }
    }

    /**
     * Width the current preview was drawn for. Zero means none has been drawn, so the next measure
     * draws it.
     */
    private int lastWidth;

    /**
     * The preview is redrawn only when the measured width differs from the last one, so repeated
     * layout passes do not decode the image again. Non-image types and an invalid file draw
     * nothing.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isFileValid(file) && isImage()) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            if (width != lastWidth) {
                showPic(width);
                lastWidth = width;
            }
        }
    }

    /*
     * this method displays the file in form if it is image
     * */
    private void showPic(final int width) {
        // The dialog stays up until the background decode ends and is dismissed on both the
        // success path and the error path.
        final ProgressDialog progressDialog = new ProgressDialog(getProjectActivity());
        progressDialog.setMessage(getProjectActivity().getString(R.string.target_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();

        // Decoding and scaling run off the UI thread; only the final setImageBitmap is posted
        // back.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    // The value is -1 when the file has no orientation tag, which skips rotation
                    // below.
                    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                    int viewWidth = width;

                    final BitmapFactory.Options opt = new BitmapFactory.Options();
                    // A bounds-only first pass fills outWidth and outHeight without allocating
                    // pixels, so inSampleSize can be chosen from the view width before the real
                    // decode.
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                    opt.inJustDecodeBounds = false;
                    opt.inSampleSize = Utils.calculateInSampleSize(opt, viewWidth, -1);
                    final Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);

                    int imageHeight, imageWidth;
                    // After the second decode these hold the sampled bitmap's size, so the scale
                    // is computed against the bitmap actually decoded.
                    imageWidth = opt.outWidth;
                    imageHeight = opt.outHeight;
                    float scaleValue = (1.0f * viewWidth) / imageWidth;

                    // After a 90 or 270 degree turn the bitmap's height becomes the displayed
                    // width, so the scale is taken from the height instead.
                    if ((rotation == ExifInterface.ORIENTATION_ROTATE_90) || (rotation == ExifInterface.ORIENTATION_ROTATE_270)) {
                        // rotated image
                        scaleValue = (1.0f * viewWidth) / imageHeight;
                    }

                    // Example: a view of 1080 with a decoded width of 2000 gives 0.54; a decoded
                    // width of 800 gives 1.35, which is capped to 0.999 so the preview is never
                    // enlarged.
                    if (scaleValue > 1) {
                        scaleValue = 0.999f; // no scale!
                    }

                    Matrix mtx = new Matrix();

                    // Orientation values other than the three rotations leave degree at 0.
                    if (rotation > 0) {
                        float degree = 0;
                        switch (rotation) {
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                degree = 180;
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_90:
                                degree = 90;
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:
                                degree = 270;
                                break;
                        }
                        mtx.postRotate(degree);
                    }

                    // postScale after postRotate applies the scale to the already rotated image.
                    mtx.postScale(scaleValue, scaleValue);

                    // The full decoded area is transformed by the matrix into a rotated and scaled
                    // copy, and the intermediate bitmap is then recycled.
                    final Bitmap retBm = Bitmap.createBitmap(bm, 0, 0, opt.outWidth, opt.outHeight, mtx, true);
                    bm.recycle();

                    // The view is changed only on the UI thread. imageView is checked again
                    // because close may have cleared it in the meantime.
                    getProjectActivity().post(new Runnable() {
                        @Override
                        public void run() {
                            if (imageView != null) {
                                imageView.setImageBitmap(retBm);
                            }
                        }
                    });

                } catch (Throwable t) {
                    try {
                        DebugMessage.println(t);
                        getProjectActivity().showToastInUiThread(R.string.quest_photoLoadError, Toast.LENGTH_SHORT);
                    } finally {
                        progressDialog.dismiss();
                    }
                    return;
                }
                progressDialog.dismiss();
            }
        });

        thread.start();

    }

    @Override
    public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
        if (file == null) {
            return null;
        }
        MDSetAnswer asw = new MDSetAnswer();
        asw.code = null;
        asw.response = "file://" + file.getName();
        asw.time = SystemClock.currentTimeMillis();

        asw.latency = getLatency(null, null);

        return new MDSetAnswer[]{asw};
    }

    /**
     * Expects exactly one stored answer; anything else leaves the control empty. A name whose file
     * no longer exists, or that is a directory, is also ignored.
     */
    @Override
    protected void readAns() {
        MDSetAnswer[] s = getStore(getStoreKey());
        if ((s == null) || (s.length != 1)) {
            return;
        }
        try {
            String name = s[0].response;
            if (name.startsWith("file://")) {
                name = name.substring(7);
            }
            File file = new File(getProjectActivity().getLocalFilesDir(), name);
            DebugMessage.println("read from file=" + file.getPath(), DebugMessage.MESSAGE);

            if (file.exists() && !file.isDirectory()) {
                readLatency(null, null, s[0].latency);
                this.file = file;
                // Image mode needs nothing here: lastWidth starts at 0, so the next onMeasure
                // draws the preview of the restored file.
                if (!isImage()) {
                    if (name.startsWith(getFileMask())) {
                        name = name.substring(getFileMask().length());
                    }
                    textView.setText(name);
                }
            }
        } catch (Exception ex) {
            DebugMessage.println(ex);
        }
    }

    /**
     * Maps the fileType property to the MIME pattern that toString returns.
     */
    private enum FileType {
        ALL("*/*"),
        FILES("file/*"),
        IMAGE("image/*"),
        AUDIO("audio/*"),
        VIDEO("video/*"),
        TEXT("text/*");

        private String type;

        private FileType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return this.type;
        }

        /**
         * Matching is case-insensitive. all and files are matched by name because neither is a
         * prefix of its own pattern; every other value must be a prefix of a pattern, tried in
         * declaration order. Example: Audio becomes audio and matches AUDIO, while img matches
         * nothing and throws IllegalArgumentException.
         */
        public static FileType getEnum(String value) {
            String lw = value.toLowerCase();
            if (lw.equals("all")) {
                return ALL;
            }
            if (lw.equals("files")) {
                return FILES;
            }
            for (FileType fileType : values()) {
                if (fileType.type.startsWith(lw)) {
                    return fileType;
                }
            }
            throw new IllegalArgumentException();
        }
    }

}
