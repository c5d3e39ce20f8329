/*
 * Records microphone audio into a temporary MP4 file, plays it back, and stores the file's bytes
 * as this point's value. recorderState tracks the MediaRecorder, and setDisplayMode relabels and
 * enables the three buttons to match. The middle button's label then decides what a tap on it
 * does. The temporary path is fixed in the constructor: show copies the stored value into it,
 * recording overwrites it, saveAudioToValue reads it back into the value, and destroyView deletes
 * it. A progress-bar meter is driven by one-shot Timers that post to a Handler and reschedule
 * themselves until cancelTimer runs. On API N and above a recording can pause and resume; below N,
 * pausing stops and saves it.
 */
package com.garlaria.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garlaria.client.services.PermissionService;
import com.quanolix.android.Language;
import com.quanolix.android.Value;
import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

/**
 * One onClick serves all three buttons, telling them apart by object identity.
 */
public class VoicePoint extends Point implements View.OnClickListener {
    public static final String CLSID = "072ba26d-7e2f-471a-b60f-8c26c90df9a6";
    /**
     * Weight of the newest sample in getAmplitudeEMA; ema is static, so the running average is
     * shared by every VoicePoint instance.
     */
    private static final double EMA_FILTER = 0.6;
    private static double ema = 0.0;

    /**
     * Meter tints: red above -6 dB, green above -20 dB, blue below that and during playback.
     */
    private static int RedColor = Color.parseColor("#f62459");
    private static int GreenColor = Color.parseColor("#2abb9b");
    private static int BlueColor = Color.parseColor("#3498db");

    /**
     * Both are set once in the constructor, so every recording of this instance reuses the same
     * file.
     */
    private String tempFilePath;
    private String tempFileName;
    RecorderState recorderState = RecorderState.Stopped;

    /**
     * Each mode maps to one set of button labels and enabled flags in setDisplayMode;
     * RecordingInProgressWithoutPause is used only below API N.
     */
    private enum VoicePointDisplayMode {
        RecordingEmpty,
        RecordingInProgress,
        RecordingInProgressWithoutPause,
        RecordingPaused,
        RecordingSaved,
        PlaybackInProgress
    }

    private enum RecorderState {
        Stopped,
        Recording,
        Paused
    }

    private enum MeterDisplayMode {
        Recording,
        Playback
    }

    private enum AlertViewTags {
        AlertViewToConfirmDeletion,
        AlertViewToDisplayPermissionsWarning
    }

    /**
     * Timer tasks run on the Timer's own thread, so meter updates are posted through this handler
     * to reach the view.
     */
    private Handler meterTimerHandler;
    private Button recordButton;
    private Button playButton;
    private Button clearButton;
    ProgressBar meterSlider;
    Timer meterTimer;

    MediaRecorder recorder;
    MediaPlayer mediaPlayer;

