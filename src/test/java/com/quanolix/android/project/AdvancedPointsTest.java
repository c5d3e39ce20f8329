/*
 * Tests points on the demo project's Advanced page, opened through DemoSession. One test picks an
 * UltraDropPoint row from its search dialog and checks that it is saved with the finished session.
 * Another has a TelegramPoint exchange values through a replacement server, with a second raw
 * connection standing in for an office device. The packets to and from that connection are written
 * and read field by field with MFCOutputStream and MFCInputStream, in the same order on both
 * sides.
 */
package com.quanolix.android.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.Language;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.MFCOutputStream;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.ProjectListActivity;
import com.quanolix.android.Server;
import com.quanolix.android.ServerConnection;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Start;
import com.quanolix.android.Value;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.garronor.iomobile.mda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AdvancedPointsTest {
	/**
	 * Set by openAdvancedPage together with project, the cached project whose session is now open.
	 */
	private SessionActivity activity;
	private Project project;

	private void openAdvancedPage() {
		activity = DemoSession.open("Advanced").get();
		project = ProjectCache.get();
	}

	@Test
	public void ultraDropRowPickedFromTheSearchDialogIsStoredWithTheFinishedSession() {
		openAdvancedPage();
		UltraDropPoint supplier = (UltraDropPoint) project.findPoint("Supplier");
		// Clicking the spinner opens a dialog, taken below as the latest one shown.
		DemoSession.find(supplier.view, Spinner.class).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = dialog.getListView();
		assertEquals(4, rows.getAdapter().getCount());          // blank row + 3 suppliers

		// The filter applies once the looper has run, leaving Zenith Supplies as the first row.
		DemoSession.find(dialog.getWindow().getDecorView(), EditText.class).setText("zen");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Zenith Supplies", rows.getAdapter().getItem(0));
		shadowOf(rows).performItemClick(0);
		// The point stores the row's code, while the spinner shows the row's name.
		assertEquals("ZEN", supplier.value.toString());
		assertEquals("Zenith Supplies", ((TextView) DemoSession.find(supplier.view, Spinner.class).getChildAt(0)).getText().toString());

		project.findPoint("Name").setValue(Value.String("Ann"));
		UUID guid = project.session.guid;
		// The session is saved and closed within the click, so the database can be read right
		// after it.
		activity.findViewById(R.id.finish).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("ZEN", project.getDatabase(activity).load(guid, true, false).get("Supplier").toString());
		Cursor listed = project.getDatabase(activity).enumerateCursorByUUID(Database.SessionStatus.ACTIVE, guid.toString());
		assertTrue(listed.moveToFirst());
		// Column 5 of this guid's row holds the name in the form shown.
		assertTrue(listed.getString(5).contains("<(<Name>>=<<Ann>)>"));
		listed.close();
	}

	@Test
	public void telegramSendsItsPointsToTheServerAndAReceivedTelegramFillsThem() throws Exception {
		// One temporary folder serves the server as both its projects folder and its sessions
		// folder.
		File folder = Files.createTempDirectory("server").toFile();
		ReplacementServer replacement = new ReplacementServer("--port", "0", "--http-port", "0", "--password", "secret",
				"--projects", folder.getPath(), "--sessions", folder.getPath());
		replacement.start();
		// The settings are written straight into preferences rather than through the settings
		// screen, with encryption on.
		Application.instance().getSharedPreferences().edit().putString("hostname", "127.0.0.1")
				.putInt("port", replacement.getPort()).putString("password", "secret").putString("unit_id", "TAB1")
				.putBoolean("encryption", true).commit();
		Robolectric.buildActivity(ProjectListActivity.class).setup();       // the connection reports through it
		Start.idle();                                                       // and its project scan ends in this test
		openAdvancedPage();
		final Server server = Server.instance();
		// The session screen's Connect menu item starts the tablet's connection.
		shadowOf(activity).clickMenuItem(R.id.connect);
		waitFor(new Callable<Boolean>() { public Boolean call() { return server.isConnected(); } });

		// A second device (the office) on the same server receives what the tablet relays
		final Map<String, String> received = new HashMap<String, String>();
		// A raw connection with unit id OFFICE and encryption on; it records that it connected and
		// the fields of each data-channel packet.
		ServerConnection office = new ServerConnection(new ServerConnection.Listener() {
			public void onConnected() { received.put("connected", "yes"); }
			public void onConnectionFailed(String reason) {}
			public void onConnectionLost(String reason) {}
			public void onConnectionError(int error, String reason) {}
			public void promptUserToDownloadNewLanguageFile() {}
			public void onPacket(ServerConnection.PacketBytes packet, ServerConnection connection) throws Exception {
				MFCInputStream in = packet.getMFCInputStream();
				if (in.readByte() != 42) return;                  // S2C_DATA_CHANNEL
				// The header is read in order: a packet string, an int and a string, then a count
				// of string and value pairs stored by name.
				received.put("project", in.readPacketString() + " " + in.readInt() + " " + in.readString());
				for (int n = in.readCount(); n > 0; n--) received.put(in.readString(), in.readValue().toString());
			}
		}, "127.0.0.1", replacement.getPort(), "OFFICE", "secret", true);
		waitFor(new Callable<Boolean>() { public Boolean call() { return received.containsKey("connected"); } });

		project.findPoint("Name").setValue(Value.String("Ann"));
		TelegramPoint telegram = (TelegramPoint) project.findPoint("SendStatus");
		DemoSession.find(telegram.view, android.widget.Button.class).performClick();
		waitFor(new Callable<Boolean>() { public Boolean call() { return received.containsKey("name"); } });
		// The header carries the project file, the int and the sender TAB1 set in preferences.
		assertEquals("demo.ppc 4242 TAB1", received.get("project"));
		assertEquals("StatusUpdate", received.get("telegramname"));
		assertEquals("Ann", received.get("name"));
		assertTrue(received.containsKey("checked") && received.containsKey("total"));
		assertEquals(Language.get("Point.Telegram.TelegramSentValue"), telegram.value.toString());

		// The reply uses the same layout the tablet sent, with OFFICE as sender, and sets Name to
		// Bob.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MFCOutputStream out = new MFCOutputStream(bytes);
		out.writeByte(41);                                         // C2S_DATA_CHANNEL, relayed to the tablet
		out.writePacketString("demo.ppc");
		out.writeInt(4242);
		out.writeString("OFFICE");
		out.writeCount(2);
		out.writeString("telegramname");
		out.writeValue(Value.String("StatusUpdate"));
		out.writeString("name");
		out.writeValue(Value.String("Bob"));
		out.flush();
		office.send(bytes.toByteArray());
		final Point name = project.findPoint("Name");
		waitFor(new Callable<Boolean>() { public Boolean call() { return name.value.toString().equals("Bob"); } });
		assertEquals(Language.get("Point.Telegram.TelegramReceivedValue"), telegram.value.toString());
		// Teardown runs in order: the office closes, then the tablet disconnects, then the server
		// stops.
		office.close();
		server.disconnect();
		replacement.stop();
	}

	@Test
	public void telegramTakesAValueWhileItsPageIsNotShown() {
		// Opens Basics, so the page holding the telegram is not shown, and sets the telegram's
		// value directly.
		DemoSession.open("Basics");
		TelegramPoint telegram = (TelegramPoint) ProjectCache.get().findPoint("SendStatus");
		telegram.setValue(Language.get("Point.Telegram.TelegramReceivedValue"));
		assertEquals(Language.get("Point.Telegram.TelegramReceivedValue"), telegram.value.toString());
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Makes up to 200 tries 50 ms apart, about 10 s in all, and returns either way, leaving
		// any failure to the assertion that follows.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
