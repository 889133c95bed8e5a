/*
 * Records microphone audio for one question into a file in the activity's local files directory,
 * while a background thread watches free storage. The MediaRecorder sits in a static field shared
 * by all instances: a new RecordScript stops any recorder still held there, and stop() on any
 * instance releases it. start() checks permission, mute and headset state before recording. stop()
 * may come from the UI, from start()'s error paths or from the watcher thread, and the running
 * flag lets only the first of these do the release.
 */
package ims.mobile.script;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.widget.Toast;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.main.ProjectActivity;

import java.io.File;

public class RecordScript 
{
  static MediaRecorder mediarecorder;
  private ProjectActivity pa;
  private String innerId;
  private String questId;
  private File recFile = null;
  /**
   * Set by startFreeSpaceThread and cleared by stop(); it is volatile so the watcher thread sees
   * the change and leaves its loop.
   */
  private volatile boolean running;
  /**
   * 20 MiB, i.e. 20,971,520 bytes; recording stops once free space drops below this.
   */
  private int minSpace = 20 * 1024 * 1024;
  
  public RecordScript(ProjectActivity pa, String innerId, String questId)
  {
    this.pa = pa;
    this.innerId = innerId;
    this.questId = questId;
    // Null when the directory cannot be written; start() then refuses with a RecordException.
    recFile = genRecVoiceFile(questId);
    if (mediarecorder != null)
    {
      try
      {
        DebugMessage.println("mediarecorder still running - force stop");
        // stop() does nothing unless running is set, so it is forced true here to release the
        // leftover recorder.
        running = true;
        stop();
      }
      catch (Throwable e)
      {
        DebugMessage.println(e);
      }
    }
  }
  
  public String getInnerId(){
    return innerId;
  }
  
  public String getRecFilePath(){
    return (recFile == null) ? null : recFile.getAbsolutePath();
  }
  
  public String getQuestId(){
    return questId;
  }
  
