package ims.mobile.ctrls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ims.mobile.capi.R;
import ims.mobile.main.ProjectActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Compound view that plays a video file and, when enableRecord is set, records one from the camera
 * onto the same surface. src is the file to play, and after a recording it names the new file.
 */
public class VideoViewButton extends RelativeLayout {
    private static final String VIDEO_VIEW_BUTTON_TAG = "VideoViewButton.java";
    private VideoView videoView;
    private ImageButton startRecordingBtn, stopBtn;
    private Context context = null;
    private Activity activity = null;
    private MediaRecorder mediaRecorder;
    /**
     * Set only after the recorder starts and cleared in stopVideoRecording. Clearing it also ends
     * the duration loop.
     */
    private boolean isRecording;

    private ImageButton rewindVideoBtn, playVideoBtn, forwardVideoBtn;
    private boolean isPlaying;
    /**
     * True from prepareAsync until stopVideoPlaying. It decides whether play sets a new source or
     * resumes.
     */
    private boolean isPrepared;
    private boolean isPreparing;
    private boolean isFullScreen;
    /**
     * There is one player for the whole life of the view. stopVideoPlaying resets it instead of
     * creating a new one, and AuxiliaryFragment holds this same instance.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private SeekBar seekBar;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the view must be
     * built on the UI thread. Both runnables then run there.
     */
    private final Handler handler = new Handler();
    private final Handler durationHandler = new Handler();
    private TextView videoDurationTextView;
    private TextView videoCurrentTimeTextView;
    private Animation pulseAnimation, onClickAnimation;
    private PorterDuffColorFilter colorFilter;
    private File outputFile;
    private long startTime, elapsedTime;
    private ImageButton toggleFullScreen;
    private boolean fullscreen = false;
    private boolean autostart = false;
    private boolean repeat = false;
    private int     volumeInput = 0;