    public VoicePoint(CustomPoint customPoint) throws Exception {
        super(customPoint);

        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1; two instances with the same name built in
        // the same second get the same path.
        tempFileName = String.format("%s_%4d-%02d-%02d_%02d-%02d-%02d.mp4", name, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        tempFilePath = new File(com.quanolix.android.Environment.getDocumentsDirectory(), tempFileName).getAbsolutePath();
    }

    @Override
    public View createView(Context context) {
        super.createView(context);

        // Binds to the looper of the thread calling createView, which is where the meter updates
        // will run.
        meterTimerHandler = new Handler();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        recordButton = new Button(context);
        recordButton.setText(Language.get("VoicePoint.ButtonRecord"));

        clearButton = new Button(context);
        clearButton.setText(Language.get("VoicePoint.ButtonSave"));

        playButton = new Button(context);
        playButton.setText(Language.get("VoicePoint.ButtonPlay"));

        LinearLayout buttonLayout = new LinearLayout(context);
        // All three buttons share this params object with weight 1, so they split the row evenly.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        // The order of the add calls sets the buttons' left-to-right order: record, middle
        // (save/clear/stop), play.
        for (Button button : new ArrayList<Button>() {{
            add(recordButton);
            add(clearButton);
            add(playButton);
        }}) {
            buttonLayout.addView(button, params);

            button.setOnClickListener(this);
        }
        layout.addView(buttonLayout);

        LinearLayout meterLayout = new LinearLayout(context);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;

        // Horizontal style gives a determinate bar; it is disabled because it only displays
        // levels.
        meterSlider = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        meterSlider.setEnabled(false);
        meterLayout.addView(meterSlider, params);
        layout.addView(meterLayout);

        // Must come after meterSlider is created, because it reads and replaces the slider's
        // drawable.
        setMeterDisplayMode(MeterDisplayMode.Recording);

        view.addView(layout);

        // setDisplayMode touches all three buttons, so it can only run after they are created
        // above.
        if (value != null && !value.isEmpty()) {
            setDisplayMode(VoicePointDisplayMode.RecordingSaved);
        } else {
            setDisplayMode(VoicePointDisplayMode.RecordingEmpty);
        }

        return view;
    }

    @Override
    public void destroyView() {
        super.destroyView();

        // Deletes only the temporary copy; any saved recording remains in the value.
        removeTemporaryFile();
    }

    @Override
    public void show() {
        super.show();

        runCaption = project.resolve(caption, null);

        // Restores the stored recording into the temporary file so that playback has something to
        // read.
        loadAudioFromValue();
     }

    @Override
    public void hide() {
        super.hide();

        // Finalizes a recording when the point is hidden. A live recording is paused first because
        // saveAudioRecording only stops a Paused recorder. Below N, pauseRecordingAudio has
        // already saved and set Stopped, so the following call only refreshes the buttons.
        if (recorderState == RecorderState.Paused) {
            saveAudioRecording();
        } else if (recorderState == RecorderState.Recording) {
            pauseRecordingAudio();
            saveAudioRecording();
        }

        cancelTimer();
    }

    @Override
    protected boolean setValueInternal(Value value) {
        boolean result = super.setValueInternal(value);

        // Every value change, including the empty value set by clearing, triggers a project
        // temporary save.
        project.temporarySave();

        return  result;
    }

    /**
     * With an empty value the temporary file is left as it is; write failures are swallowed.
     */
    private void loadAudioFromValue() {
        if (value != null && !value.isEmpty()) {
            try {
                FileOutputStream fos = new FileOutputStream(new File(tempFilePath));
                value.writeFileDataToStream(fos);
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the whole file. An empty file yields an empty value, and a missing or unreadable file
     * is only logged, leaving the value unchanged. The stored file name is rebuilt from the
     * current time, so it can differ from tempFileName.
     */
    private void saveAudioToValue() {
        File audioFile = new File(tempFilePath);

        try {
            byte[] audioBytes = FileUtils.readFileToByteArray(audioFile);
            if (audioBytes == null || audioBytes.length == 0) {
                setValue(Value.MakeEmpty());
            } else {
                Calendar c = Calendar.getInstance();
                setValue(Value.File(String.format("%s_%4d-%02d-%02d_%02d-%02d-%02d.mp4", name, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)), audioBytes));
            }
        } catch (Exception e) {
            Log.d("mds", "VoicePoint failed to save file: " + e.getMessage());
        }
    }

    /**
     * Replaces any earlier recorder with a freshly configured one: AAC in MPEG-4, 44.1 kHz, 128
     * kbps, two channels, written to the temporary file. MediaRecorder needs this order: source,
     * then format, then encoder and output file, then prepare. A prepare failure is only logged;
     * the start that follows then throws and is caught by startRecordingAudio.
     */
    private void prepareAudioSession() {
        // Play stays disabled while a recorder is being set up over the file the player reads.
        playButton.setEnabled(false);

        if (recorder != null) {
            recorder.release();
        }

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(128000);
        recorder.setAudioChannels(2);
        recorder.setOutputFile(tempFilePath);

        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                Log.i("mds", String.format("VoicePoint onInfo: what; %d, extra; %d", what, extra));
            }
        });

        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                Log.i("mds", String.format("VoicePoint onInfo: what; %d, extra; %d", what, extra));
            }
        });

        try {
            recorder.prepare();
        } catch (Exception e) {
            Log.d("mds", "VoicePoint recorder prepare failed: " + e.getMessage());
        }
    }

    /**
     * Cancels any running meter loop, then resets the bar to 0 of 100. Recording mode is tinted
     * gray, playback mode blue. mutate() gives this bar its own drawable state, so the tint does
     * not reach other views sharing the same drawable.
     */
    private void setMeterDisplayMode(MeterDisplayMode meterDisplayMode) {
        cancelTimer();

        Drawable drawable = meterSlider.getProgressDrawable().mutate();
        drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        meterSlider.setProgressDrawable(drawable);

        if (meterDisplayMode == MeterDisplayMode.Recording) {
            meterSlider.setMax(100);
            meterSlider.setProgress(0);
        } else {
            Drawable bluprogressDrawable = meterSlider.getProgressDrawable().mutate();
            bluprogressDrawable.setColorFilter(BlueColor, PorterDuff.Mode.SRC_IN);
            meterSlider.setProgressDrawable(bluprogressDrawable);
            meterSlider.setMax(100);
            meterSlider.setProgress(0);
        }
    }

    /**
     * Each mode sets all three labels, and the middle label is the state tappedClearButton reads.
     * With Save as its label, the middle button is enabled only in RecordingPaused. readOnly
     * disables the editing buttons, except in PlaybackInProgress, which ignores it.
     */
    private void setDisplayMode(VoicePointDisplayMode displayMode) {
        switch (displayMode) {
            case RecordingEmpty:
                recordButton.setText(Language.get("VoicePoint.ButtonRecord"));
                clearButton.setText(Language.get("VoicePoint.ButtonSave"));
                playButton.setText(Language.get("VoicePoint.ButtonPlay"));

                if (project.readOnly) {
                    recordButton.setEnabled(false);
                } else {
                    recordButton.setEnabled(true);
                }

                clearButton.setEnabled(false);
                playButton.setEnabled(false);
                break;

            case RecordingInProgress:
                recordButton.setText(Language.get("VoicePoint.ButtonPause"));
                clearButton.setText(Language.get("VoicePoint.ButtonSave"));
                playButton.setText(Language.get("VoicePoint.ButtonPlay"));

                if (project.readOnly) {
                    recordButton.setEnabled(false);
                } else {
                    recordButton.setEnabled(true);
                }

                clearButton.setEnabled(false);
                playButton.setEnabled(false);
                break;

            case RecordingPaused:
                recordButton.setText(Language.get("VoicePoint.ButtonRecord"));
                clearButton.setText(Language.get("VoicePoint.ButtonSave"));
                playButton.setText(Language.get("VoicePoint.ButtonRestart"));

                if (project.readOnly) {
                    recordButton.setEnabled(false);
                    clearButton.setEnabled(false);
                } else {
                    recordButton.setEnabled(true);
                    clearButton.setEnabled(true);
                }

                playButton.setEnabled(false);
                break;

            case RecordingInProgressWithoutPause:
                // Below N the record button reads Save, but a tap still goes to
                // pauseRecordingAudio, whose pre-N path stops and saves.
                recordButton.setText(Language.get("VoicePoint.ButtonSave"));
                clearButton.setText(Language.get("VoicePoint.ButtonClear"));
                playButton.setText(Language.get("VoicePoint.ButtonPlay"));

                if (project.readOnly) {
                    recordButton.setEnabled(false);
                } else {
                    recordButton.setEnabled(true);
                }

                clearButton.setEnabled(false);
                playButton.setEnabled(false);
                break;

            case RecordingSaved:
                recordButton.setText(Language.get("VoicePoint.ButtonRecord"));
                clearButton.setText(Language.get("VoicePoint.ButtonClear"));
                playButton.setText(Language.get("VoicePoint.ButtonPlay"));

                // Record stays disabled once a recording is saved; the user must clear it before
                // recording again.
                recordButton.setEnabled(false);

                if (project.readOnly) {
                    clearButton.setEnabled(false);
                } else {
                    clearButton.setEnabled(true);
                }

                playButton.setEnabled(true);
                break;

            case PlaybackInProgress:
                recordButton.setText(Language.get("VoicePoint.ButtonRecord"));
                clearButton.setText(Language.get("VoicePoint.ButtonStop"));
                playButton.setText(Language.get("VoicePoint.ButtonRestart"));

                recordButton.setEnabled(false);
                clearButton.setEnabled(true);
                playButton.setEnabled(true);
                break;
            default:
                recordButton.setText(Language.get("VoicePoint.ButtonRecord"));
                clearButton.setText(Language.get("VoicePoint.ButtonSave"));
                playButton.setText(Language.get("VoicePoint.ButtonPlay"));

                if (project.readOnly) {
                    recordButton.setEnabled(false);
                } else {
                    recordButton.setEnabled(true);
                }

                clearButton.setEnabled(false);
                playButton.setEnabled(false);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by reference, so the fields must hold the same instances that were
        // added to the layout.
        if (view == recordButton) {
            tappedRecordButton();
        } else if (view == playButton) {
            tappedPlayButton();
        } else if (view == clearButton) {
            tappedClearButton();
        }
    }

    private void tappedRecordButton() {
        // Without permissions a request is shown and nothing else happens; the user has to tap
        // again afterwards.
        if (!hasPermissionToRecord()) {
            PermissionService.displayPermissionRequest();
            return;
        }

        // Prepare audio record session component
        if (recorder == null) {
            prepareAudioSession();
        }

        // Stop any playing audio
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        // Toggles: Stopped or Paused starts or resumes; Recording pauses.
        if (recorderState != RecorderState.Recording) {
            startRecordingAudio();
        } else {
            pauseRecordingAudio();
        }
    }

    private void tappedPlayButton() {
        // Play is ignored while recording, since the recorder is still writing the file the player
        // would read.
        if (recorderState != RecorderState.Recording) {
            startPlayback();
        }
    }

    private void tappedClearButton() {
        // Chooses the action from the current label: Save finalizes, Stop ends playback, and any
        // other label (Clear) asks for confirmation.
        if (clearButton.getText().equals(Language.get("VoicePoint.ButtonSave"))) {
            saveAudioRecording();
        } else if (clearButton.getText().equals(Language.get("VoicePoint.ButtonStop"))) {
            stopPlayback();
        } else {
            displayConfirmForClearAudioRecording();
        }
    }

    private boolean hasPermissionToRecord() {
        return PermissionService.hasAllPermissions();
    }
    
    /**
     * Recording state, meter and timer are only switched on when the start or resume succeeded.
     */
    private void startRecordingAudio() {
        boolean success = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (recorderState == RecorderState.Paused) {
                // Resume recording
                recorder.resume();
                success = true;
            } else {
                // Start recording
                prepareAudioSession();
                try {
                    recorder.start();
                    success = true;
                } catch (Exception e) {
                    Log.d("mds", "Exception: " + e.getMessage());
                }
            }

            if (success) {
                setDisplayMode(VoicePointDisplayMode.RecordingInProgress);
            }
        } else {
            // On API levels below N, a failed start is only logged and the buttons stay as they were.
            prepareAudioSession();
            try {
                recorder.start();
                setDisplayMode(VoicePointDisplayMode.RecordingInProgressWithoutPause);
                success = true;
            } catch (Exception e) {
                Log.d("mds", "Exception: " + e.getMessage());
            }
        }

        if (success) {
            recorderState = RecorderState.Recording;

            // Resets the bar and cancels any playback loop before the microphone loop starts.
            setMeterDisplayMode(MeterDisplayMode.Recording);

            startTimerForRecordingDecibelMeter();
        }
    }

    /**
     * One-shot task after 100 ms; updateMicrophoneMeter schedules the next one, forming a polling
     * loop that runs until cancelTimer. The loop stops by itself if an update throws before it
     * reschedules.
     */
    private void startTimerForRecordingDecibelMeter() {
        cancelTimer();

        meterTimer = new Timer();
        meterTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                meterTimerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMicrophoneMeter();
                    }
                });
            }
        }, 100);
    }

    /**
     * Same self-rescheduling loop as the microphone meter, but every 50 ms and driving
     * updatePlaybackMeter.
     */
    private void startTimerForAudioPlaybackMeter() {
        cancelTimer();

        meterTimer = new Timer();
        meterTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                meterTimerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updatePlaybackMeter();
                    }
                });
            }
        }, 50);
    }

    /**
     * A cancelled Timer cannot take new tasks, so the field is cleared and the next loop builds a
     * new one.
     */
    private void cancelTimer() {
        if (meterTimer != null) {
            meterTimer.cancel();
            meterTimer = null;
        }
    }

    private void updateMicrophoneMeter() {
        try {
            // getMaxAmplitude gives the peak since the previous call; dividing by Short.MAX_VALUE
            // scales it to dB below full scale.
            double db = 20.0 * Math.log10(getAmplitude() / Short.MAX_VALUE);

            // Maps -57..0 dB onto 0..100. For example, amplitude 16384 gives about -6.02 dB, 89
            // bars, green; amplitude 1036 gives about -30 dB, 47 bars, blue. Silence gives
            // negative infinity, which ProgressBar clamps to 0.
            int bars = Double.valueOf(Double.valueOf(db + 57) / 57 * 100).intValue();
            meterSlider.setProgress(bars);

            int color = BlueColor;
            if (db > -6) {
                color = RedColor;
            } else if (db > -20) {
                color = GreenColor;
            }

            Drawable greenDrawable = meterSlider.getProgressDrawable().mutate();
            greenDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            meterSlider.setProgressDrawable(greenDrawable);

            startTimerForRecordingDecibelMeter();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same formula as the meter, applied to the smoothed amplitude; with refVal 32767 and ema
     * 32767 it returns 0 dB, and a zero ema gives negative infinity.
     */
    public double convertAmplitudeToDecibels(double refVal) {
        return  20.0 * Math.log10(getAmplitudeEMA() / refVal);
    }

    /**
     * Returns 0 when no recorder exists, so a caller working in dB gets negative infinity.
     */
    public double getAmplitude() {
        if (recorder != null) {
            return recorder.getMaxAmplitude();
        } else {
            return 0;
        }
    }

    /**
     * Example: from ema 0, two readings of 1000 give 600 and then 0.6*1000 + 0.4*600 = 840.
     */
    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        ema = EMA_FILTER * amp + (1.0 - EMA_FILTER) * ema;
        return ema;
    }

    /**
     * Only scheduled after startPlayback has created mediaPlayer. Progress is a percentage:
     * position 1500 of duration 6000 gives 25. A zero duration gives 0/0 = NaN, which casts to 0.
     */
    private void updatePlaybackMeter() {
        int duration = mediaPlayer.getDuration();
        int currentPosition = mediaPlayer.getCurrentPosition();

        if (currentPosition > 0) {
            Log.d("mds", String.format("Current time: %s", currentPosition));
        }

        int progress = (int) (((double) currentPosition / (double) duration) * 100);
        meterSlider.setProgress(progress);
        startTimerForAudioPlaybackMeter();
    }

    /**
     * Both paths end by resetting the meter, which also cancels the microphone polling loop.
     */
    private void pauseRecordingAudio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Pause recording
            recorder.pause();
            recorderState = RecorderState.Paused;
            setDisplayMode(VoicePointDisplayMode.RecordingPaused);
        } else {
            // This is the pre-N path. The recorder is released and the state set to Stopped before
            // saveAudioRecording runs. That makes saveAudioRecording return early after updating
            // the display, so saveAudioToValue is called directly afterwards.
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorderState = RecorderState.Stopped;
     
            saveAudioRecording();
            saveAudioToValue();
        }

        setMeterDisplayMode(MeterDisplayMode.Recording);
    }

    /**
     * The player is created once, with its listeners, and reused afterwards. reset returns it to
     * the idle state, which setDataSource requires. Because onError returns false, Android calls
     * the completion listener after an error, which restores the buttons. Other failures are only
     * logged.
     */
    private void startPlayback() {
        setDisplayMode(VoicePointDisplayMode.PlaybackInProgress);

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    audioPlayerDidFinishPlaying();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    return false;
                }
            });

            try {
                mediaPlayer.setDataSource(tempFilePath);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                Log.d("mds", "VoicePoint playback failed: " + e.getMessage());
            }
        } else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.reset();

            try {
                mediaPlayer.setDataSource(tempFilePath);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                Log.d("mds", "VoicePoint playback failed: " + e.getMessage());
            }
        }

        setMeterDisplayMode(MeterDisplayMode.Playback);
        startTimerForAudioPlaybackMeter();
    }

    /**
     * The stopped player is reset on the next startPlayback, so Restart plays from the beginning.
     */
    private void stopPlayback() {
        setDisplayMode(VoicePointDisplayMode.RecordingSaved);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        // Cancels the playback loop and returns the bar to zero.
        setMeterDisplayMode(MeterDisplayMode.Playback);
    }

    private void removeTemporaryFile() {
        File tempFile = new File(tempFilePath);

        // delete returns false when the file is absent; only a real removal is logged.
        if (tempFile.delete()) {
            Log.d("mds", String.format("Temporary file removed: %s", tempFilePath));
        }
    }

    private void displayConfirmForClearAudioRecording() {
        Context context = this.view.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Language.get("VoicePoint.ConfirmDeleteTitle"));
        builder.setMessage(Language.getWithFormat("VoicePoint.ConfirmDeleteMessage", this.name));
        // No simply dismisses the dialog; only Yes clears the recording.
        builder.setNegativeButton(Language.get("System.No"), null);
        builder.setPositiveButton(Language.get("System.Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                clearSavedAudioRecording();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
   }

    /**
     * The buttons switch to RecordingSaved even when nothing was recording. From Stopped it
     * returns without touching the value. Only a Paused recorder is stopped here, which finalizes
     * the MP4; hide pauses a live recording before calling this.
     */
    private void saveAudioRecording() {
        setDisplayMode(VoicePointDisplayMode.RecordingSaved);

        if (recorderState == RecorderState.Stopped) {
            return;
        }

        if (recorderState == RecorderState.Paused) {
            recorder.stop();
        }

        recorderState = RecorderState.Stopped;

        saveAudioToValue();
    }

    /**
     * Truncating the file to zero bytes means a later playback or save finds nothing. The empty
     * value triggers a temporary save through setValueInternal.
     */
    private void clearSavedAudioRecording() {
        setDisplayMode(VoicePointDisplayMode.RecordingEmpty);

        if (recorder != null) {
            // Errors are ignored because the recorder may already be released, as the pre-N pause
            // path does.
            try {
                recorder.reset();
                recorder.release();
            } catch (Exception ignored) {
            }
        }

        try {
            FileOutputStream fos = new FileOutputStream(new File(tempFilePath));
            fos.write(new byte[0]);
            fos.close();
        } catch (Exception ignored) {
        }

        setValue(Value.MakeEmpty());

        setMeterDisplayMode(MeterDisplayMode.Recording);
     }

    /**
     * Also reached after a playback error, since onError returns false; it stops the meter loop
     * and resets the bar to blue at zero.
     */
    private void audioPlayerDidFinishPlaying() {
        cancelTimer();
        setDisplayMode(VoicePointDisplayMode.RecordingSaved);
        setMeterDisplayMode(MeterDisplayMode.Playback);
    }
}
