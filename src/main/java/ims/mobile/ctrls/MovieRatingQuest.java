/*
 * Lets a respondent record a camera video by handing a project video and an optional mask picture
 * to VideoRecordActivity, then stores the recording as the answer. setProperty fills in the
 * settings, initGUI copies the project files into the temp directory and shows a placeholder
 * image, and a click runs start, which creates an output file and launches the recorder. The
 * result comes back through onActivityResult to setResult, which copies the recording into the
 * local files directory, sets recordFile and shows a thumbnail. recordFile is the shared state:
 * checkCanGo, getAnswersSet and clear read or reset it, readAns restores it from the stored file
 * name, and close deletes the temporary copies.
 */
package ims.mobile.ctrls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import ims.mobile.capi.R;
import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.video_record.VideoRecordActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MovieRatingQuest extends AbstractQuest
        implements View.OnClickListener, ActivityResultListener {
    /**
     * Project paths taken from the file and maskPicture properties; initGUI copies them into
     * videoFile and maskPictureFile.
     */
    private String videoPath, maskPicturePath;

    /**
     * Recorder settings that start sends as intent extras. Any that setProperty never sets keep
     * zero or false.
     */
    private int maxDuration, volume, quality, previewLocation, chooseCamera;
    private long maxFilesize;
    private double previewSize;
    private boolean changeLocation;

    private ImageView imageView;
    /**
     * The kept recording in the local files directory. It is non-null only after setResult has
     * copied a recording or readAns has found the stored file, and it is what checkCanGo and
     * getAnswersSet test.
     */
    private File recordFile = null;
    /**
     * The output file handed to the recorder; setResult copies it and then deletes it.
     */
    private File tempFile = null;
    private File videoFile;
    private File maskPictureFile;

    public MovieRatingQuest(ScreenForm form, MDQuestion question) {
        super(form, question);
    }

    @Override
    public void onClick(View view) {
        // The control is made active on its screen before recording starts.
        if (!isActive())
            getScreen().setActive(this);
        start();
    }

    @Override
    public void initGUI() {
        super.initGUI();
        try {
            // The recorder receives File extras, so the project files are copied out first. A
            // failure is only logged, which can leave videoFile null, and start then reports it.
            videoFile = copyAssets(videoPath);
            if (maskPicturePath != null) {
                maskPictureFile = copyAssets(maskPicturePath);
            }
            imageView = new AppCompatImageView(getProjectActivity());
            Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.movie_rating);
            imageView.setImageBitmap(defaultBitmap);
            addView(imageView);
            setOnClickListener(this);
        } catch (Exception e) {
            DebugMessage.println(e);
        }
    }

    @Override
    public boolean checkCanGo() {
        // A required question cannot be left until a recording exists; an optional one always
        // passes.
        if (isAnswerRequired() && (recordFile == null)) {
            return false;
        }
        return true;
    }

    @Override
    public void clear() {
        // Only the reference is dropped; the copied recording stays in the local files directory.
        recordFile = null;
        if (imageView != null) {
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.movie_rating));
        }
        setChanged();
    }

    private void start() {
        try {
            ProjectActivity activity = getProjectActivity();
            // Each failed check shows a toast and returns before any activity starts: no camera,
            // no temp file could be created, or no copied project video.
            if (!Info.isCameraAvailable(activity)) {
                Toast.makeText(activity, activity.getString(R.string.quest_cameraNotFound), Toast.LENGTH_SHORT).show();
                return;
            }
            tempFile = genTempFile();
            if (tempFile == null) {
                Toast.makeText(activity, activity.getString(R.string.quest_photoWriteProblem), Toast.LENGTH_SHORT).show();
                return;
            }
            // Marked for deletion at exit, so it is removed even if setResult never handles it.
            tempFile.deleteOnExit();
            if (videoFile == null || !videoFile.exists()) {
                Toast.makeText(activity, "Video file not found " + videoPath, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(getProjectActivity(), VideoRecordActivity.class);
            // OUTPUT_PATH is the file the recorder writes to. Durations are in milliseconds and
            // the size limit in bytes, as converted by setMaxDuration and setMaxFilesize, and
            // previewSize is a fraction.
            intent.putExtra("OUTPUT_PATH", tempFile.getPath());
            intent.putExtra("MAX_DURATION", maxDuration);
            intent.putExtra("MAX_FILESIZE", maxFilesize);
            intent.putExtra("QUALITY", quality);
            if (maskPictureFile != null) {
                intent.putExtra("MASK_PICTURE", maskPictureFile);
            }
            intent.putExtra("VIDEO_FILE", videoFile);
            intent.putExtra("PREVIEW_SIZE", previewSize);
            intent.putExtra("CHANGE_LOCATION", changeLocation);
            intent.putExtra("CHOOSE_CAMERA", chooseCamera);
            intent.putExtra("PREVIEW_LOCATION", previewLocation);
            intent.putExtra("VIDEO_VOLUME", volume);
            // The request code passed here is the one onActivityResult checks before calling
            // setResult.
            activity.startQuestIntent(this, intent, ProjectActivity.REQUEST_MOVIRATING);
        } catch (Exception e) {
            DebugMessage.println(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ProjectActivity.REQUEST_MOVIRATING) {
            setResult(resultCode, data);
        }
    }

    public File genTempFile() {
        try {
            File dir = getProjectActivity().getTempDir();
            // The name prefix is RATING, the question id, the user name and the address id, joined
            // and ended by underscores. createTempFile then adds a unique part and .mp4. Any
            // exception yields null, which start reports as a write problem.
            StringBuilder sb = new StringBuilder("RATING");
            sb.append("_");
            sb.append(getQuestion().getQuestId());
            sb.append("_");
            sb.append(getProjectActivity().getUsername());
            sb.append("_");
            sb.append(getProjectActivity().getInterviewView().getAddress().addressId);
            sb.append("_");
            return File.createTempFile(sb.toString(), ".mp4", dir);
        } catch (Exception e) {
            DebugMessage.println(e);
        }
        return null;
    }

    public void setResult(int resultCode, Intent data) {
        InputStream in;
        OutputStream out;
        try {
            // -1 is Activity.RESULT_OK; any other result discards the prepared output file.
            if (resultCode != -1) {
                if (tempFile != null && !tempFile.delete()) {
                    tempFile.deleteOnExit();
                }
                tempFile = null;
            }
            // When no output file is left, the path in the VIDEO_RECORD_RESULT extra is checked.
            // If that file exists, the path of the intent's data URI becomes the source instead.
            if (data != null) {
                if (tempFile == null) {
                    File file = new File(data.getStringExtra("VIDEO_RECORD_RESULT"));
                    if (file.exists()) {
                        tempFile = new File(data.getData().getPath());
                    }
                }
            }
            // With nothing to keep, the answer and the view stay unchanged.
            if (tempFile == null) {
                return;
            }
            if (!getProjectActivity().checkFileDir(getProjectActivity().getLocalFilesDir())) {
                Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.main_noWrite, getProjectActivity().getLocalFilesDir().getPath()), Toast.LENGTH_LONG).show();
                return;
            }
            // The copy keeps the temp file's name, and that name later becomes the stored
            // response.
            File copy = new File(getProjectActivity().getLocalFilesDir(), tempFile.getName());
            out = null;
            in = null;
            try {
                out = new FileOutputStream(copy);
                in = new FileInputStream(tempFile);
                // Copies with a 1 MiB buffer. On failure the partial copy is removed and no answer
                // is set. The finally block deletes the source in every case, including that early
                // return.
                Utils.copy(in, out, new byte[1048576]);
            } catch (Exception e) {
                DebugMessage.println(e);
                if (!copy.delete()) {
                    copy.deleteOnExit();
                }
                return;
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (!tempFile.delete()) {
                    tempFile.deleteOnExit();
                }
            }
            // The recording becomes the answer only after a full copy: the thumbnail is shown,
            // latency is set with no subquestion or answer, and the change is reported.
            recordFile = copy;
            showPic();
            setLatency(null, null);
            setChanged();
            onAfter();
        } catch (Exception e2) {
            DebugMessage.println(e2);
        }
    }

    private void showPic() {
        if (recordFile == null) {
            return;
        }
        // Takes a MINI_KIND frame from the video; if none can be made, the placeholder drawable is
        // shown instead.
        Bitmap bmp = ThumbnailUtils.createVideoThumbnail(recordFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.movie_rating);
        }
        imageView.setImageBitmap(bmp);
    }

    @Override
    public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
        if (recordFile == null) {
            return null;
        }
        MDSetAnswer set = new MDSetAnswer();
        set.code = null;
        set.response = "file://" + recordFile.getName();
        set.time = SystemClock.currentTimeMillis();
        set.latency = getLatency(null, null);
        return new MDSetAnswer[]{set};
    }

    @Override
    protected void readAns() {
        MDSetAnswer[] tab = getStore(getStoreKey());
        if (tab != null && tab.length == 1) {
            try {
                String response = tab[0].response;
                String fileName = response.startsWith("file://") ? response.substring(7) : response;
                File file = new File(getProjectActivity().getLocalFilesDir(), fileName);
                DebugMessage.println("read from file=" + file.getPath(), DebugMessage.MESSAGE);
                if (file.exists() && !file.isDirectory()) {
                    readLatency(null, null, tab[0].latency);
                    recordFile = file;
                    showPic();
                }
            } catch (Exception e) {
                DebugMessage.println(e);
            }
        }
    }

    @Override
    public void setProperty(String name, String value) {
        super.setProperty(name, value);
        // Blank values still reach the superclass but leave this control's settings as they were.
        if (value == null || value.trim().equals("")) {
            return;
        }
        if (name.equals("file")) {
            videoPath = value;
        } else if (name.equals("volume")) {
            volume = Utils.StrToInt(value, 90);
        } else if (name.equals("maxDuration")) {
            setMaxDuration(value);
        } else if (name.equals("maxFilesize")) {
            setMaxFilesize(value);
        } else if (name.equals("quality")) {
            quality = Utils.StrToInt(value, 1);
        } else if (name.equals("maskPicture")) {
            maskPicturePath = value;
        } else if (name.equals("chooseCamera")) {
            chooseCamera = Utils.StrToInt(value, 1);
        } else if (name.equals("changeLocation")) {
            // Any value other than the literal false turns this on, so no or 0 still give true.
            changeLocation = !value.equals("false");
        } else if (name.equals("previewLocation")) {
            previewLocation = Utils.StrToInt(value, 0);
        } else if (name.equals("previewSize")) {
            // Given in percent, so 25 becomes 0.25.
            previewSize = Utils.StrToInt(value, 20) / 100.0;
        }
    }

    private void setMaxFilesize(String filesize) {
        // Converts megabytes to bytes, so 50 gives 52428800.
        maxFilesize = Utils.StrToInt(filesize, 50) * 1024 * 1024L;
    }

    private void setMaxDuration(String maxDuration) {
        // Converts seconds to milliseconds, so 600 (ten minutes) gives 600000.
        this.maxDuration = Utils.StrToInt(maxDuration, 10 * 60) * 1000;
    }

    private File copyAssets(String path) throws IOException {
        // Writes the project file to the temp directory under its base name and marks it for
        // deletion at exit. An IOException is logged, not thrown: if opening fails the result is
        // null, and if a later step fails the partly written file is still returned.
        InputStream in = null;
        OutputStream out = null;
        File file = null;
        try {
            in = getProjectActivity().openProjectFile(path);
            file = new File(getProjectActivity().getTempDir(), getFileName(path));
            file.deleteOnExit();
            out = new FileOutputStream(file);
            copyFile(in, out);
            out.flush();
        } catch (IOException e) {
            DebugMessage.println(e);
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        return file;
    }

    private String getFileName(String filepath) {
        // Cuts at the last separator: "a/b/c.mp4" gives "c.mp4". A backslash is
        // looked for only when there is no slash.
        int fileSepIndex = filepath.lastIndexOf("/");
        if (fileSepIndex == -1) {
            fileSepIndex = filepath.lastIndexOf("\\");
        }
        if (fileSepIndex == -1) {
            return filepath;
        }
        return filepath.substring(fileSepIndex + 1);
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KiB chunks until read returns -1 at end of stream.
        byte[] buff = new byte[1024];
        while (true) {
            int read = in.read(buff);
            if (read != -1) {
                out.write(buff, 0, read);
            } else {
                return;
            }
        }
    }

    @Override
    public void close() {
        // Releases the view and deletes the temporary project video and any leftover recorder
        // output. The kept recording in the local files directory is not deleted.
        if (imageView != null) {
            imageView.setOnClickListener(null);
            imageView = null;
        }
        recordFile = null;
        videoPath = null;

        if (videoFile != null) {
            DebugMessage.println("delete temp video file:" + videoFile);
            if (videoFile.exists() && !videoFile.delete()) {
                videoFile.deleteOnExit();
            }
            videoFile = null;
        }

        if (tempFile != null) {
            DebugMessage.println("delete temp record file:" + tempFile);
            if (tempFile.exists() && !tempFile.delete()) {
                tempFile.deleteOnExit();
            }
            tempFile = null;
        }
    }

}