    /**
     * Binds the player, and the camera preview when a camera is open, to the video view's surface
     * once that surface exists.
     */
    private final SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            // Este método se llama cuando la superficie se crea, lo que significa que la vista está lista para ser usada.
            if (videoView != null) {
                // Establece el display del MediaPlayer en el SurfaceHolder del VideoView.
                // Esto permite que el MediaPlayer renderice el video directamente en la superficie del VideoView.
                mediaPlayer.setDisplay(videoView.getHolder());
            }
            // camera is non-null only after initCamera succeeded, which needs recording enabled
            // and no src set.
            if (camera != null) {
                try {
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                } catch (IOException e) {
                    // Log the error to know when something goes wrong
                    Log.e(VIDEO_VIEW_BUTTON_TAG, "surfaceCreated: Error setting camera preview.", e);
                }
            }
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            // appears every time there is a change in the Surface, here you will be able to refresh certain data
        }

        /**
         * Callback para cuando la superficie se destruye.
         * Aquí se liberan los recursos asociados con la cámara.
         */
        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // Destroying the surface releases the camera. startRecording then reopens it through
            // initCamera because camera is null.
            releaseCamera(); // Method to release resources associated with the camera
        }
    };

    /**
     * Measures wall-clock time from startTime, not the length of the recorded data, and stops
     * itself once isRecording is false. For example, startTime 1,000,000 and now 1,004,250 shows
     * 4,250 ms.
     */
    private final Runnable durationRunnable = new Runnable() {
        /**
         * The run method contains the code that will be executed when the Runnable is run.
         * In this case, it is used to update the recording duration.
         */
        @Override
        public void run() {
            // Flag to check if the recording is still in progress
            if (isRecording) {
                // Calculate the elapsed time since the start of the recording
                elapsedTime = System.currentTimeMillis() - startTime;
                // Update the duration text view with the elapsed time
                updateRecordingDuration((int) elapsedTime);
                // Re-post the Runnable to the Handler after a delay of 100 milliseconds
                // This will create a loop that will run the Runnable every 100 milliseconds
                durationHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Stops rescheduling itself as soon as the player pauses or isPlaying turns false, so any code
     * that resumes playback must post it again. Positions are in ms, the same unit as the seek bar
     * max set in onPrepared.
     */
    private final Runnable updateSeekBarRunnable = new Runnable() {
        /**
         * The run method contains the code that will be executed when the Runnable is run.
         * In this case, it is used to update the SeekBar position and the current time TextView.
         */
        @Override
        public void run() {
            // Flag to check if the playback is still in progress
            if (isPlaying && mediaPlayer.isPlaying()) {
                // Gets the current playback position
                int currentPosition = mediaPlayer.getCurrentPosition();

                // Updates the SeekBar position if it is not null
                if (seekBar != null) {
                    seekBar.setProgress(currentPosition);
                }
                // Formats the playback position as a time string
                String currentTime = AudioUtil.formatTime(currentPosition);
                // Updates the current time TextView
                videoCurrentTimeTextView.setText(currentTime);

                // Reschedules itself. removeCallbacks at pause, stop and drag start drops the
                // pending run.
                handler.postDelayed(updateSeekBarRunnable, 100);
            }
        }
    };

    /**
     * Enable the recording of the video into the same videoView Element
     */
    private boolean enableRecord = false;
    /**
     * Source of file to be loaded in the videoView
     */
    private File src = null;
    private Drawable picture = null;

    /**
     * Initialize the path for Activity
     *
     * @param activity current activity
     */
    public VideoViewButton(Activity activity) {
        // Keeps the Activity for getOutputFilePath. Inflation uses the application context.
        super(activity);
        this.activity = activity;
        // Obtiene el contexto de la actividad a través del applicationContext.
        context = activity.getApplicationContext();
        // Infla el layout llamado "video" en este VideoViewButton.
        View videoCtrlView = LayoutInflater.from(context).inflate(R.layout.video, this, false);

        // Agrega videoCtrlView como una vista hija de este VideoViewButton.
        addView(videoCtrlView);

        // Inicializa las vistas y los botones después de haber agregado la vista al VideoViewButton.
        initViews(context);
        // Must follow initViews, which assigns the buttons these listeners are set on.
        initButtons();

        videoView.getHolder().addCallback(surfaceHolderCallback);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. setProgress calls from the update loop, rewind and
                // fast-forward report fromUser false, so they don't feed back into seekTo.
                if (fromUser && mediaPlayer != null) {
                    // Update MediaPlayer playback position
                    mediaPlayer.seekTo(progress);

                    // Updates the current time TextView
                    String currentTime = AudioUtil.formatTime(progress);
                    videoCurrentTimeTextView.setText(currentTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pause playback while adjusting SeekBar position
                if (mediaPlayer.isPlaying()) {
                    // Stopping the update loop keeps it from moving the thumb while the user drags
                    // it.
                    mediaPlayer.pause();
                    handler.removeCallbacks(updateSeekBarRunnable);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
               // The drag pause does not clear isPlaying, so it still tells whether playback
               // should resume. A video paused with the play button stays paused after the drag.
               if (!mediaPlayer.isPlaying() && isPlaying) {
                    mediaPlayer.start();
                    handler.postDelayed(updateSeekBarRunnable, 100);
                }
            }
        });
    }

    /**
     * Initialize the path for XML
     *
     * @param context current activity context
     * @param attrs   RelativeLayout attributes
     */
    public VideoViewButton(Context context, AttributeSet attrs) {
        // Unlike the Activity constructor, this one leaves the activity and context fields unset.
        // getOutputFilePath reads both.
        super(context, attrs);
        // Infla el layout llamado "video" en este VideoViewButton.
        View videoCtrlView = LayoutInflater.from(context).inflate(R.layout.video, this, false);

        // Agrega videoCtrlView como una vista hija de este VideoViewButton.
        addView(videoCtrlView);

        // Inicializa las vistas y los botones después de haber agregado la vista al VideoViewButton.
        initViews(context);
        initButtons();

        videoView.getHolder().addCallback(surfaceHolderCallback);

        // Same listener as in the Activity constructor. A change in one must be mirrored in the
        // other.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            /**
             * Escucha cualquier cambio en la posición de la SeekBar.
             * Actualiza la posición del MediaPlayer con el progreso de la SeekBar cuando el
             * usuario la cambia manualmente.
             *
             * @param seekBar  Vista SeekBar cuyo progreso ha cambiado.
             * @param progress Nuevo valor de progreso.
             * @param fromUser True si la actualización del progreso fue iniciada por el usuario.
             */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaPlayer != null) {
                    // Update MediaPlayer playback position
                    mediaPlayer.seekTo(progress);

                    // Updates the current time TextView
                    String currentTime = AudioUtil.formatTime(progress);
                    videoCurrentTimeTextView.setText(currentTime);
                }
            }

            /**
             * Detiene la reproducción mientras el usuario está ajustando la
             * posición de la SeekBar.
             *
             * @param seekBar Vista SeekBar donde ha comenzado el seguimiento táctil.
             */
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pause playback while adjusting SeekBar position
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    handler.removeCallbacks(updateSeekBarRunnable);
                }
            }

            /**
             * Reanuda la reproducción cuando el usuario deja de ajustar la
             * posición de la SeekBar.
             *
             * @param seekBar Vista SeekBar donde ha llegado a su fin el seguimiento táctil.
             */
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!mediaPlayer.isPlaying() && isPlaying) {
                    mediaPlayer.start();
                    handler.postDelayed(updateSeekBarRunnable, 100);
                }
            }
        });
    }

    private Camera camera;

    /**
     * Generates an instance to access the device's camera.
     * Initializes the camera and sets necessary parameters.
     */
    public void initCamera(boolean enableRecord) {
        // Check if recording is enabled and no source file has been set yet
        if (enableRecord && getSrc() == null) {
            // Opens the camera only when recording is enabled and no source file is set. Any
            // failure is logged, and camera may stay null.
            try {
                // Opens the camera and obtains an instance
                this.camera = Camera.open();
                // Gets the camera parameters
                camera.getParameters();
                // The preview is rotated 90 degrees, and setOrientationHint(90) in startRecording
                // gives the recorded file the same rotation. Change both together.
                camera.setDisplayOrientation(90);
                // Add the SurfaceHolder callback
                videoView.getHolder().addCallback(surfaceHolderCallback);
                // Start the camera preview on the SurfaceHolder
                camera.startPreview();
            } catch (Exception e) {
                // Debug log error
                Log.e("VideoView", "initCamera: error when initializing camera. " + e);
            }
        } else {
            // Debug log if video playback is not available due to missing src or Enable Record deactivation
            Log.w(VIDEO_VIEW_BUTTON_TAG, "Camera not initialized.\n" +
                    "enable record value = " + isEnableRecord() + "\n" +
                    "getSrc() value = " + getSrc());
        }
    }

    /**
     * Initializes video views and sets up animations and color filters used in the video playback and video recording system.
     *
     * @param context The context used for loading animations and creating color filters.
     */
    void initViews(Context context) {
        // Assigns the VideoView instance for video capture
        // Associates the VideoView instance with the R.id.video_view element in the layout
        videoView = findViewById(R.id.video_view);

        // Every id must exist in the video layout. A missing one leaves the field null and fails
        // at first use in initButtons.
        startRecordingBtn = findViewById(R.id.video_ctrl_start_recording_btn);
        stopBtn = findViewById(R.id.video_ctrl_stop_recording_btn);
        rewindVideoBtn = findViewById(R.id.video_ctrl_rewind_btn);
        playVideoBtn = findViewById(R.id.video_ctrl_play_btn);
        forwardVideoBtn = findViewById(R.id.video_ctrl_fast_forward_btn);
        seekBar = findViewById(R.id.video_ctrl_seek_bar);
        videoDurationTextView = findViewById(R.id.video_ctrl_duration);
        videoCurrentTimeTextView = findViewById(R.id.video_ctrl_current_time);

        // Carga la animación de pulso que se ampliará y contraerá repetidamente mientras se graba vídeo.
        pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse);

        // Carga la animación que se ejecutará en respuesta a la interacción del usuario, como un clic.
        onClickAnimation = AnimationUtils.loadAnimation(context, R.anim.on_click);

        // Crea un filtro de color rojo para aplicar al botón de grabación cuando la grabación está en progreso.
        colorFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

        // Asigna el botón a la instancia ImageButton para la acción de pantalla completa.
        toggleFullScreen = findViewById(R.id.fullscreen_test_button);

    }

    /**
     * Initializes the playback, full-screen, start and stop buttons and sets up their click listeners.
     * The buttons are configured to play a click animation when pressed and start or stop
     * the video recording or playback accordingly.
     */
    void initButtons() {
        //Buttons to reproduce the VideoView element
        initButton(playVideoBtn, this::playPauseVideo);
        initButton(rewindVideoBtn, this::rewindVideo);
        initButton(forwardVideoBtn, this::fastForwardVideo);
        initButton(toggleFullScreen, this::enterFullScreenMode);

        startRecordingBtn.setOnClickListener(view -> {
            startRecording();
            // Reads isRecording after the attempt, so a failed start leaves the buttons in the
            // non-recording state.
            updateButtonsAppearance(isRecording);
        });
        stopBtn.setOnClickListener(view -> {
            // Plays the animation when the user presses the stopRecordingBtn button
            stopBtn.startAnimation(onClickAnimation);

            // The stop button has two roles: it ends a recording when one is running, and
            // otherwise it stops playback.
            if (isRecording) {
                stopVideoRecording();
                // Updates the appearance of the buttons
                updateButtonsAppearance(isRecording);
            } else {
                stopVideoPlaying();
            }
        });

        // Delay the execution to allow the UI to update.
        postDelayed(() -> {
            // Update UI based on whether media source is available.
            if (getSrc() == null) {
                // Runs 100 ms after construction, so a src set by the owner right after creating
                // the view keeps the playback buttons enabled.
                updateButtonAppearance(playVideoBtn, false);
                updateButtonAppearance(rewindVideoBtn, false);
                updateButtonAppearance(forwardVideoBtn, false);
            }
        }, 100);
    }

    /**
     * Initializes a button and sets an OnClickListener that runs a given action.
     *
     * @param button         The button to be initialized and set up with OnClickListener.
     * @param clickAction    The action to be run when the button is pressed.
     */
    void initButton(ImageButton button, Runnable clickAction) {
        // The action runs before the click animation starts.
        button.setOnClickListener(view -> {
            clickAction.run();
            button.startAnimation(onClickAnimation);
        });
    }

    /**
     * Plays or pauses the video based on the current state of the media playback.
     */
    void playPauseVideo() {
        // Three cases: playing pauses; not yet prepared loads src and starts once prepared;
        // prepared but paused resumes.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    // Update state and button icon
                    playVideoBtn.setImageResource(R.drawable.play_solid);
                    isPlaying = false;

                    // Pause playback and update UI elements
                    mediaPlayer.pause();
                    handler.removeCallbacks(updateSeekBarRunnable);
                    // The record button is disabled only while playback runs; the play and resume
                    // paths switch it off.
                    startRecordingBtn.setEnabled(true);
                } else {
                    if (!isPrepared) {
                        // Prepare MediaPlayer and set up playback
                        startRecordingBtn.setEnabled(false);
                        // setDataSource is accepted only in the Idle state, which holds after
                        // construction or after the reset in stopVideoPlaying. A null src throws
                        // here, and the generic catch below only logs it.
                        mediaPlayer.setDataSource(getSrc().getAbsolutePath());
                        Log.d("playPauseVideo", "DataSource set to: " + getSrc().getAbsolutePath());
                        mediaPlayer.setDisplay(videoView.getHolder());

                        mediaPlayer.setOnPreparedListener(mp -> {
                            isPreparing = false;
                            // Update UI and state variables
                            playVideoBtn.setImageResource(R.drawable.pause_solid);
                            // start is legal only once preparation has finished, so it runs here
                            // rather than right after prepareAsync.
                            mediaPlayer.start();
                            isPlaying = true;

                            // Get the duration of the video file and set it to the SeekBar
                            if (seekBar != null) {
                                // The max is the clip length in ms, so seek bar progress and
                                // player position share units. A 90,000 ms clip gives a max of
                                // 90,000.
                                seekBar.setMax(mp.getDuration());
                            }

                            // Call the updateSeekBar method with a delay of 100 milliseconds.
                            handler.postDelayed(updateSeekBarRunnable, 100);
                        });

                        if (!isPrepared) {
                            isPreparing = true;
                            mediaPlayer.prepareAsync();
                            // isPrepared means prepareAsync has been issued, not that preparation
                            // has finished. A second tap before onPrepared does nothing.
                            // stopVideoPlaying clears it, so the next play sets the data source
                            // again.
                            isPrepared = true;
                        }



                        // Resets the player to Idle at the end of the clip, so the next play reads
                        // the file again. With looping on, the player reports no completion and
                        // this does not run.
                        mediaPlayer.setOnCompletionListener(mp -> {
                            stopVideoPlaying();
                        });

                    } else if (!isPreparing) {
                        // Resume playback if MediaPlayer is paused
                        startRecordingBtn.setEnabled(false);
                        playVideoBtn.setImageResource(R.drawable.pause_solid);
                        isPlaying = true;
                        mediaPlayer.start();
                        // If the updateSeekBarRunnable is not being executed, start it.
                        handler.postDelayed(updateSeekBarRunnable, 100);
                    }
                }
            } catch (IOException ie) {
                Log.e("VideoCtrl", "IOException occurred while preparing or starting video playback.", ie);
                startRecordingBtn.setEnabled(true);
                Toast.makeText(getContext(), "The video could not be played.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e("VideoCtrl", "An error occurred during video playback.", e);
            }
        } else {
            Log.e("VideoCtr", "MediaPlayer is null. Cannot perform play/pause operation.");
        }
    }

    /**
     * Rewinds the video by 5 seconds.
     * If the video is currently playing, the current playback position is
     * moved back 5 seconds. If the seek bar is not null, the position of
     * the seek bar is also updated.
     */
    void rewindVideo() {
        // Verify if the video is currently playing
        if (isPlaying) {
            // Get the current playback position and subtract 5000 milliseconds (5 seconds).
            int newPosition = getCurrentPosition() - 5000;
            // Make sure the new position is not less than zero
            if (newPosition < 0) {
                // If it is, set it to zero
                newPosition = 0;
            }
            // Set the new playback position in the MediaPlayer
            mediaPlayer.seekTo(newPosition);
            // If the seek bar is not null, update your position
            if (seekBar != null) {
                // newPosition is already clamped. From 3,200 ms, 3,200 - 5,000 = -1,800 is raised
                // to 0. Nothing happens unless isPlaying is set.
                seekBar.setProgress(newPosition);
            }
        }
    }

    /**
     * Fast forwards the video by 5 seconds.
     * If the video is currently playing, the current playback position is
     * moved forward 5 seconds. If the seek bar is not null, the position of
     * the seek bar is also updated.
     * <p>
     * Note: Make sure the new position is less than the video length before
     * setting the new playback position.
     */
    void fastForwardVideo() {
        // Verify if the video is currently playing
        if (isPlaying) {
            // Get the current playback position and add 5000 milliseconds (5 seconds).
            int newPosition = getCurrentPosition() + 5000;
            int duration = getDuration();
            // Clamped to the clip length. At 58,000 ms of a 60,000 ms clip, 63,000 becomes 60,000.
            if (newPosition > duration) {
                newPosition = duration;
            }
            // Set the new playback position in the MediaPlayer
            mediaPlayer.seekTo(newPosition);
            // If the seek bar is not null, update your position
            if (seekBar != null) {
                seekBar.setProgress(newPosition);
            }
        }
    }

    /**
     * Stops the video playback and resets the MediaPlayer instance to its initial state.
     * This method sets the isPlaying flag to false, stops the playback, resets the MediaPlayer,
     * removes any pending seek bar update callbacks, and updates the SeekBar and related UI elements
     * to reflect the fact that the video is no longer playing.
     */
    void stopVideoPlaying() {
        // If MediaPlayer is not null
        if (mediaPlayer != null) {
            // Stop playback and reset the MediaPlayer
            if (isPrepared && !isPreparing) mediaPlayer.stop();
            // Update the flag to indicate that the playback has stopped.
            isPlaying = false;
            // Clearing isPrepared sends the next play through setDataSource and prepareAsync
            // again.
            isPrepared = false;
            isPreparing = false;
            // reset returns the player to Idle from any state, which setDataSource needs on the
            // next play. The MediaPlayer object itself is kept for the life of the view.
            mediaPlayer.reset();

            // Remove any pending callbacks to update the SeekBar
            handler.removeCallbacks(updateSeekBarRunnable);

            // Reset the SeekBar position
            if (seekBar != null) {
                seekBar.setProgress(0);
            }

            // Update the current time TextView
            String currentTime = AudioUtil.formatTime(0);
            videoCurrentTimeTextView.setText(currentTime);

            // Update the play button icon
            playVideoBtn.setImageResource(R.drawable.play_solid);
        }
    }

    /**
     * Starts the video recording process.
     * It creates an instance of MediaRecorder and sets it to start recording video and audio.
     */
    void startRecording() {
        // A clip that is paused part way (not playing, position past 1 ms) is reset first, because
        // the recorder is about to draw on the same surface.
        if (!mediaPlayer.isPlaying() && getCurrentPosition() > 1) {
            stopVideoPlaying();
        }
        // Get an instance of the MediaRecorder class
        mediaRecorder = new MediaRecorder();
        try {
            //Opens the camera and obtains an instance
            if (this.camera == null) {
                // Reset the path to start recording again
                setSrc(null);
                initCamera(isEnableRecord());
            }
            // The camera must be unlocked before MediaRecorder.setCamera so the recorder can use
            // it; releaseCamera locks it again before release. If initCamera failed, camera is
            // still null, and the NullPointerException ends in the RuntimeException handler below.
            camera.unlock();
            // Assign to Medirecorder the Camera that we are using
            mediaRecorder.setCamera(this.camera);
            // Set the audio and video source to the microphone and camera respectively.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs this order: sources, then profile, then preview surface and
            // output file, then prepare and start. setProfile sets the output format and encoders,
            // so it comes after both sources.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Obtén el perfil de la cámara (tipo de codificación, resolución, etc...)
            CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

            // Aplica el perfil al MediaRecorder
            mediaRecorder.setProfile(camcorderProfile);
            // The recorder draws its preview on the video view's surface, the same one the player
            // uses.
            mediaRecorder.setPreviewDisplay(videoView.getHolder().getSurface());

            // Each time we start video recording, create a new timestamped output file.
            this.outputFile = getOutputFilePath();
            setSrc(this.outputFile);

            // Android 8.0 and later accept the output File directly
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The File overload exists from API 26. Older versions take the path string.
                mediaRecorder.setOutputFile(outputFile);
            }else {
                mediaRecorder.setOutputFile(outputFile.getPath());

            }
            // Must match setDisplayOrientation(90) in initCamera so that playback shows the same
            // framing as the preview.
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.prepare();
            mediaRecorder.start();

            // Sets the isRecording flag to true to indicate that recording is in progress.
            isRecording = true;
            // Gets the time at which recording started
            startTime = System.currentTimeMillis();
            // Executes the Runnable to update the recording duration
            durationHandler.post(durationRunnable);

            // Resets the player and the seek bar once recording runs. src now names the file being
            // written, so the old clip must not be resumed.
            stopVideoPlaying();

            // Debug log that indicates that the recording has started without errors.
            Log.d(VIDEO_VIEW_BUTTON_TAG, "Recording started");

        } catch (IOException e) {
            // Captures and logs the IOException error with its stack trace
            e.printStackTrace();
            Log.e(VIDEO_VIEW_BUTTON_TAG, "IOException: " + e.getMessage());

            // Displays a toast message to inform the user that there was an error initiating the recording.
            Toast.makeText(getContext(), "There was an error starting the recording. Please try again.", Toast.LENGTH_LONG).show();
            releaseRecorderAfterError();
        } catch (SecurityException e) {
            // Captura y registra el error de SecurityException con su pila de llamadas
            e.printStackTrace();
            Log.e(VIDEO_VIEW_BUTTON_TAG, "Insufficient permissions");

            // Muestra un mensaje indicando que el aplicativo carece de permisos suficientes
            Toast.makeText(getContext(), "The application does not have the necessary permissions to record. Please check your settings.", Toast.LENGTH_LONG).show();
            releaseRecorderAfterError();
        } catch (RuntimeException e) {
            // Captura y registra el error de RuntimeException con su pila de llamadas
            e.printStackTrace();
            Log.e(VIDEO_VIEW_BUTTON_TAG, "RuntimeException: " + e.getMessage());

            // Muestra un mensaje notificando el error inesperado
            Toast.makeText(getContext(), "There was an unexpected error starting the recording. Please try again.", Toast.LENGTH_LONG).show();
            releaseRecorderAfterError();
        }
    }

    /**
     * Releases the recorder after a failed start and locks the camera again for this process.
     * A recording that already started is left to stopVideoRecording.
     */
    private void releaseRecorderAfterError() {
        if (isRecording) {
            return;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException e) {
                Log.e(VIDEO_VIEW_BUTTON_TAG, "releaseRecorderAfterError: could not lock the camera.", e);
            }
        }
    }

    /**
     * Stops the video recording process.
     * Checks if recording is in progress and stops the MediaRecorder instance.
     * Releases the MediaRecorder resources and cancels the recording duration callback.
     */
    void stopVideoRecording() {
        // Does nothing unless a recording is running.
        if (isRecording && mediaRecorder != null) {
            // Stop recording
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop throws when no valid data was recorded yet, for example right after start.
                Log.e(VIDEO_VIEW_BUTTON_TAG, "stopVideoRecording: recorder stopped without valid data.", e);
            }
            // The recorder is released and dropped, so each startRecording builds a new one.
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
            // Stops updating the recording status duration..
            durationHandler.removeCallbacks(durationRunnable);

            // Release the camera and allow other programs to use it.
            releaseCamera();

            // Logs a message indicating that the recording has stopped and prints the path of the saved file.
            File recordedAudioFile = getSrc();
            Log.i(VIDEO_VIEW_BUTTON_TAG, "Recording stopped. Audio saved to: " + recordedAudioFile.getAbsolutePath());
            // src already holds the file from startRecording, and this keeps it as the playback
            // source.
            setSrc(recordedAudioFile);

            // An empty or absent file is only logged, and src still points at it.
            if (recordedAudioFile.exists() && recordedAudioFile.length() > 0) {
                // Log a message indicating that the file was saved and is not empty.
                Log.i(VIDEO_VIEW_BUTTON_TAG, "The audio file was saved successfully and is not empty");
            } else {
                // Debug log message indicating that the file does not exist or is empty
                Log.e(VIDEO_VIEW_BUTTON_TAG, "The audio file does not exist or is empty");
            }
        }
    }

    /**
     * Updates the recording duration text view with the current recording time.
     *
     * @param milliseconds the recording duration in milliseconds.
     */
    public void updateRecordingDuration(int milliseconds) {
        // Convert the recording duration to a formatted string
        String durationString = AudioUtil.formatTime(milliseconds);
        // Update the recording duration text view with the formatted string
        getVideoDurationTextView().setText(durationString);
    }

    /**
     * Generates and returns a File object for saving the recorded video.
     *
     * @return A File object representing the path for the recorded video.
     * <p>
     * The method ensures that the output directory exists and creates it if necessary.
     * The filename is generated using the current timestamp.
     * This method is used to prepare the file path for saving the video during the recording process.
     */
    private File getOutputFilePath() {
        // Determine the appropriate directory for file storage based on the context type.
        File filesDir = (this.activity instanceof ProjectActivity)
                // If inside a ProjectActivity, use its custom directory.
                ? ((ProjectActivity) this.activity).getLocalFilesDir()
                // Otherwise, use the default application context directory.
                : getContext().getFilesDir();

        // Define the directory path for storing video recordings.
        File appPersonalFolder = new File(filesDir, "video_recordings");

        // Ensure the directory exists by creating it if necessary.
        if (!appPersonalFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            appPersonalFolder.mkdirs();
        }

        // Generate a unique filename using a timestamp to avoid conflicts.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = dateFormat.format(new Date());
        // The name has one-second resolution. Two recordings started within the same second get
        // the same name, and the second overwrites the first.
        String fileName = "video_recording_" + timestamp + ".mp4";

        // Return file path object for recording.
        return new File(appPersonalFolder, fileName);
    }

    /**
     * Updates the appearance of the start recording button and the playback buttons
     * depending on whether recording is in progress or not.
     *
     * @param isRecording indicates whether recording is in progress
     */
    public void updateButtonsAppearance(boolean isRecording) {
        // While recording, the record button is disabled and pulses, and the playback buttons get
        // the opposite state.
        if (isRecording) {
            // If the recording is in progress, start the pulse animation for the start recording button
            startRecordingBtn.startAnimation(pulseAnimation);
            // Apply a red filter to the start recording button
            startRecordingBtn.getDrawable().setColorFilter(colorFilter);
            startRecordingBtn.setEnabled(false);
        } else {
            // If recording is not in progress, clear any ongoing animation
            startRecordingBtn.clearAnimation();
            // Restore the start recording button's original color (no red filter)
            startRecordingBtn.getDrawable().clearColorFilter();
            startRecordingBtn.setEnabled(true);
        }
        // Update the appearance of the rewind, play and forward buttons to reflect the current recording state.
        updateButtonAppearance(rewindVideoBtn, !isRecording);
        updateButtonAppearance(playVideoBtn, !isRecording);
        updateButtonAppearance(forwardVideoBtn, !isRecording);
    }

    /**
     * Helper method to update each button's enabled state and alpha depending on whether recording is in progress or not.
     *
     * @param button     The button to update.
     * @param isEnabled  Enabled state and alpha of the button should be set to.
     */
    private void updateButtonAppearance(ImageButton button, boolean isEnabled) {
        // Sets the enabled state of the button
        button.setEnabled(isEnabled);
        // Sets the alpha value of the button
        int alpha = isEnabled ? 255 : 128; // Full opacity == 255, half: 128
        // 255 is fully opaque and 128 about half, so disabled buttons look dimmed.
        button.getDrawable().setAlpha(alpha);
    }

    /**
     * Retrieves the current TextView for displaying the video recording duration.
     *
     * @return The TextView associated with the recording duration display.
     */
    public TextView getVideoDurationTextView() {
        return videoDurationTextView;
    }

    /**
     * Gets the current position of the MediaPlayer playback in milliseconds.
     *
     * @return Current playback position in milliseconds.
     */
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Gets the total duration of the MediaPlayer in milliseconds.
     *
     * @return Duration of the media in milliseconds.
     */
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * Checks if the video recording feature is enabled.
     *
     * @return true if video recording is enabled, false otherwise.
     */
    public boolean isEnableRecord() {
        return enableRecord;
    }

    /**
     * Checks if video recording is currently active..
     *
     * @return true if recording is in progress, false otherwise.
     */
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Sets the enabled state of video recording functionality.
     * Updates the UI visibility of the start recording button and
     * tries to initialize the camera.
     *
     * @param enableRecord true to enable video recording, false to disable it.
     */
    public void setEnableRecord(boolean enableRecord) {
        this.enableRecord = enableRecord;
        startRecordingBtn.setVisibility(this.enableRecord ? VISIBLE : GONE);
        // Initialize the camera if recording is enabled and no source path is set.
        initCamera(this.enableRecord);
    }

    /**
     * Retrieves and updates the duration of a video file.
     *
     * @param outputFile The video file from which the duration is to be retrieved.
     * @param context The context required to access media files.
     */
    public void getVideoDuration(File outputFile, Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String duration;
        try {
            retriever.setDataSource(context, Uri.parse(outputFile.getAbsolutePath()));
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(VIDEO_VIEW_BUTTON_TAG, "getVideoDuration: error releasing retriever", e);
            }
        }
        // If the file has no duration metadata, extractMetadata returns null and parseInt throws
        // NumberFormatException to the caller.
        int videoDuration = Integer.parseInt(duration);

        // Update the appearance of the video recording duration
        updateRecordingDuration(videoDuration);
    }

    /**
     * Retrieves the source file of the media player.
     *
     * @return The source file of the current media content.
     */
    public File getSrc() {
        return this.src;
    }

    /**
     * Sets the source file for the media player.
     *
     * @param file The file to be used as the media content source.
     */
    public void setSrc(File file) {
        // Only stores the file. A loaded player keeps its current source until stopVideoPlaying
        // resets it, and the next play then prepares the new one.
        this.src = file;
        // Display a debug log message indicating that the source path has been set
        Log.i(VIDEO_VIEW_BUTTON_TAG, "Source set to: " + (this.src != null ? this.src.getAbsolutePath() : null));
    }

    /**
     * Stops playback and releases the camera if recording is enabled.
     */
    public void close() {
        // Releases the camera only when recording is enabled.
        this.picture = null;
        stopVideoPlaying();
        stopVideoRecording();
        if (isEnableRecord()) {
            releaseCamera();
        }
        mediaPlayer.release();
    }

    public void setAutostart(boolean autostart) {
        this.autostart = autostart;
        if(autostart) {
            // Starts at once, so src must be set before this call. With no src, the failure is
            // only logged inside playPauseVideo.
            this.playPauseVideo();
        }
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (fullscreen) {
            // Requires a FragmentActivity context and a non-null src at the time of the call.
            enterFullScreenMode();
        }
    }

    public void setVolumeInput(int levelDb) {
        this.volumeInput = levelDb;
        float volume = AudioUtil.calculateStereoLogarithmicVolume(levelDb);
        // The same gain goes to both channels.
        mediaPlayer.setVolume(volume, volume);
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
        // Looping suppresses the completion callback, so stopVideoPlaying never resets a looping
        // clip at its end.
        mediaPlayer.setLooping(repeat);
    }

    private void releaseCamera() {
        // The reference is cleared even when stopping or releasing throws, so initCamera can open
        // a camera again.
        if (camera != null) {
            try {
                // Stop the camera preview
                camera.stopPreview();
                // Bloquea la cámara antes de liberarla
                camera.lock();
                // Libera los recursos de la cámara
                camera.release();
            } catch (Exception e) {
                // Registra cualquier error ocurrido durante la liberación de la cámara
                Log.e("VideoView", "releaseCamera: Error releasing camera", e);
            }
            // Nullify the camera reference to avoid using it afterwards
            camera = null;
        }
    }

    /**
     * Enters full-screen mode by starting the VideoCtrlFull activity.
     * This method prepares the necessary data, creates an auxiliary fragment to manage activity results,
     * and starts the full-screen video activity.
     */
    private void enterFullScreenMode() {
        // Log the start of full-screen mode
        Log.d(VIDEO_VIEW_BUTTON_TAG, "STARTING FULLSCREEN MODE");

        // Set the flag indicating that we are in full-screen mode
        isFullScreen = true;
        // Pause MediaPlayer before starting the fullscreen activity
        mediaPlayer.pause();

        // Retrieve the FragmentManager from the surrounding FragmentActivity
        FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();

        // Create an auxiliary fragment and pass MediaPlayer and VideoViewButton (this)
        AuxiliaryFragment auxiliaryFragment = new AuxiliaryFragment(mediaPlayer, this);

        // Add the fragment to the FragmentManager with a specific tag
        fragmentManager.beginTransaction().add(auxiliaryFragment, "FRAGMENT_TAG").commit();

        // Execute pending transactions to ensure that the fragment is fully added
        fragmentManager.executePendingTransactions();

        // src must be non-null here. The auxiliary fragment is already attached through
        // executePendingTransactions, which startActivityForResult requires; it exists only to
        // receive the result. The pause above leaves isPlaying true, and the seek-bar loop ends on
        // its own because the player is no longer playing.
        File srcFile = getSrc();
        String sourcePath = srcFile.getAbsolutePath();

        // Create an intent to start the VideoCtrlFull activity
        Intent videoCtrlFullIntent = new Intent(getContext(), VideoCtrlFull.class);
        // Add data to the intent, such as the file path and the current playback position
        videoCtrlFullIntent.putExtra("videoFilePath", sourcePath);
        // The playback position in ms, read after the pause.
        videoCtrlFullIntent.putExtra("currentPosition", getCurrentPosition());

        // Start the VideoCtrlFull activity using the auxiliary fragment's startActivityForResult method
        auxiliaryFragment.startActivityForResult(videoCtrlFullIntent, ProjectActivity.REQUEST_VIDEO);
    }

    /**
     * Auxiliary fragment class to handle the result of the VideoCtrlFull activity.
     * This fragment listens for the result from the full-screen video activity and updates
     * the VideoViewButton's playback accordingly.
     */
    public static class AuxiliaryFragment extends Fragment {

        // MediaPlayer instance for controlling video playback
        private final MediaPlayer mediaPlayer;
        // Reference to the VideoViewButton instance
        private final VideoViewButton videoViewButton;

        /**
         * Constructor for the AuxiliaryFragment.
         *
         * @param mediaPlayer     The MediaPlayer instance used for video playback.
         * @param videoViewButton The VideoViewButton instance to update after the fullscreen activity.
         */
        public AuxiliaryFragment(MediaPlayer mediaPlayer, VideoViewButton videoViewButton) {
            // Holds the shared player and the view, and seeks the player directly.
            this.mediaPlayer = mediaPlayer;
            this.videoViewButton = videoViewButton;
        }

        /**
         * Used by the system when it recreates the fragment. Such an instance has no view to
         * update and only removes itself when a result arrives.
         */
        public AuxiliaryFragment() {
            this(null, null);
        }

        /**
         * Handles the result from the VideoCtrlFull activity.
         * Updates the video playback position in the original VideoViewButton based on the result.
         *
         * @param requestCode The request code passed during startActivityForResult.
         * @param resultCode  The result code returned by the full-screen activity.
         * @param data        The intent containing additional data, such as the new playback position.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Check if the request code corresponds to the VideoCtrlFull activity
            if (requestCode == ProjectActivity.REQUEST_VIDEO) {
                if (videoViewButton == null) {
                    removeSelf();
                    return;
                }
                // Playback resumes 500 ms
                // later through playPauseVideo; since the player is paused and prepared, it takes
                // the resume branch. The fragment is removed on every path.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Get the new position from the result and set it to the MediaPlayer
                    int newPosition = data.getIntExtra("newPosition", 0);
                    // newPosition defaults to 0 when the extra is missing, so playback then
                    // restarts from the beginning.
                    mediaPlayer.seekTo(newPosition);

                    // Resume playback after updating the MediaPlayer
                    videoViewButton.postDelayed(videoViewButton::playPauseVideo, 500);

                    // Remove this auxiliary fragment when done
                    if (getFragmentManager() != null) {
                        getFragmentManager().beginTransaction().remove(this).commit();
                    }
                } else {
                    // Determine and handle the result based on the result code
                    switch (resultCode) {
                        case Activity.RESULT_CANCELED:
                            Log.e(VIDEO_VIEW_BUTTON_TAG, "VideoCtrlFull activity was canceled.");
                            break;
                        case Activity.RESULT_FIRST_USER:
                            Log.e(VIDEO_VIEW_BUTTON_TAG, "VideoCtrlFull activity returned RESULT_FIRST_USER.");
                            break;
                        default:
                            Log.e(VIDEO_VIEW_BUTTON_TAG, "Unexpected result code: " + resultCode);
                            break;
                    }

                    if (data == null) {
                        Log.e(VIDEO_VIEW_BUTTON_TAG, "Result data is null.");
                    } else {
                        // Uses -1 as the default to tell a missing extra apart from position 0.
                        int newPosition = data.getIntExtra("newPosition", -1);
                        if (newPosition == -1) {
                            Log.e(VIDEO_VIEW_BUTTON_TAG, "Invalid or missing newPosition extra.");
                        } else {
                            Log.e(VIDEO_VIEW_BUTTON_TAG, "Received newPosition: " + newPosition);
                        }
                    }

                    Toast.makeText(getContext(), "An error occurred in the result.", Toast.LENGTH_SHORT).show();
                    removeSelf();
                }
            }
        }

        /**
         * Removes this fragment from its manager once the result has been handled.
         */
        private void removeSelf() {
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commit();
            }
        }
    }

    /**
     * Same as the pause branch of playPauseVideo, but unconditional. isPrepared is kept, so the
     * next play resumes instead of preparing again.
     */
    public void onActivityPause() {
        playVideoBtn.setImageResource(R.drawable.play_solid);
        isPlaying = false;
        // Pause playback and update UI elements
        mediaPlayer.pause();
        handler.removeCallbacks(updateSeekBarRunnable);
        startRecordingBtn.setEnabled(true);
    }
}