  public void start() throws Exception
  {
    try
    {
      if (recFile == null)
      {
        throw new RecordException(pa.getString(R.string.int_recordWriteProblem));
      }

      DebugMessage.println("recFile:" + recFile.getAbsolutePath(), DebugMessage.MESSAGE);

      boolean isRecordGranted = Info.isRecordGranted(pa);
      DebugMessage.println("Is record granted:" + isRecordGranted);

      if (!isRecordGranted)
      {
        throw new RecordException(pa.getString(R.string.int_recordPermission));
      }
      
      AudioManager audioM = (AudioManager) pa.getSystemService(Context.AUDIO_SERVICE);
      boolean muted = audioM.isMicrophoneMute();
      DebugMessage.println("Muted:" + muted + " headset connected:" + audioM.isWiredHeadsetOn());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
        printAudioDevices(audioM);
      }

      // The mute setting is switched off and then read back; if the mic stays muted, recording is
      // refused.
      if (muted)
      {
        DebugMessage.println("Changing microphoneMute setting to: false", DebugMessage.WARNING);
        audioM.setMicrophoneMute(false);
      }
      if (audioM.isMicrophoneMute())
      {
        throw new RecordException(pa.getString(R.string.int_micMuted));
      }
      if (audioM.isWiredHeadsetOn())
      {
        throw new RecordException(pa.getString(R.string.int_headset));
      }
      
      // MediaRecorder needs this order: source, then format, then encoder and output settings,
      // then prepare before start. A call out of order throws IllegalStateException, which is
      // handled below.
      mediarecorder = new MediaRecorder();
      mediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      mediarecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
      mediarecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
      mediarecorder.setAudioChannels(1);
      mediarecorder.setOutputFile(recFile.getAbsolutePath());
      mediarecorder.prepare();
      mediarecorder.start();
      startFreeSpaceThread();
    }
      catch (RecordException e)
    {
      // Refusals are rethrown unchanged and need no cleanup, because each is thrown before this
      // call creates a recorder.
      DebugMessage.println("record blocked exception");
      DebugMessage.println(e);
      throw e;
    }
    catch (IllegalStateException e)
    {
      DebugMessage.println("mediarecorder can't start - force clean");
      DebugMessage.println(e);
      // Forcing running lets stop() release the half-set-up recorder before the user-facing error
      // is thrown.
      running = true;
      stop();
      throw new Exception(pa.getString(R.string.int_recStartError), e);
    }
    catch (Exception e)
    {
      DebugMessage.println("mediarecorder other exception - force clean");
      DebugMessage.println(e);
      running = true;
      stop();
      throw new Exception(pa.getString(R.string.int_recError), e);
    }
  }

  private void printAudioDevices(AudioManager am)
  {
    AudioDeviceInfo[] adis = am.getDevices(AudioManager.GET_DEVICES_ALL);
    for (AudioDeviceInfo device : adis)
    {
      switch (device.getType())
      {
        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
          DebugMessage.println(device.getProductName() + ":" + device.getType() + " TYPE_WIRED_HEADSET");
          break;
        case AudioDeviceInfo.TYPE_BUILTIN_MIC:
          DebugMessage.println(device.getProductName() + ":" + device.getType() + " TYPE_BUILTIN_MIC");
          break;
        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
          DebugMessage.println(device.getProductName() + ":" + device.getType() + " TYPE_WIRED_HEADPHONES");
          break;
        default:
          DebugMessage.println(device.getProductName() + ":" + device.getType());
      }
    }
  }

  private void startFreeSpaceThread()
  {
    running = true;
    new Thread(new Runnable()
    {
      public void run()
      {
        // Checks every 10 seconds; an interrupt only cuts one sleep short.
        while (running)
        {
          DebugMessage.println("freeSpace:" + pa.freeSpace());
          if (pa.freeSpace() < minSpace)
          {
            break;
          }
          try
          {
            Thread.sleep(10000);
          }
          catch (InterruptedException e)
          {
            DebugMessage.println(e);
          }
        }
        // If running is still set here, the loop ended on low space rather than on stop(). The
        // alert is handed to pa.post and the recorder is stopped from this thread.
        if (running)
        {
          pa.post(new Runnable()
          {
            public void run()
            {
              pa.alert(pa.getString(R.string.int_noFreeSpace), 0);
            }
          });
          stop();
          running = false;
        }
      }
    }).start();
  }

  /**
   * Synchronized together with the running check, so calls from the watcher and the UI release the
   * recorder only once. Failures in stop and release are only logged, so release is still tried
   * and the field is still cleared.
   */
  public synchronized void stop()
  {
    if (running)
    {
      running = false;
      if (mediarecorder != null)
      {
        try
        {
          mediarecorder.stop();
        }
        catch (RuntimeException e)
        {
          DebugMessage.println(e);
        }
        try
        {
          mediarecorder.release();
        }
        catch (RuntimeException e)
        {
          DebugMessage.println(e);
        }
      }
      mediarecorder = null;
    }
  }
  
  /**
   * Shows a toast and returns null if the local files directory fails pa.checkFileDir. Otherwise
   * the name is built from the question id, user name and address id, so the same question, user
   * and address reuse one path.
   */
  public File genRecVoiceFile(String questId)
  {
    if (!pa.checkFileDir(pa.getLocalFilesDir()))
    {
      Toast.makeText(pa, pa.getString(R.string.main_noWrite, pa.getLocalFilesDir().getPath()), Toast.LENGTH_LONG).show();
      return null;
    }
    String addrId = pa.getInterviewView().getAddress().addressId;
    String username = pa.getUsername();
    return new File(pa.getLocalFilesDir(), questId + "-" + username + "-" + addrId + ".mp4");
  }

  class RecordException extends Exception
  {
    public RecordException(String mess)
    {
      super(mess);
    }
  }
}
