/*
 * Drives a voice point through its whole life in one session. The test clicks record, writes bytes
 * to the file the shadowed recorder reports as its output, stops, and saves. It then plays the
 * file with ShadowMediaPlayer, which is told the file lasts 1000 ms, and idles the main looper
 * past that time. Pausing the activity stores the session, so loading it back from the project
 * database checks the stored file name and bytes. The clear confirmation then empties the value.
 * The steps must run in this order because each button's text and enabled state depend on the step
 * before.
 */
package com.garlaria.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.quanolix.android.Application;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.project.DemoSession;
import com.quanolix.android.project.Project;

import java.io.File;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The demo project's VoicePoint "VoiceNote" records through MediaRecorder, keeps the recording as a
 * file value, plays it back through MediaPlayer and clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePointTest {

	@Test
	public void recordingIsStoredPlayedAndCleared() throws Exception {
		ActivityController<SessionActivity> controller = DemoSession.open("Media");
		Project project = ProjectCache.get();
		VoicePoint voice = (VoicePoint) project.findPoint("VoiceNote");
		// The button row is the first child of the point view's last child, so a change to that
		// layout breaks these casts.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) voice.view.getChildAt(voice.view.getChildCount() - 1)).getChildAt(0);
		Button record = (Button) buttons.getChildAt(0), save = (Button) buttons.getChildAt(1), play = (Button) buttons.getChildAt(2);

		record.performClick();
		assertEquals("Pause", record.getText().toString());
		// What the microphone wrote while recording
		byte[] audio = "AAC audio".getBytes();
		// Robolectric records no audio, so the file at the recorder's output path is written by
		// hand between the two record clicks, while recording is under way.
		String path = shadowOf(voice.recorder).getOutputPath();
		FileUtils.writeByteArrayToFile(new File(path), audio);
		record.performClick();
		save.performClick();
		assertEquals("Clear", save.getText().toString());

		// Media info registered for this data source lets ShadowMediaPlayer prepare the file: 1000
		// ms long with no preparation delay, so the two-second idle below runs playback to its end
		// and the button returns to "Play".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		play.performClick();
		assertTrue(shadowOf(voice.mediaPlayer).isReallyPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Play", play.getText().toString());

		// Pausing is what writes the session to the database here; the load that follows reads it
		// back by the session guid, with the file name carrying the point name and an mp4
		// extension.
		controller.pause();
		Value stored = project.getDatabase(Application.instance()).load(project.session.guid, true, false).get("VoiceNote");
		assertTrue(stored.getFileName(), stored.getFileName().matches("VoiceNote_[-_0-9]+\\.mp4"));
		assertArrayEquals(audio, IOUtils.toByteArray(stored.getFileData()));

		// The save button now reads "Clear", so a second click asks for confirmation, and the
		// positive answer empties the value and enables record again.
		save.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(voice.value.isEmpty());
		assertTrue(record.isEnabled());
	}
}
