/*
 * Records camera video while a given video file plays full-screen, with a small live camera
 * preview pinned to one corner. onCreate reads the intent extras, opens a camera facing the
 * requested side, sizes and places the preview, then loads the playback video. Once playback is
 * prepared, recording starts; when playback completes, recording stops and the activity finishes
 * with the output path in its result intent. The recording and paused flags are shared by the
 * button handler, the lifecycle callbacks and the media listeners. The camera is unlocked for the
 * MediaRecorder in prepareMediaRecorder and locked again in releaseMediaRecorder.
 */
package ims.mobile.common.video_record;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoRecordActivity extends Activity implements View.OnClickListener {

    /**
     * Values for the CHOOSE_CAMERA extra. Only CAMERA_MANUAL leaves the switch-camera button
     * visible, and any value other than CAMERA_BACK selects the front camera.
     */
    public static final int CAMERA_MANUAL = 0;

    public static final int CAMERA_FRONT = 1;

    public static final int CAMERA_BACK = 2;

    /**
     * Result extra that carries outputFilePath; stopRecording sets it whenever it finishes the
     * activity, on both success and cancel.
     */
    public static final String VIDEO_RECORD_RESULT = "VIDEO_RECORD_RESULT";

    public static final String CHOOSE_CAMERA = "CHOOSE_CAMERA";

    /**
     * The only required extra: a File to play back. If it is absent or does not exist, onCreate
     * shows an error and finishes.
     */
    public static final String VIDEO_FILE = "VIDEO_FILE";

    /**
     * Playback volume as a percentage, divided by 100 before it is passed to
     * MediaPlayer.setVolume.
     */
    public static final String VIDEO_VOLUME = "VIDEO_VOLUME";

    public static final String MASK_PICTURE = "MASK_PICTURE";

    public static final String CHANGE_LOCATION = "CHANGE_LOCATION";

    public static final String PREVIEW_LOCATION = "PREVIEW_LOCATION";

    public static final String PREVIEW_SIZE = "PREVIEW_SIZE";

    public static final String OUTPUT_PATH = "OUTPUT_PATH";

    /**
     * Passed to MediaRecorder.setMaxDuration, so it is in milliseconds; MAX_FILESIZE below is in
     * bytes for setMaxFileSize.
     */
    public static final String MAX_DURATION = "MAX_DURATION";

    public static final String MAX_FILESIZE = "MAX_FILESIZE";

    /**
     * A CamcorderProfile quality constant; getRecorderProfile falls back to QUALITY_HIGH when the
     * chosen camera lacks it.
     */
    public static final String QUALITY = "QUALITY";

    public static final String SNAPSHOT_PATH = "SNAPSHOT_PATH";

    /**
     * Corner codes that the SwitchLocation button cycles through in order: top-right,
     * bottom-right, bottom-left, top-left, then back to 0.
     */
    public static final int LOCATION_TOP_RIGHT = 0;
    public static final int LOCATION_BOTTOM_RIGHT = 1;
    public static final int LOCATION_BOTTOM_LEFT = 2;
    public static final int LOCATION_TOP_LEFT = 3;

    private boolean landscape;

    private Button recordButton;

    /**
     * Currently open camera; set to null by releaseCamera in onPause and reopened in onResume.
     */
    private Camera mCamera;

    private CameraPreview mPreview;

    private ImageButton switchCamera;

    private ImageButton switchLocation;

    private VideoView videoView;

    private File videoFile;

    private File maskPicture;

    /**
     * Index of the open camera, used for the profile lookup and for orientation info.
     */
    private int cameraId;

    private int choosenCamera = 0;

    private int previewLocation = LOCATION_TOP_RIGHT;

    /**
     * Fraction of the display applied to the preview's width and height; 0.2 of a 1920-pixel width
     * gives a 384-pixel-wide preview.
     */
    private double previewSize = 0.2;

    private boolean canChangeLocation = true;

    private MediaRecorder mediaRecorder;

    /**
     * Chosen each time a camera is opened; it drives the recorder settings and the preview's
     * aspect ratio.
     */
    private CamcorderProfile camcorderProfile;

    private String outputFilePath = Environment.getExternalStorageDirectory().getPath() + "/cadas/temp/temp_video.mp4";

    /**
     * 600000 ms is ten minutes.
     */
    private int maxDuration = 600000;

    /**
     * 50 MiB, which is 52,428,800 bytes.
     */
    private long maxFileSize = 1024 * 1024 * 50;

    private int quality = CamcorderProfile.QUALITY_HIGH;

    private int volume = -1;

    /**
     * True from startRecording until stopRecording; it makes a second start or stop a no-op.
     */
    private boolean recording = false;

    /**
     * Meaningful only while recording; stopRecording resets it.
     */
    private boolean paused = false;

    /**
     * Selects which facing getCameraInstance opens; chooseCamera sets it and switchCamera flips
     * it.
     */
    private boolean frontCamera = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.video_rating);
        try {
            if ((recordButton = (Button) findViewById(R.id.RecordButton)) != null)
                recordButton.setOnClickListener(this);
            if ((switchCamera = (ImageButton) findViewById(R.id.SwitchCamera)) != null)
                switchCamera.setOnClickListener(this);
            if ((switchLocation = (ImageButton) findViewById(R.id.SwitchLocation)) != null)
                switchLocation.setOnClickListener(this);

            // Runs after the buttons are looked up because it hides them according to the extras;
            // its FileNotFoundException lands in the catch below and closes the activity.
            getIntentParameters();

            // The camera is opened before changeLayout because opening it sets camcorderProfile,
            // which changeLayout uses for the preview's aspect ratio. If no camera matches,
            // mCamera stays null, and recording later fails to prepare and finishes the activity.
            mCamera = getCameraInstance();
            changeLayout();
            mPreview = new CameraPreview(this, mCamera);
            // the preview does not exist yet while the intent parameters are read
            if (maskPicture != null) {
                mPreview.setMaskPicture(maskPicture);
            }

            ViewGroup preview = (ViewGroup) findViewById(R.id.cameraPreview);
            preview.addView(mPreview);

            // Runs last because playback preparation triggers startRecording, which needs the
            // camera and the preview in place.
            initVideo();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            DebugMessage.println(e);
            finish();
        }
    }

    private void initVideo() {
        videoView = (VideoView) findViewById(R.id.videoPlayback);
        videoView.setVideoPath(videoFile.getPath());

        // Non-cancelable, so the user cannot interact until the video is prepared or fails.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.quest_video_loadingVideo));
        pd.show();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                pd.dismiss();
                DebugMessage.println("playing:" + mp.isPlaying());
                // -1 means the player's volume is left unchanged; otherwise it is a percentage.
                if (volume != -1) {
                    mp.setVolume(volume / 100f, volume / 100f);
                }
                // Recording is started before playback begins, so the recording spans the whole
                // video.
                startRecording();
                videoView.start();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                pd.dismiss();
                // Returning false leaves the error to VideoView's own handling.
                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end of the video counts as success: RESULT_OK, and the activity
                // finishes.
                stopRecording(true, true);
            }
        });
    }

    private void getIntentParameters() throws FileNotFoundException {
        // Each extra replaces its field's default only when its key is present.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(OUTPUT_PATH)) {
                outputFilePath = getIntent().getExtras().getString(OUTPUT_PATH);
            }
            if (getIntent().getExtras().containsKey(MAX_DURATION)) {
                maxDuration = getIntent().getExtras().getInt(MAX_DURATION);
            }
            if (getIntent().getExtras().containsKey(MAX_FILESIZE)) {
                maxFileSize = getIntent().getExtras().getLong(MAX_FILESIZE);
            }
            if (getIntent().getExtras().containsKey(QUALITY)) {
                quality = getIntent().getExtras().getInt(QUALITY);
            }
            if (getIntent().getExtras().containsKey(MASK_PICTURE)) {
                maskPicture = (File) getIntent().getExtras().getSerializable(MASK_PICTURE);
            }
            if (getIntent().getExtras().containsKey(CHOOSE_CAMERA)) {
                choosenCamera = getIntent().getExtras().getInt(CHOOSE_CAMERA);
            }
            if (getIntent().getExtras().containsKey(VIDEO_FILE)) {
                videoFile = (File) getIntent().getExtras().getSerializable(VIDEO_FILE);
            }
            if (getIntent().getExtras().containsKey(PREVIEW_LOCATION)) {
                previewLocation = getIntent().getExtras().getInt(PREVIEW_LOCATION);
            }
            if (getIntent().getExtras().containsKey(PREVIEW_SIZE)) {
                previewSize = getIntent().getExtras().getDouble(PREVIEW_SIZE);
            }
            if (getIntent().getExtras().containsKey(CHANGE_LOCATION)) {
                canChangeLocation = getIntent().getExtras().getBoolean(CHANGE_LOCATION);
            }
            if (getIntent().getExtras().containsKey(VIDEO_VOLUME)) {
                volume = getIntent().getExtras().getInt(VIDEO_VOLUME);
            }
        }
        // Runs even without extras; the default choosenCamera of 0 is CAMERA_MANUAL, which means
        // front camera with the switch button shown.
        chooseCamera(choosenCamera);
        switchLocation.setVisibility(canChangeLocation ? View.VISIBLE : View.GONE);

        // The message names the missing key through a formatted string resource.
        if (videoFile == null || !videoFile.exists()) {
            throw new FileNotFoundException(getString(R.string.quest_video_fileNotFound, "VIDEO_FILE"));
        }
    }

    private File copyResource(String path) {
        {
            DebugMessage.println("Copy resource");
            InputStream in = null;
            OutputStream out = null;
            try {

                in = getResources().getAssets().open("bunny.flv");
                File outFile = new File(path);
                out = new FileOutputStream(outFile);
                Utils.copy(in, out, new byte[1024]);
                out.flush();

                return outFile;

            } catch (IOException e) {
                DebugMessage.println(e);

            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }

    private void chooseCamera(int c) {
        // CAMERA_FRONT gives true with the button hidden, CAMERA_BACK gives false with it hidden,
        // and CAMERA_MANUAL gives true with it visible.
        frontCamera = c != CAMERA_BACK;
        if (c != CAMERA_MANUAL && switchCamera != null) {
            switchCamera.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.RecordButton) {
            // While recording, Record toggles between pause and resume; otherwise it starts a new
            // recording.
            if (recording) {
                // Pause keeps the recorder and its file, so Record goes on in the same recording.
                if (paused) {
                    mediaRecorder.resume();
                } else {
                    mediaRecorder.pause();
                }
                paused = !paused;
                recordButton.setText(paused ? R.string.quest_video_record : R.string.quest_video_pause);
            } else {
                startRecording();
            }
        } else if (v.getId() == R.id.SwitchCamera) {
            switchCamera();
        } else if (v.getId() == R.id.SwitchLocation) {
            previewLocation++;
            // Wraps the index, so a press at 3 gives 4 and then resets to 0.
            if (previewLocation > 3) previewLocation = 0;
            DebugMessage.println("location:" + previewLocation);
            // The preview container's existing layout params are changed in place, and
            // requestLayout makes the new rules take effect.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((FrameLayout) findViewById(R.id.cameraPreview)).getLayoutParams();
            changePreviewLocation(lp);
            mPreview.requestLayout();
        }
    }

    private void switchCamera() {
        frontCamera = !frontCamera;
        // The recording stops without finishing, which releases the recorder and relocks the
        // camera before the camera is replaced. The video is then rewound so the new recording
        // lines up with its start, and recording begins again to the same outputFilePath.
        stopRecording(false, false);
        refreshCamera();
        videoView.seekTo(0);
        startRecording();
    }

    private void refreshCamera() {
        // getCameraInstance releases any current camera before it opens the newly selected one.
        mCamera = getCameraInstance();
        mPreview.refreshCamera(mCamera, true);
        mPreview.requestLayout();
        mPreview.invalidate();
    }

    private void startRecording() {
        if (!recording) {
            // On failure the activity finishes without setResult, so the caller gets the default
            // RESULT_CANCELED.
            if (!prepareMediaRecorder()) {
                Toast.makeText(VideoRecordActivity.this, "Fail in preparing MediaRecorder", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            recording = true;
            // start is posted to the UI thread. If it throws, the flag is cleared and the recorder
            // is released, which also relocks the camera.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaRecorder.start();
                        if (recordButton != null) {
                            recordButton.setText(R.string.quest_video_pause);
                        }
                        DebugMessage.println("Start");
                    } catch (Throwable t) {
                        DebugMessage.println(t);
                        recording = false;
                        releaseMediaRecorder();
                    }
                }
            });
        } else {
            DebugMessage.println("Record already started", DebugMessage.ERROR);
        }
    }

    private void stopRecording(boolean success, boolean finished) {
        // The guard makes a repeated stop harmless, for example when a size limit and playback
        // completion both fire.
        if (recording) {
            recording = false;
            paused = false;
            if (recordButton != null) {
                recordButton.setText(R.string.quest_video_record);
            }
            try {
                DebugMessage.println("Stop - finished:" + success + " close:" + finished);
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded; it
                // is only logged so that cleanup and the result still happen.
                mediaRecorder.stop();

            } catch (Throwable t) {
                DebugMessage.println(t);
            }
            releaseMediaRecorder();
            if (finished) {
                DebugMessage.println("closing");
                // The result is the launching intent with VIDEO_RECORD_RESULT added, so the caller
                // also gets its own extras back.
                Intent i = getIntent();
                i.putExtra(VIDEO_RECORD_RESULT, outputFilePath);
                setResult(success ? RESULT_OK : RESULT_CANCELED, i);
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugMessage.println("onPause:" + (mCamera == null));
        // Must run before releaseCamera, because releaseMediaRecorder calls mCamera.lock() and
        // needs the camera still open.
        stopRecording(false, false);
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugMessage.println("onResume:" + (mCamera == null));
        // On first launch the camera was opened in onCreate, so nothing happens here. After a
        // pause the camera is reopened but recording is not restarted; Record must be pressed
        // again.
        if (mCamera == null) {
            refreshCamera();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLayout();
        mPreview.setNeedValidate();
    }

    @Override
    public void onBackPressed() {
        // Back while recording stops and finishes with RESULT_CANCELED, though the output path is
        // still returned.
        if (recording) {
            stopRecording(false, true);
        } else {
            super.onBackPressed();
        }
    }

    public boolean isLandscape() {
        return landscape;
    }

    private void changeLayout() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        landscape = true;

        DebugMessage.println("rotation:" + String.valueOf(rotation) + " isLandscape:" + landscape);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.cameraPreview).getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        // The starting size is overwritten by getDisplaySize, which fills in the full display
        // size.
        Point displaySize = new Point(lp.width, lp.height);
        getDisplaySize(display, displaySize);

        if (camcorderProfile != null) {
            // The preview height follows the recording aspect ratio rather than the screen's. For
            // a 1920x1080 display and a 1280x720 profile, the factor is 0.5625, y is 1080, and at
            // 0.2 the preview is 384x216.
            double factor = (double) camcorderProfile.videoFrameHeight * 1. / camcorderProfile.videoFrameWidth;
            displaySize.y = (int) Math.round((double) displaySize.x * factor);
        }

        lp.width = (int) Math.round(displaySize.x * previewSize);
        lp.height = (int) Math.round(displaySize.y * previewSize);
        changePreviewLocation(lp);
    }

    private void changePreviewLocation(RelativeLayout.LayoutParams lp) {
        // TRUE sets a rule and 0 clears it; all four rules are written on every call, so the
        // previous corner's alignment never lingers.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, previewLocation == LOCATION_BOTTOM_LEFT || previewLocation == LOCATION_BOTTOM_RIGHT ? RelativeLayout.TRUE : 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, (previewLocation == LOCATION_TOP_LEFT || previewLocation == LOCATION_TOP_RIGHT) ? RelativeLayout.TRUE : 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, (previewLocation == LOCATION_TOP_RIGHT || previewLocation == LOCATION_BOTTOM_RIGHT) ? RelativeLayout.TRUE : 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, (previewLocation == LOCATION_TOP_LEFT || previewLocation == LOCATION_BOTTOM_LEFT) ? RelativeLayout.TRUE : 0);
    }

    private void getDisplaySize(Display display, Point point) {
        display.getSize(point);
    }

    public Camera getCameraInstance() {
        // get Camera instance
        Camera c = null;
        try {
            int number = Camera.getNumberOfCameras();
            // The first camera whose facing matches frontCamera is opened; the condition skips
            // cameras that face the other way.
            for (int i = 0; i < number; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (!frontCamera && (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                        || frontCamera && (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    continue;
                }
                cameraId = i;
                if (mCamera != null) {
                    // The held camera is released first, since Camera.open fails on a camera
                    // already in use.
                    releaseCamera();
                }
                c = Camera.open(i); // attempt to get a Camera instance
                camcorderProfile = getRecorderProfile();
                break;
            }
        } catch (Exception e) {
            // Failures such as Camera.open throwing are shown to the user, and null is returned.
            // If no camera matches, cameraId and camcorderProfile stay unchanged.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        DebugMessage.println("Camera " + (c != null ? "" : "not ") + "found; front:" + frontCamera);
        return c; // returns null if camera is unavailable
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }
    }

    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset(); // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            // This relies on mCamera being non-null, which is why callers release the recorder
            // before the camera.
            mCamera.lock(); // lock camera for later use
        }
    }

    private boolean prepareMediaRecorder() {
        try {
            mediaRecorder = new MediaRecorder();

            // Step 1: Unlock and set camera to MediaRecorder
            mCamera.unlock();
            mediaRecorder.setCamera(mCamera);
            // MediaRecorder requires the sources to be set before setProfile, the output file
            // after it, and prepare last.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Step 2: Use CamcorderProfile
            DebugMessage.println(camcorderProfile.videoFrameWidth + "x" + camcorderProfile.videoFrameHeight);
            mediaRecorder.setProfile(camcorderProfile);

            // Step 3: Set output file
            mediaRecorder.setOutputFile(outputFilePath);

            // Step 4: Set limits
            mediaRecorder.setMaxDuration(maxDuration);
            mediaRecorder.setMaxFileSize(maxFileSize);

            // Step 5: Set the orientation hint
            mediaRecorder.setOrientationHint(getCameraOrientation(false));

            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    DebugMessage.println("what:" + what + " extra:" + extra);
                    // Hitting either limit counts as a successful recording and closes the
                    // activity with RESULT_OK.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        Toast.makeText(VideoRecordActivity.this, R.string.quest_video_limitDuration, Toast.LENGTH_LONG).show();
                        stopRecording(true, true);
                    } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        Toast.makeText(VideoRecordActivity.this, R.string.quest_video_limitSize, Toast.LENGTH_LONG).show();
                        stopRecording(true, true);
                    }
                }
            });

            // Step 6: Prepare configured MediaRecorder
            try {
                mediaRecorder.prepare();
            } catch (IllegalStateException e) {
                releaseMediaRecorder();
                return false;
            } catch (IOException e) {
                releaseMediaRecorder();
                return false;
            }
        } catch (Throwable e) {
            DebugMessage.println(e);
            return false;
        }
        return true;
    }

    private CamcorderProfile getRecorderProfile() {
        CamcorderProfile profile;
        // The requested quality is used when this camera supports it; otherwise QUALITY_HIGH is
        // used.
        if (CamcorderProfile.hasProfile(cameraId, quality)) {
            profile = CamcorderProfile.get(cameraId, quality);
        } else {
            profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
        }
        return profile;
    }

    /**
     * Combines the sensor mounting angle with the display rotation. For a back camera mounted at
     * 90 with display rotation 90: (90 - 90 + 360) % 360 = 0. For a front camera at 270 with
     * rotation 0, the result is 270, and with isMirror it becomes (360 - 270) % 360 = 90. The
     * recorder hint uses isMirror false.
     */
    public int getCameraOrientation(boolean isMirror) {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        CameraInfo info = getCameraInfo();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            if (isMirror) {
                result = (360 - result) % 360; // compensate the mirror
            }
        } else { // back-facing
            // Adding 360 keeps the difference non-negative before the modulo.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Looked up fresh on each call for the current cameraId, so after a switch it reflects the
     * newly opened camera.
     */
    public CameraInfo getCameraInfo() {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }
}
