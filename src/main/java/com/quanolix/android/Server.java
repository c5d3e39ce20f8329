/*
 * Keeps one client link to a configured host, moves a small state machine (Idle, Connecting,
 * Connected, Retrying, Error) through callbacks from ServerConnection, and answers the packets the
 * host sends. Incoming packets reach onPacket, which checks the state and the connection identity
 * and then dispatches by code to handlers. These handlers read the payload, write files,
 * preferences or databases, and usually reply with a packet built in a byte buffer and sent over
 * the current connection. Outgoing requests (session pushes, project checks, batched sessions,
 * removal notices) are built the same way. One Handler drives the 15-second retry and the
 * keep-alive tick, and a second Handler, with counters kept in preferences, debounces
 * project-install toasts.
 */
package com.quanolix.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.garlaria.client.CompressionHelper;
import com.garlaria.client.ContentLicensing;
import com.garlaria.client.Versioning;
import com.quanolix.android.project.IProject;
import com.quanolix.android.project.Project;
import com.quanolix.android.project.ProjectNoLoad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.garronor.iomobile.mda.R;

/**
 * Receives connection events and raw packets from the ServerConnection it creates, and passes
 * state changes, errors and packets on to its own Listener list.
 */
public class Server
    implements ServerConnection.Listener
{
    /**
     * Created lazily by instance(Context) and cleared by destroy(), so every caller of instance()
     * shares the same connection, state and session batch.
     */
    private static Server instance = null;
    /**
     * Disconnects before dropping the reference, so the connection is closed and pending retry and
     * ping messages are removed; a later instance(Context) builds a fresh object with Idle state
     * and an empty batch.
     */
    public static void destroy()
    {
        if (null != instance) {
            instance.disconnect();
            instance = null;
        }
    }

    /**
     * Only the context passed on the first call is kept; later calls return the existing object
     * whatever context they pass.
     */
    public static Server instance(Context context) {
        if (null == instance)
            instance = new Server(context);
        return instance;
    }

    /**
     * Returns null before instance(Context) has run or after destroy(); callers such as
     * onRemoveProject rely on it already being set.
     */
    public static Server instance() {
        return instance;
    }

    private final Context context;
    /**
     * Non-null only between connectToHost and disconnect; every reply and request goes through it,
     * and a send while it is null throws, which the public senders turn into a false result.
     */
    private ServerConnection connection = null;

    /**
     * Connecting is set when a connection object is made, Connected only from Connecting in
     * onConnected, Retrying by failAndRetry, Error by onConnectionError, and Idle by every
     * disconnect.
     */
    private enum State {
        Idle,
        Connecting,
        Connected,
        Retrying,
        Error
    }
    private State state = State.Idle;
    /**
     * Kept in insertion order; addListener rejects duplicates, so each listener gets each callback
     * once.
     */
    private ArrayList<Listener> listeners = new ArrayList<Listener>();

    /**
     * Message 1 triggers retry() and message 2 triggers pingPong(); disconnect removes both so no
     * stale timer fires after a connection ends.
     */
    private EventHandler handler;
    /**
     * The no-argument Handler binds to the looper of the thread that built this object, so the
     * install-toast runnable runs on that thread.
     */
    private Handler notificationTimer = new Handler();
    private Runnable notificationRunnable;

    /**
     * Used both as the quiet period that must pass before an install toast shows and as the delay
     * of the recheck timer, scaled by 1000 to milliseconds.
     */
    private static int SecondsToWaitBetweenProjectInstallNotifications = 3;
    public static final String UpgradeDownloadPromptNotification = "UpgradeDownloadPromptNotification";
    public static final String UpgradeInstallPromptNotification = "UpgradeInstallPromptNotification";
    public static final String LanguageFileDownloadPromptNotification = "LanguageFileDownloadPromptNotification";
    /**
     * Each entry holds, by index, the serialized byte length as an Integer, the Session, and the
     * ByteArrayOutputStream with its serialized bytes; sendCurrentBatchOfSessions reads them back
     * by those same indices.
     */
    ArrayList<ArrayList<Object>> currentSendSessionBatch = new ArrayList<ArrayList<Object>>();
    /**
     * Running sum of the serialized sizes in the batch, compared against the caller's batchSize to
     * decide when to flush.
     */
    int currentSendSessionBatchInBytes = 0;
    /**
     * Overwritten by every queued session, so a batch is sent under the name and unique of the
     * most recent session; callers should queue sessions of only one project per batch.
     */
    String currentSendSessionBatchProjectName;
    int currentSendSessionBatchProjectUnique = 0;

    /**
     * onPacket returns true when the listener handled the packet, which stops the client from
     * answering with an unknown-command reply.
     */
    public static interface Listener {
        public void onServerStateChanged(Server server);
        public void onServerError(Server server, String errorText);
        public boolean onPacket(Server server, MFCInputStream istream) throws Exception;
    }
    
    /**
     * Static and holding only a weak reference, so queued delayed messages do not keep the Server
     * alive; once it is collected, messages are dropped.
     */
    private static class EventHandler extends Handler {
        WeakReference<Server> reference;
        
        EventHandler(Server server) {
            reference = new WeakReference<Server>(server);
        }
        
        public void handleMessage(Message msg) {
            Server server = reference.get();
            if (null == server)
                return;
            
            // These codes match the sendEmptyMessageDelayed calls in failAndRetry (1) and
            // pingPong/onPacket (2).
            switch(msg.what) {
                case 1: server.retry(); break;
                case 2: server.pingPong(); break;
            }
        }  
    }
    
    /**
     * The last toast shown; both display methods cancel it first so at most one message toast is
     * visible.
     */
    private Toast toast;
    
    /**
     * Private so the only way to get an object is instance(Context); the EventHandler is bound to
     * the constructing thread's looper.
     */
    private Server(Context context) {
        this.context = context;
        handler = new EventHandler(this);
    }
    
    public void addListener(Listener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }
    
    public void removeListener(Listener l) {
        listeners.remove(l);
    }
    
    /**
     * Listeners hear only real changes, so the repeated setState(Idle) from disconnect calls made
     * while already idle is silent.
     */
    private void setState(State newState) {
        if (state == newState) return;
        state = newState;
        // The loop walks the live list, so a listener must not add or remove listeners inside
        // onServerStateChanged or ArrayList throws ConcurrentModificationException.
        for(Listener l : listeners)
            l.onServerStateChanged(this);
    }
    
    public boolean isConnecting() {
        return (state == State.Connecting);
    }
    
    public boolean isConnected() {
        return (state == State.Connected);
    }
    
    /**
     * Starts a new attempt from Idle, Retrying or Error, and does nothing while an attempt or link
     * already exists; any failure is swallowed.
     */
    public void connectIfContinuous() {
        try {
            if (isConnected() || isConnecting())
                return;
            connectWithoutErrorMessages();
            return; } 
        catch(Exception e) {
            return; }
    }
    
    public synchronized void connectWithErrorMessages() throws Exception {
        connect(true);
    }
    
    /**
     * Same as connect(true) in effect, but a validation error is only logged, which is what the
     * retry timer and onConnected-independent callers need.
     */
    public synchronized void connectWithoutErrorMessages() {
        try {
            connect(false); }
        catch(Exception e) {
                Debug.log(String.format("connect suppressed error: %s", e.getLocalizedMessage())); }
    }
    
    /**
     * Reads the connection settings from preferences; a missing hostname or unit id defaults to an
     * empty string, which the reachability check rejects, and a missing port defaults to 2001.
     */
    private synchronized void connect(Boolean showErrorMessages) throws Exception {
        // Closing any old connection first means a reconnect never leaves two ServerConnection
        // objects reporting to this listener.
        disconnect();
        
        SharedPreferences prefs = Application.instance().getSharedPreferences();
        String hostname = prefs.getString("hostname", "");
        int port = prefs.getInt("port", 2001);
        String password = prefs.getString("password", "");
        String unitID = prefs.getString("unit_id", "");

        // connectToHost returns a language key rather than text; it is translated here into the
        // exception message, so connectWithErrorMessages callers get readable text.
        String errorID = connectToHost(hostname, port, unitID, password);
        
        ///////////////////////////////////////////////////////////////////
        // If there is an error report it to the caller...
        //
        if (null != errorID && errorID.length() > 0) 
            throw new Exception(Language.get(errorID));
    }

    /**
     * A null result means only that an attempt started, not that the link is up; onConnected or
     * one of the failure callbacks arrives later.
     */
    public String connectToHost(String hostname, int port, String unitID, String password)
    {
        // Runs again here because connectToHost is public and may be called directly, so the old
        // link, state and timers are always cleared before validation.
        disconnect();
        
        String errorID = checkReachabilityWithDeviceConfiguration(hostname, port, unitID);
        if (null != errorID && errorID.length() > 0)
            return errorID;
        
        SharedPreferences prefs = Application.instance().getSharedPreferences();
        // Encryption is on unless the preference is explicitly set false.
        boolean encryption = prefs.getBoolean("encryption", true);

        connection = new ServerConnection(this, hostname, port, unitID, password, encryption);
        // Set right after creating the connection because onConnected only promotes the state from
        // Connecting; callbacks arriving in any other state are ignored.
        setState(State.Connecting);
        
        return null;
    }
    
    /**
     * Safe to call repeatedly; the "Disconnected" event is tracked only when a connection object
     * actually existed.
     */
    public void disconnect() {
        if (null != connection) {
            connection.close();
            connection = null;

            ProjectListActivity.trackEventOnInstance("Server", "Disconnected");
        }

        setState(State.Idle);
        handler.removeMessages(1);
        handler.removeMessages(2);
    }
    
    /**
     * Checks only the form of the settings and opens no network link; for example port 0 or 70000
     * returns "Network.ErrorInvalidPort", while a non-empty hostname with port 2001 and a unit id
     * returns null.
     */
    public String checkReachabilityWithDeviceConfiguration(String hostname, int port, String unitID) {
        if (null == hostname || hostname.length() == 0)
            return "Network.ErrorNoHostname";
        
        if (port <= 0 || port > 65535)
            return "Network.ErrorInvalidPort";
        
        if (null == unitID || unitID.length() == 0)
            return "Network.ErrorNoUnitID";
        
        return null;
    }
    
    @Override
    public void onConnectionFailed(String message) {
        // The message is formatted with the application name and the reason from the connection,
        // then shown by failAndRetry.
        failAndRetry(Language.getWithFormat("Network.ConnectionFailed", Application.getApplicationName(), message));
    }
    
    @Override
    public void onConnectionLost(String message) {
        // A raw format specifier as the reason gets the generic lost-connection text.
        String formatted = Language.getWithFormat("Network.ConnectionLost", Application.getApplicationName(), message);
        if (message != null && message.equalsIgnoreCase("Format specifier: s"))
            formatted = Language.get("Network.ConnectionWasLost");
        failAndRetry(formatted);
    }
    
    /**
     * The switch has only a default branch, so every state leads to a retry. The order matters:
     * disconnect sets Idle and removes pending messages, so Retrying and the new delayed message 1
     * must come after it or they would be wiped out.
     */
    private void failAndRetry(String message) {
        switch(state) {
            default:
                disconnect();
                setState(State.Retrying);
                // The retry fires 15 000 ms later through EventHandler, which calls retry().
                handler.sendEmptyMessageDelayed(1, 15 * 1000);
                displayMessage(message, Toast.LENGTH_SHORT);
                return;
        }
    }
    
    /**
     * Does nothing if the state moved on before the timer fired, for example a manual connect or
     * disconnect in the meantime.
     */
    protected void retry() {
        if (state != State.Retrying)
            return;
        // connect() disconnects again, which sets Idle, then connectToHost sets Connecting, so the
        // Retrying state ends here.
        connectWithoutErrorMessages();
    }

    /**
     * Unlike connection failures this schedules no retry; the client stays in Error until a
     * connect call, and connectIfContinuous will start one because Error is neither connected nor
     * connecting.
     */
    @Override
    public void onConnectionError(int code, String message) {
        disconnect();
        setState(State.Error);
        
        // A message supplied by the host wins; only an empty one is replaced by text chosen from
        // the error code.
        if (null == message || message.length() == 0) {
            switch(Packet.Error.fromCode(code)) {
                case PROTOCOL:
                    message = Language.get("Network.ProtocolMismatch");
                    break;
                case PASSWORD:
                    message = Language.get("Network.WrongPassword");
                    break;
                default:
                    message = Language.get("Network.HandshakeError");
                    break;
            }
        }

        for(Listener l : listeners) {
            l.onServerError(this, message);
        }

        // The toast is a fallback used only when no listener exists to report the error.
        if (listeners.size() == 0) {
            message = Language.getWithFormat("Network.ConnectionErrorMore", message);
            displayMessage(message, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onConnected() {
        // Callbacks that arrive after a disconnect or in another state are ignored, so a stale
        // connection cannot mark the client connected.
        if (state == State.Connecting) {
            setState(State.Connected);
            // Starts the keep-alive loop, then sends a push request with no project fields, which
            // covers every project.
            pingPong();
            pushSessions(null);
            displayMessage(Language.get("Network.Connected"), Toast.LENGTH_SHORT);
            Versioning.checkForUpdates();
            ProjectListActivity.trackEventOnInstance("Server", "Connected");
        }
    }

    /**
     * Keep-alive tick, run every 60 s while connected. Example: if nothing arrived for 131 s it
     * fails and retries; if nothing was sent for 59 s it sends a ping; otherwise it only
     * reschedules.
     */
    private void pingPong() {
        if (state != State.Connected)
            return;
        
        if (null == connection)
            return;

        long lastin = connection.timeSinceLastIn();
        // More than 130 000 ms without inbound traffic counts as a lost link and goes through the
        // normal retry path.
        if (lastin >= 130 * 1000) {
            failAndRetry(Application.getApplicationName() + " connection timed out.");
            return;
        }
        
        long lastout = connection.timeSinceLastOut();
        // A ping is sent only after 58 s without outbound traffic, so regular sends make pings
        // unnecessary; a send error is ignored because the inbound check will catch a dead link.
        if (lastout >= 58 * 1000) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                MFCOutputStream ostream = new MFCOutputStream(baos);
                ostream.writeByte(Packet.X2X_PING.code);
                ostream.flush();
                connection.send(baos.toByteArray());
                ostream.close();
            }
            catch(Exception e) {}
        }
        
        // Queues the next tick; onPacket removes and re-queues message 2 so only one tick is
        // pending at a time.
        handler.sendEmptyMessageDelayed(2, 60 * 1000);
    }
    
    @Override
    public void onPacket(ServerConnection.PacketBytes packetBytes, ServerConnection connection) throws Exception {
        // Each listener later gets a fresh stream from packetBytes, so bytes consumed by the
        // handlers here do not shift what listeners read.
        MFCInputStream istream = packetBytes.getMFCInputStream();
        
        if (state != State.Connected)
            return;
        
        if (null == this.connection)
            return;
        
        // Drops packets still delivered by a connection that has since been replaced or closed.
        if (this.connection != connection)
            return;
        
        int packetCode = istream.readByte();
        // Every packet except ping/pong is also forwarded to the listeners.
        boolean transient_ = true, consumed = true;

        // Codes not listed fall to default and are left unconsumed, though a listener can still
        // claim them.
        switch(Packet.fromCode(packetCode)) {
            default:
                consumed = false;
                break;
                
            case X2X_PING:
                transient_ = false;
                onPing(istream);
                break;
                
            case X2X_PONG:
                // ignore
                transient_ = false;
                break;
                
            case S2C_SET_UNITID:
                onSetUnitID(istream);
                break;
                
            case S2C_UPDATE_PROJECT_COMPRESSED:
                onUpdateProjectWithCompression(istream);
                // The licensing flag is saved only after the handler returns normally; if a
                // handler throws, the exception leaves onPacket, skipping listener forwarding and
                // the ping reschedule.
                ContentLicensing.saveFlagForServerInteraction();
                break;

            case S2C_UPDATE_PROJECT:
                onUpdateProjectWithoutCompression(istream);
                ContentLicensing.saveFlagForServerInteraction();
                break;

            case S2C_OUT_SESSION:
                onOutSession(istream);
                ContentLicensing.saveFlagForServerInteraction();
                break;

            case S2C_OUT_SESSION_BATCH:
                onOutSessionBatch(istream);
                ContentLicensing.saveFlagForServerInteraction();
                break;
                
            case S2C_PUSH_COMPLETE:
                // Record for licensing that the server was contacted
                ContentLicensing.saveFlagForServerInteraction();
                break;

            case S2C_UPGRADE_ADVISE:
                onUpgradeAdvise(istream);
                break;
                
            case S2C_UPGRADE_PAYLOAD:
                onUpgradePayload(istream);
                break;

            case S2C_PERISCOPE_OPEN:
                onPeriscopeOpen(istream);
                break;

            case S2C_LIST_PROJECTS:
                onListProjects(istream);
                break;

            case S2C_REMOVE_PROJECT:
                onRemoveProject(istream);
                break;
            case S2C_REMOVE_ALL_PROJECTS:
                onRemoveAllProjects(istream);
                break;

            case S2C_LANGUAGE_PAYLOAD:
                onReceiveLanguageFile(istream);
                break;

            case S2C_UPDATE_PROJECT_RESOURCE:
                onUpdateProjectResource(istream);
                ContentLicensing.saveFlagForServerInteraction();
                break;

            case S2C_LICENSE_RESPONSE:
                ContentLicensing.processLicenseResponse(istream);
                break;
                
        }
        
        if (transient_) {
            // Iterates a copy so a listener can add or remove listeners while handling a packet.
            for(Listener l : new ArrayList<Listener>(listeners)) {
                istream = packetBytes.getMFCInputStream();
                try {
                    // The OR keeps consumed true once any party handled the packet; a listener's
                    // exception is logged and the others still get the packet.
                    consumed = (l.onPacket(this, istream) || consumed);
                }
                catch(Exception e) {
                    Log.e("mds", String.format("Listener %s forward packet excpetion.", l.getClass().getCanonicalName()), e);
                }
            }
        }
        
        if (!consumed) {
            // The stream argument is not read by onUnknownPacket; only the code is echoed back.
            onUnknownPacket(packetCode, istream);
        }

        // Schedules the next keep-alive so it lands 60 s after the last send. Example: last send
        // 20 s ago gives 40 000 ms; a last send over 60 s ago gives a negative value, clamped to 0
        // so the tick runs at once.
        long idle = 60 * 1000 - this.connection.timeSinceLastOut();
        if (idle < 0)
            idle = 0;
        
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, idle);
    }

    /**
     * Payload is a short status, an int checksum, then the file; a nonzero status returns without
     * changes. The checksum is stored under "language.ini.crc" with a synchronous commit before
     * the project list reloads.
     */
    private void onReceiveLanguageFile(MFCInputStream istream) {
        try {
            if (istream.readShort() != 0)
                return;

            int crc = istream.readInt();
            // Uses the bytes still available as the file length, so everything after the checksum
            // becomes the language file.
            byte[] buffer = new byte[istream.available()];
            istream.read(buffer);

            Language.updateClientLanguageFile(buffer);
            SharedPreferences.Editor prefEditor = Application.instance().getSharedPreferences().edit();
            prefEditor.putInt("language.ini.crc", crc);
            prefEditor.commit();
            ProjectListActivity.getInstance().reloadProjectListActivity();
        } catch(IOException e) {
            Log.e("mds", "Failed to receive client language file", e);
        }
    }

    /**
     * The payload is ignored and no reply is sent from here.
     */
    private void onRemoveAllProjects(MFCInputStream istream) {
        ProjectListActivity activity = ProjectListActivity.getInstance();
        activity.removeAllProjects();
    }

    /**
     * Replies with the command code followed by the code that nothing handled.
     */
    private void onUnknownPacket(int code, MFCInputStream istream) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MFCOutputStream ostream = new MFCOutputStream(baos);
        ostream.writeByte(Packet.C2S_UNKNOWN_COMMAND.code);
        ostream.writeByte(code);
        ostream.flush();
        connection.send(baos.toByteArray());
        ostream.close();
    }
    
    /**
     * The reply holds the count, then the path and unique number of each linked project, with each
     * entry read through ProjectNoLoad from the known project path.
     */
    private void onListProjects(MFCInputStream istream) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MFCOutputStream ostream = new MFCOutputStream(baos);
        ostream.writeByte(Packet.C2S_LIST_PROJECTS.code);

        ProjectListActivity activity = ProjectListActivity.getInstance();
        ArrayList<ProjectListActivity.KnownProject> projects = activity.getLinkedProjects();
        int count = projects.size();
        ostream.writeInt(count);
        for(int i = 0; i < count; i++) {
            ProjectListActivity.KnownProject project = projects.get(i);
            ProjectNoLoad projectNoLoad = new ProjectNoLoad(context, project.path);
            ostream.writePacketString(projectNoLoad.path);
            ostream.writeInt(projectNoLoad.getUnique());
        }
        
        ostream.flush();
        connection.send(baos.toByteArray());
        ostream.close();
    }
    
    /**
     * Payload is filename and unique. Not installed gives a "not_installed" reply; installed with
     * no active sessions deletes the file and join records and replies "auto"; installed with
     * active sessions sends no reply and only rechecks for unlinked projects. An installed project
     * is always marked unlinked first.
     */
    private void onRemoveProject(MFCInputStream istream) throws Exception {
        String projectFilename = istream.readPacketString();
        int unique = istream.readInt();

        ProjectListActivity activity = ProjectListActivity.getInstance();

        ProjectListActivity.KnownProject kp = ProjectListActivity.getInstance().getProjectFromInstalledProjects(projectFilename);
        Project project = (null != kp) ? new Project(activity, kp.path) : null;
        if (null != kp)
            activity.updateProjectIsLinkedStatus(kp.path, false);

        if (null != project) {
            if (activity.getActiveSessionCountIncludingSubProjects(project) == 0) {
                activity.deleteProjectFile(project.path, project.getUnique(), false);
                activity.removeProjectJoinRecords(project.path);
                // Server.instance() is this same object, since the handler only runs on the shared
                // instance.
                Server.instance().sendPacketProjectWillBeRemovedAutomatically(projectFilename, unique);
            } else {
                activity.checkIfThereAreUnlinkedProjects();
            }
        } else {
            sendPacketProjectCannotBeRemovedBecauseItIsNotInstalled(projectFilename, unique);
        }
    }

    /**
     * The ping is answered here and is not forwarded to listeners, because onPacket clears
     * transient_ for it.
     */
    private void onPing(MFCInputStream istream) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MFCOutputStream ostream = new MFCOutputStream(baos);
        ostream.writeByte(Packet.X2X_PONG.code);
        ostream.flush();
        connection.send(baos.toByteArray());
        ostream.close();
    }
    
    /**
     * An empty unit id leaves the stored one unchanged; the reply always carries the value
     * actually stored, so the host learns what the client kept.
     */
    private void onSetUnitID(MFCInputStream istream) throws Exception
    {
        String unit_id = istream.readPacketString();

        SharedPreferences prefs = Application.instance().getSharedPreferences();
        
        if (unit_id.length() > 0) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("unit_id", unit_id);
            edit.commit();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MFCOutputStream ostream = new MFCOutputStream(baos);
        ostream.writeByte(Packet.C2S_UNITID_CHANGED.code);
        ostream.writePacketString(prefs.getString("unit_id", ""));
        ostream.flush();
        connection.send(baos.toByteArray());
        ostream.close();
    }

    private void onUpdateProjectWithCompression(MFCInputStream istream) throws Exception {
        onUpdateProject(istream, true);
    }
    private void onUpdateProjectWithoutCompression(MFCInputStream istream) throws Exception {
        onUpdateProject(istream, false);
    }

    /**
     * Payload is filename, unique and a short status, and the rest of the packet is the project
     * file. A nonzero status returns at once with no reply. Otherwise the file is written, the
     * outcome sent as a short, the cached copy dropped, and timings logged and sent to Answers.
     */
    private void onUpdateProject(MFCInputStream istream, boolean usingCompression) throws Exception
    {
        long functionStartTime = System.currentTimeMillis();
        Map<String, Object> customEvents = new HashMap<>();
        customEvents.put("Using Compression?", usingCompression ? "YES" : "NO");

        String filename = istream.readPacketString();
        int unique = istream.readInt();
        int success = istream.readShort();
        if (success != 0)
            return;

        ProjectListActivity activity = ProjectListActivity.getInstance();

        // Add current project to set of known projects and mark it as linked
        ProjectListActivity.KnownProject projectInfo = ProjectListActivity.getInstance().getProjectFromInstalledProjects(filename);
        if (null != projectInfo) {
            projectInfo.createSubProjectRecords(activity);
            projectInfo.isLinked = true;
            activity.updateProjectIsLinkedStatus(projectInfo.path, true);
        }

        FileOutputStream ostream = null;
        byte[] databuf = new byte[16 * 1024];
        customEvents.put("Project Name", filename);

        // The install counter rises before the debounce check, so the toast that eventually shows
        // counts this project too.
        incrementNumberOfNotificationsForInstalledProjects();
        attemptToNotifyUserOfInstalledProjects();

        activity.checkIfThereAreUnlinkedProjects();

        // The reply header is built first so either the success or the catch branch can append its
        // outcome short.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MFCOutputStream ostream2 = new MFCOutputStream(baos);
        ostream2.writeByte(Packet.C2S_PROJECT_UPDATED.code);
        ostream2.writePacketString(filename);
        ostream2.writeInt(unique);
        long timeToDiskStartTime = System.currentTimeMillis();
        try {
            // Throws IOException for names outside the documents directory; the catch below then
            // replies UNKNOWN and no file is opened.
            requireDocumentPath(filename);
            ostream = Environment.getFileOutputStream(filename);



            if (usingCompression) {
                ByteArrayOutputStream compressedByteStream = new ByteArrayOutputStream();
                while(true) {
                    // Copies the rest of the packet in chunks of at most 16 KiB; for example 40
                    // 000 remaining bytes are read as 16 384, 16 384 and 7 232.
                    int lendata = Math.min(istream.available(), databuf.length);
                    if (0 == lendata)
                        break;
                    istream.read(databuf, 0, lendata);
                    compressedByteStream.write(databuf, 0, lendata);
                }
                // The whole compressed payload is gathered first because
                // CompressionHelper.decompressBytes takes one complete array.
                byte[] chunkedBytes = compressedByteStream.toByteArray();
                Log.e("mds", String.format("Bytes received (compressed): %d", chunkedBytes.length));
                customEvents.put("Bytes received", chunkedBytes.length);

                long decompressionTimeStart = System.currentTimeMillis();
                byte[] uncompressedBytes = CompressionHelper.decompressBytes(chunkedBytes);
                double decompressionDuration = (System.currentTimeMillis() - decompressionTimeStart) / 1000.0;

                Log.e("mds", String.format("PROJECT COMPRESSION IOS TIME DECOMPRESSION = %s", decompressionDuration));
                customEvents.put("Decompression duration", decompressionDuration);

                ostream.write(uncompressedBytes);

            } else {
                while (true) {
                    int lendata = Math.min(istream.available(), databuf.length);
                    if (0 == lendata) {
                        break;
                    }
                    istream.read(databuf, 0, lendata);
                    ostream.write(databuf, 0, lendata);
                }

                // The channel size equals the bytes written by this stream since it was opened,
                // which is the length of the uncompressed payload.
                long bytesReceived = ostream.getChannel().size();
                Log.e("mds", String.format("Bytes received (compressed): %d", bytesReceived));
                customEvents.put("Bytes received", bytesReceived);
            }
            ostream.flush();
            // Result codes on the wire are Packet.Error ordinals, so the order of that enum's
            // constants is part of the protocol.
            ostream2.writeShort(Packet.Error.SUCCESS.ordinal());
        } catch (Exception e) {
            ostream2.writeShort(Packet.Error.UNKNOWN.ordinal());
        } finally {
            if (ostream != null) {
                try {
                    ostream.close();
                } catch (Exception e) {
                    Log.e("Test: ", e.getLocalizedMessage());
                }
            }
        }
        double timeToDiskDuration = (System.currentTimeMillis() - timeToDiskStartTime) / 1000.0;
        Log.e("mds", String.format("PROJECT COMPRESSION IOS TIME TO READ BYTES TO DISK = %s", timeToDiskDuration));
        customEvents.put("Time to disk", timeToDiskDuration);

        // A cached copy of the same project is cleared so the next load reads the file just
        // written.
        Project currentProject = ProjectCache.get();
        if (null != currentProject && currentProject.getFilename().equals(filename)) {
            ProjectCache.clear();
        }
        ostream2.flush();
        // The reply goes out only after the file is closed and the cache cleared, so the host is
        // told after the new file is in place.
        connection.send(baos.toByteArray());
        ostream2.close();

        try {
            LocalNotifications.postNotification(new ProjectUpdatedNotification(filename, unique, context));
        } catch (Exception e) {
            Log.e("Server::onUpdateProject", e.getMessage());
        }

        double functionDuration = (System.currentTimeMillis() - functionStartTime) / 1000.0;
        Log.e("mds", String.format("PROJECT COMPRESSION IOS TIME HANDLING PACKET (%s) = %s", usingCompression ? "compressed" : "uncompressed", functionDuration));
        customEvents.put("Time handling packet", functionDuration);

        // Only String and Number values become attributes; every value put into customEvents here
        // is one of those types.
        CustomEvent analytics = new CustomEvent("Benchmark Project Install");
        for (String eventName : customEvents.keySet()) {
            Object value = customEvents.get(eventName);
            if (value instanceof String) {
                analytics.putCustomAttribute(eventName, (String) value);
            } else if (value instanceof Number) {
                analytics.putCustomAttribute(eventName, (Number) value);
            } else {
                Log.e("mds", "Failed to add custom attribute to fabric AnswersEvent. Ensure the attribute is a String or Number!");
            }
        }
        Answers.getInstance().logCustom(analytics);
    }

    /**
     * Both paths are made canonical, resolving "." and "..", and the target must lie strictly
     * below the documents directory; "a/b.prj" passes, while "../x" or "." fail because they do
     * not start with the base path plus a separator.
     */
    private static void requireDocumentPath(String name) throws IOException {
        File base = new File(Environment.getDocumentsDirectory(), ".").getCanonicalFile();
        File target = new File(Environment.getDocumentsDirectory(), name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator))
            throw new IOException("Invalid project file name: " + name);
    }

    /**
     * Posted through LocalNotifications under NAME after a single session is stored, carrying the
     * project and session to observers.
     */
    public class SessionReceivedNotification extends LocalNotifications.Notification
    {
        public final static String NAME = "SessionReceivedNotification";

        Project project;
        Session session;

        public SessionReceivedNotification(Project project, Session session)
        {
            super(Server.SessionReceivedNotification.NAME);
            this.project = project;
            this.session = session;
        }
        Project getProject() { return project; }
        Session getSession() { return session; }
    }

    /**
     * Payload is filename, unique and one serialized session read by the Session constructor. The
     * reply is SUCCESS plus the session guid, LOCKED when storing fails or throws, or NOT_PRESENT
     * when the project cannot be loaded.
     */
    private void onOutSession(MFCInputStream istream) throws Exception
    {
        String filename = istream.readPacketString();
        int unique = istream.readInt();
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MFCOutputStream ostream = new MFCOutputStream(baos);
        ostream.writeByte(Packet.C2S_OUT_SESSION.code);
        ostream.writePacketString(filename);
        ostream.writeInt(unique);
        
        Project project = ProjectCache.loadNoReplace(context, filename, unique);
        if (null != project) {
            try {
                Database database = project.getDatabase(context);
                Session session = new Session(project, istream);
                if (database.store(session, 1)) {
                    ostream.writeShort(Packet.Error.SUCCESS.ordinal());
                    ostream.writeUUID(session.guid);
                    LocalNotifications.postNotification(new SessionReceivedNotification(project, session));
                }
                else
                    ostream.writeShort(Packet.Error.LOCKED.ordinal());
            }
            catch(Exception e) {
                ostream.writeShort(Packet.Error.LOCKED.ordinal());
            }
            
            // Only a project that is not the one held by ProjectCache is closed, so the cached
            // project stays open for other users.
            if (project != ProjectCache.get())
                project.close();
        }
        else
            ostream.writeShort(Packet.Error.NOT_PRESENT.ordinal());
        
        ostream.flush();
        connection.send(baos.toByteArray());
        ostream.close();
    }

    /**
     * Payload: int count, filename via readString, int unique, then for each session a UUID, an
     * int byte length and the session bytes. The reply repeats the header, adds an overall short
     * code, then a short code and UUID for each session read.
     */
    private void onOutSessionBatch(MFCInputStream istream) throws Exception
    {
        ArrayList<Map<String, Object>> sessionResponses = new ArrayList<Map<String, Object>>();
        Map<String, Object> sessionResponse = null;

        int count       		= istream.readInt();
        String filename 		= istream.readString();
        int unique      		= istream.readInt();

        System.out.println(String.format("Receiving %d sessions in batch.", count));

        ByteArrayOutputStream baos 	= new ByteArrayOutputStream();
        MFCOutputStream ostream 	= new MFCOutputStream(baos);

        ostream.writeByte(Packet.C2S_OUT_SESSION_BATCH.code);
        ostream.writeInt(count);
        ostream.writePacketString(filename);
        ostream.writeInt(unique);

        // The reply header is built but nothing is sent when the filename is empty or the count is
        // zero.
        if (null == filename ||
                filename.length() == 0 ||
                count == 0) {

            return;
        }

        boolean shouldContinueToReadBytesFromStream = true;
        // Overwritten on every session read, so after the loop it holds the result of the last
        // session parsed.
        int cumulativeResultCode = Packet.Error.SUCCESS.ordinal();
        int sessionsRead         = 0;
        boolean successfullyLoadedSessions 	= false;
        Project project 			= ProjectCache.loadNoReplace(context, filename, unique);
        Database database 			= null;

        if (null != project)
            database = project.getDatabase(context);

        while (shouldContinueToReadBytesFromStream) {
            try {
                Session session = null;
                UUID guid               = istream.readUUID();
                int sessionBytesCount   = istream.readInt();
                sessionResponse         = new HashMap<String, Object>();

                String guid_string	= guid.toString();

                // Without a project or database the session bytes are read into a throwaway array
                // using the length prefix, so the stream lands on the next session's UUID.
                if (null == project || null == database) {
                    // Skip over this session's bytes to reach the next session.
                    istream.read(new byte[sessionBytesCount]);
                    cumulativeResultCode  = null == project ? Packet.Error.NOT_PRESENT.ordinal() : Packet.Error.LOCKED.ordinal();
                    sessionResponse.put("resultCode", cumulativeResultCode);
                    sessionResponse.put("sessionGuidString", guid_string);
                } else {
                    session = new Session(project, istream);
                    if (null == session) {
                        cumulativeResultCode  = Packet.Error.UNKNOWN.ordinal();
                        sessionResponse.put("resultCode", cumulativeResultCode);
                        sessionResponse.put("sessionGuidString", guid_string);
                    } else {
                        cumulativeResultCode = Packet.Error.SUCCESS.ordinal();
                        sessionResponse.put("session", session);
                        sessionResponse.put("resultCode", cumulativeResultCode);
                        sessionResponse.put("sessionGuidString", guid_string);
                    }
                }
                sessionsRead = sessionsRead+1;
                sessionResponses.add(sessionResponse);
                // Stops once count sessions have been read.
                shouldContinueToReadBytesFromStream = sessionsRead != count;
            } catch (Exception e) {
                sessionsRead = sessionsRead+1;
                shouldContinueToReadBytesFromStream = false;
            }
        }

        // Sessions are inserted together, only when the last result was SUCCESS; a failed bulk
        // insert turns the overall code into LOCKED.
        if (cumulativeResultCode == Packet.Error.SUCCESS.ordinal()) {
            boolean partialYield = true;
            successfullyLoadedSessions = database.bulkInsertMultipleSessions(sessionResponses, 1, partialYield);
            if (!successfullyLoadedSessions) {
                cumulativeResultCode = Packet.Error.LOCKED.ordinal();
            }
        }

        if (null != project && project != ProjectCache.get())
            project.close();

        ostream.writeShort(cumulativeResultCode);

        System.out.println(String.format("Session responses to write: %d when %d were received", sessionResponses.size(), count));

        // Writes one short code and UUID per completed entry, in the order they were read.
        for (Map<String, Object> sessionResponseDictionary : sessionResponses) {
            UUID sessionGuid = UUID.fromString((String)sessionResponseDictionary.get("sessionGuidString"));
            int sessionResultCode = (Integer)sessionResponseDictionary.get("resultCode");
            ostream.writeShort(sessionResultCode);
            ostream.writeUUID(sessionGuid);
        }

        ostream.flush();
        connection.send(baos.toByteArray());
        ostream.close();

        // The project list reloads only when every session was stored by the bulk insert.
        boolean canNotifyClients = cumulativeResultCode == Packet.Error.SUCCESS.ordinal() && successfullyLoadedSessions;
        if (canNotifyClients)
            ProjectListActivity.getInstance().scanAndReloadProject(filename, unique);
    }


    /**
     * The payload is ignored; observers of the download-prompt notification decide what to do.
     */
    private void onUpgradeAdvise(MFCInputStream istream) throws Exception {
        promptUserToDownloadUpgrade();
    }

    /**
     * Payload is a short status, a 20-byte header, then the package bytes written to MDS.apk in
     * the documents directory with MODE_WORLD_READABLE, which the lint annotation permits. On
     * success the install prompt is posted.
     */
    @SuppressLint("WorldReadableFiles")
    private void onUpgradePayload(MFCInputStream istream) throws Exception
    {
        int code = istream.readShort();
        if (code != 0)
            return;
        
        // skip 20-byte header
        istream.read(new byte[20]);
        
        String fileName = "MDS.apk";
        File file = new File(Environment.getDocumentsDirectory(), fileName);
        FileOutputStream fileStream = null;
        
        try {
            // The buffer is at least 64 KiB, or larger when more bytes remain.
            byte[] buffer = new byte[Math.max(istream.available(), 64 * 1024)];
            fileStream = Environment.getFileOutputStream(fileName, Context.MODE_WORLD_READABLE);
            while(true) {
                // The loop ends when read reports 0 or -1, meaning the packet is exhausted.
                int bytesRead = istream.read(buffer);
                if (bytesRead <= 0)
                    break;
                fileStream.write(buffer, 0, bytesRead);
            }
            fileStream.close();
            promptUserToInstallUpgrade();
        }
        catch(Exception e) {
            // On failure the exception text is shown and, if the stream was opened, it is closed
            // and the partial file deleted.
            displayMessage(e.toString(), Toast.LENGTH_LONG);
            if (null != fileStream) {
                try {
                    fileStream.close();
                    file.delete();
                }
                catch(Exception e2) {}
            }
        }
    }
    
    /**
     * Always replies that the feature is unavailable, whatever the payload.
     */
    private void onPeriscopeOpen(MFCInputStream istream) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MFCOutputStream ostream = new MFCOutputStream(baos);
        ostream.writeByte(Packet.C2S_PERISCOPE_CLOSED.code);
        ostream.writeShort(Packet.Error.UNAVAILABLE.ordinal());
        ostream.flush();
        connection.send(baos.toByteArray());
        ostream.close();
    }
    
    /**
     * Payload is filename, unique, resource name, int size and the bytes. The reply ends with an
     * int flag, 0 for success and 1 for failure; a size of 0 counts as success without writing
     * anything, and a short read counts as failure.
     */
    private void onUpdateProjectResource(MFCInputStream istream) throws Exception {
        String filename = istream.readPacketString();
        int unique = istream.readInt();
        String resource = istream.readPacketString();
        int sizeof = istream.readInt();
        
        // 0 reports success, 1 failure
        int failed = 1;
        if (sizeof > 0) {
            try {
                byte[] buffer = new byte[sizeof];
                int read = istream.read(buffer, 0, sizeof);
                if (read == sizeof) {
                    // The output path comes from the project's unique number and the resource
                    // name; the filename appears only in the reply and the log.
                    String outfile = Application.instance().getFileForProjectResource(unique, resource);
                    FileOutputStream fos = Environment.getFileOutputStream(outfile);
                    fos.write(buffer, 0, sizeof);
                    fos.close();
                    failed = 0;
                }
            } catch(Exception e) {
                Log.e("mds", String.format("Failed to save resource for project %s", filename));
            }
        } else {
            failed = 0;
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MFCOutputStream ostream = new MFCOutputStream(baos);
        ostream.writeByte(Packet.C2S_UPDATE_PROJECT_RESOURCE.code);
        ostream.writePacketString(filename);
        ostream.writeInt(unique);
        ostream.writePacketString(resource);
        ostream.writeInt(failed);
        ostream.flush();
        connection.send(baos.toByteArray());
        ostream.close();
    }

    /**
     * With a null project only the command code is sent, asking for all projects; otherwise the
     * filename and unique narrow it. Any failure, including no connection, returns false.
     */
    public boolean pushSessions(IProject project) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MFCOutputStream ostream = new MFCOutputStream(baos);
            ostream.writeByte(Packet.C2S_PUSH_SESSIONS.code);
            if (null != project) {
                ostream.writePacketString(project.getFilename());
                ostream.writeInt(project.getUnique());
            }
            ostream.flush();
            connection.send(baos.toByteArray());
            ostream.close();
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * Sends filename, unique and revision; false means the request could not be built or sent.
     */
    public boolean checkProject(IProject project) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MFCOutputStream ostream = new MFCOutputStream(baos);
            ostream.writeByte(Packet.C2S_CHECK_PROJECT.code);
            ostream.writePacketString(project.getFilename());
            ostream.writeInt(project.getUnique());
            ostream.writeInt(project.getRevision());
            ostream.flush();
            connection.send(baos.toByteArray());
            ostream.close();
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    public boolean updateProject(IProject project) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MFCOutputStream ostream = new MFCOutputStream(baos);
            ostream.writeByte(Packet.C2S_UPDATE_PROJECT.code);
            ostream.writePacketString(project.getFilename());
            ostream.writeInt(project.getUnique());
            ostream.flush();
            connection.send(baos.toByteArray());
            ostream.close();
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * The session is serialized after the project's filename and unique; the stream is flushed but
     * not closed here.
     */
    public boolean sendSession(Session session) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MFCOutputStream ostream = new MFCOutputStream(baos);

            ostream.writeByte(Packet.C2S_IN_SESSION.code);
            ostream.writePacketString(session.project.getFilename());
            ostream.writeInt(session.project.getUnique());
            session.output(ostream);
            ostream.flush();
            connection.send(baos.toByteArray());
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * Flushes when the running size reaches batchSize or the session is the last. Example:
     * batchSize 10 000 and sessions of 4 000, 4 000 and 3 000 bytes send on the third, at 11 000,
     * returning true; the first two return false.
     */
    public boolean queueNextSessionInBatch(Session session, boolean finalSession, int batchSize) {
        currentSendSessionBatchProjectName = session.project.getFilename();
        currentSendSessionBatchProjectUnique = session.project.getUnique();

        addSessionToCurrentBatchOfSessions(session);
        System.out.println(String.format("Adding session %s from project %s to batch", session.guid, session.project.getFilename()));

        boolean batchIsReady = currentSendSessionBatchInBytes >= batchSize;

        if (batchIsReady || finalSession) {
            System.out.println(String.format("Sending batch of %s sessions with size %s / %s and is last session? %s", currentSendSessionBatch.size(), currentSendSessionBatchInBytes, batchSize, finalSession));
            sendCurrentBatchOfSessions();
            return true;
        }

        return false;
    }

    /**
     * Serializes the session once, both to measure it and to keep the bytes for sending; if
     * serialization throws, the session is neither added nor counted.
     */
    public void addSessionToCurrentBatchOfSessions(Session sessionToAdd) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MFCOutputStream ostream = new MFCOutputStream(baos);
        try {
            sessionToAdd.output(ostream);
            int bytesInSession = baos.size();
            Debug.log(String.format("Session %s size %s", sessionToAdd.guid, bytesInSession));
            this.currentSendSessionBatchInBytes = this.currentSendSessionBatchInBytes + bytesInSession;

            ArrayList<Object> otherSession = new ArrayList<Object>();
            otherSession.add(bytesInSession);
            otherSession.add(sessionToAdd);
            otherSession.add(baos);
            this.currentSendSessionBatch.add(otherSession);
        } catch (Exception e) {
            Debug.log(String.format("Exception occurred in addSessionToCurrentBatchOfSessions: %s", e.getLocalizedMessage()));
        }
    }

    /**
     * Wire layout: command code, session count, project name, project unique, then for each
     * session an int length followed by its serialized bytes.
     */
    public void sendCurrentBatchOfSessions() {
        try {
            Debug.log(String.format("Sending a batch of %s sessions...", this.currentSendSessionBatch.size()));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MFCOutputStream ostream = new MFCOutputStream(baos);

            ostream.writeByte(Packet.C2S_IN_SESSION_BATCH.code);
            ostream.writeInt(this.currentSendSessionBatch.size());
            ostream.writePacketString(this.currentSendSessionBatchProjectName);
            ostream.writeInt(this.currentSendSessionBatchProjectUnique);

            for (ArrayList<Object> otherSession : this.currentSendSessionBatch) {
                int sessionLength = (int) otherSession.get(0);
                Session session = (Session) otherSession.get(1);
                ByteArrayOutputStream sessionBytes = (ByteArrayOutputStream) otherSession.get(2);

                ostream.writeInt(sessionLength);
                sessionBytes.writeTo(ostream);
            }

            // The batch is cleared before the send, so a send that throws does not leave sessions
            // queued for the next call.
            resetSessionBatch();

            ostream.flush();
            connection.send(baos.toByteArray());
            ostream.close();
        } catch (Exception e) {
            Debug.log("Exception occurred in sendCurrentBatchOfSessions "  + e.getLocalizedMessage());
        }
    }

    /**
     * Fresh list and zeroed totals, so the next queueNextSessionInBatch starts a new batch from
     * zero bytes.
     */
    public void resetSessionBatch() {
        this.currentSendSessionBatch = new ArrayList<ArrayList<Object>>();
        this.currentSendSessionBatchInBytes = 0;
        this.currentSendSessionBatchProjectName = null;
        this.currentSendSessionBatchProjectUnique = 0;
    }

    /**
     * Layout: project path, unique, the unit id, the pair count via writeCount, then each key and
     * value in the map's iteration order; returns false on any failure.
     */
    public boolean sendTelegram(Project project, Map<String, Value> valueMap ) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MFCOutputStream ostream = new MFCOutputStream(baos);
            
            ostream.writeByte(Packet.C2S_DATA_CHANNEL.code);
            ostream.writePacketString(project.path);
            ostream.writeInt(project.getUnique());
            ostream.writeString(Project.getUnitID());
            ostream.writeCount(valueMap.size());
            for (Map.Entry<String, Value> entry : valueMap.entrySet()) {
                ostream.writeString(entry.getKey());
                ostream.writeValue(entry.getValue());
            }
            ostream.flush();
            connection.send(baos.toByteArray());
            ostream.close();
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * Carries only the command code, with no project data.
     */
    public boolean sendConfirmRemoveAllProjects() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MFCOutputStream ostream = new MFCOutputStream(baos);
            ostream.writeByte(Packet.C2S_REMOVE_ALL_PROJECTS.code);
            ostream.flush();
            connection.send(baos.toByteArray());
            ostream.close();
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * The platform string is the only payload.
     */
    public boolean sendUpgradeRequest() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MFCOutputStream ostream = new MFCOutputStream(baos);
            ostream.writeByte(Packet.C2S_UPGRADE_REQUEST.code);
            ostream.writePacketString("Android:ARM");
            ostream.flush();
            connection.send(baos.toByteArray());
            ostream.close();
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    public boolean sendLanguageFileRequest() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MFCOutputStream ostream = new MFCOutputStream(baos);
            ostream.writeByte(Packet.C2S_LANGUAGE_REQUEST.code);
            ostream.flush();
            connection.send(baos.toByteArray());
            ostream.close();
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * The three public wrappers differ only in the removal type text: "manual", "auto" or
     * "not_installed".
     */
    public void sendPacketProjectWillBeRemovedManually(String filename, int unique) {
        String removalType = "manual";
        sendPacketRemoveProject(filename, unique, removalType);
    }

    public void sendPacketProjectWillBeRemovedAutomatically(String filename, int unique) {
        String removalType = "auto";
        sendPacketRemoveProject(filename, unique, removalType);
    }

    public void sendPacketProjectCannotBeRemovedBecauseItIsNotInstalled(String filename, int unique) {
        String removalType = "not_installed";
        sendPacketRemoveProject(filename, unique, removalType);
    }

    /**
     * The result field is always the SUCCESS ordinal, whatever the removal type.
     */
    private boolean sendPacketRemoveProject(String filename, int unique, String removalType) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MFCOutputStream ostream = new MFCOutputStream(baos);
            ostream.writeByte(Packet.C2S_REMOVE_PROJECT.code);
            ostream.writePacketString(filename);
            ostream.writeInt(unique);
            ostream.writePacketString(removalType);
            ostream.writeInt(Packet.Error.SUCCESS.ordinal());
            ostream.flush();
            connection.send(baos.toByteArray());
            ostream.close();
            return true;
        } catch (Exception e) { }
        return false;
    }
    
    /**
     * Posts a notification keyed by name through an anonymous subclass; the observers act on it.
     */
    public void promptUserToDownloadUpgrade() {
        LocalNotifications.postNotification(new LocalNotifications.Notification(Server.UpgradeDownloadPromptNotification) { });
    }
    
    public void promptUserToInstallUpgrade() {
        LocalNotifications.postNotification(new LocalNotifications.Notification(Server.UpgradeInstallPromptNotification) { });
    }

    @Override
    public void promptUserToDownloadNewLanguageFile() {
        LocalNotifications.postNotification(new LocalNotifications.Notification(Server.LanguageFileDownloadPromptNotification) { });
    }

    /**
     * While false, both display methods still cancel the current toast but show nothing new.
     */
    public boolean shouldDisplayErrors = false;

    /**
     * NOTE: Toast.LENGTH_SHORT = 0
     *       Toast.LENGTH_LONG  = 1
     */
    public void displayMessage(String message, int toastLength) {
        try {
            if (null != this.toast)
                this.toast.cancel();
        } catch (Exception e) { Debug.log("Unable to cancel toast."); }

        if (shouldDisplayErrors) {
            this.toast = Toast.makeText(context, message, toastLength);
            this.toast.show();
        }
    }

    /**
     * NOTE: Toast.LENGTH_SHORT = 0
     *       Toast.LENGTH_LONG  = 1
     * Uses a custom toast view.
     */
    public void displayProjectInstallNotificationMessage(String message) {
        // The custom view is inflated and filled even when shouldDisplayErrors is false and
        // nothing is shown.
        try {
            if (null != this.toast)
                this.toast.cancel();
        } catch (Exception e) { Debug.log("Unable to cancel toast."); }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customToastRoot = inflater.inflate(R.layout.toast_project_install_notification, null);
        TextView text = (TextView) customToastRoot.findViewById(android.support.v4.R.id.text);
        text.setText(message);

        if (shouldDisplayErrors) {
            this.toast = new Toast(context.getApplicationContext());
            // Pins the toast to the top across the full width, always with the long duration.
            this.toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, 0);
            this.toast.setDuration(Toast.LENGTH_LONG);
            this.toast.setView(customToastRoot);
            this.toast.show();
        }
    }

    // Project Installed Notifications
    private void stopProjectNotificationTimer()
    {
        Debug.log("Stopping project notification timer.");
        // Removing the stored runnable cancels the pending recheck; nulling it lets start replace
        // it cleanly.
        if (notificationTimer != null)
            notificationTimer.removeCallbacks(notificationRunnable);

        notificationRunnable = null;
    }

    /**
     * attemptToNotifyUserOfInstalledProjects stops the timer before calling this, so only one
     * recheck is ever pending.
     */
    private void startProjectNotificationTimer()
    {
        notificationRunnable = null;
        notificationRunnable = new Runnable() {
            @Override
            public void run() {
                attemptToNotifyUserOfInstalledProjects();
            }
        };
        // Rechecks after 3 × 1000 = 3000 ms.
        notificationTimer.postDelayed(notificationRunnable, SecondsToWaitBetweenProjectInstallNotifications * 1000);
        Debug.log(String.format("Project Notification timer scheduled for %s", SecondsToWaitBetweenProjectInstallNotifications * 1000));
    }

    /**
     * Whole seconds between now and the stored time, truncated by integer division; for example 4
     * 700 ms gives 4.
     */
    private int secondsSinceLastProjectInstallNotification()
    {
        Date currentDate = new Date();
        Date notificationDate = getDateForProjectInstallNotification();
        long currentMilliseconds = currentDate.getTime();
        long notificationMilliseconds = notificationDate.getTime();
        int distanceInSeconds = (int)((currentMilliseconds - notificationMilliseconds) / 1000);

        return distanceInSeconds;
    }

    private void setDateForProjectInstallNotification()
    {
        SharedPreferences prefs = Application.instance().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        Date currentDate = new Date();
        editor.putLong("project_install_notification_date", currentDate.getTime());
        editor.apply();
    }

    private void clearDateForProjectInstallNotification()
    {
        SharedPreferences prefs = Application.instance().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("project_install_notification_date");
        editor.apply();
    }

    private int getNumberOfNotificationsForInstalledProjects()
    {
        SharedPreferences prefs = Application.instance().getSharedPreferences();
        return prefs.getInt("project_install_notification_count", 0);
    }

    private void incrementNumberOfNotificationsForInstalledProjects()
    {
        int count = getNumberOfNotificationsForInstalledProjects();
        SharedPreferences prefs = Application.instance().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("project_install_notification_count", count + 1);
        editor.apply();
    }

    private void resetNumberOfNotificationsForInstalledProjects()
    {
        SharedPreferences prefs = Application.instance().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("project_install_notification_count");
        editor.apply();
    }

    /**
     * Shows only after a quiet period. Example with installs at 0 s, 1 s and 2 s: each finds under
     * 3 s passed, stores its own time and reschedules, so the timer firing at 5 s sees 3 s since
     * the last install, clears the date and shows once.
     */
    private boolean shouldDisplayProjectInstallNotification()
    {
        if (getDateForProjectInstallNotification() == null) {
            setDateForProjectInstallNotification();
            return false;
        } else {
            int distanceInSeconds = secondsSinceLastProjectInstallNotification();
            if (distanceInSeconds >= Server.SecondsToWaitBetweenProjectInstallNotifications) {
                clearDateForProjectInstallNotification();
                return true;
            } else {
                setDateForProjectInstallNotification();
                return false;
            }
        }
    }

    private Date getDateForProjectInstallNotification()
    {
        SharedPreferences prefs = Application.instance().getSharedPreferences();
        // With no stored time the default is the current time, so an unset date reads as "just
        // now" and gives 0 seconds.
        long lastProjectInstallNotificationTime = prefs.getLong("project_install_notification_date", new Date().getTime());
        return new Date(lastProjectInstallNotificationTime);
    }

    /**
     * Shows one toast for all installs since the last one, then resets the count; with a count
     * above 1 the title includes the number.
     */
    private void attemptToNotifyUserOfInstalledProjects() {
        if (shouldDisplayProjectInstallNotification()) {
            int count = getNumberOfNotificationsForInstalledProjects();
            String title = Language.get("InstallProjectNotification.SingleTitle");

            if (count > 1)
                title = Language.getWithFormat("InstallProjectNotification.MultipleTitle", count);

            displayProjectInstallNotificationMessage(title);
            resetNumberOfNotificationsForInstalledProjects();
        } else {
            // When it is too soon, the pending recheck is replaced with a new one 3 s out, so
            // installs arriving in bursts keep pushing the toast back.
            if (null != notificationTimer)
                stopProjectNotificationTimer();

            startProjectNotificationTimer();
        }
    }
}
