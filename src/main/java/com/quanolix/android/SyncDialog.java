/*
 * Runs a progress dialog that uploads recorded sessions to the server. It sends the sessions of
 * linked sub-projects, reached through one-to-many points, before the sessions of the root
 * project. The constructors build the root session list and the ordered child lists, register the
 * dialog as a Server listener and call onServerStateChanged once the server is connected. That
 * call checks and pushes one project at a time. Server replies arrive through onPacket. A check
 * reply starts sending, one session at a time or in batches. Each in-session reply marks sessions
 * sent, sends the next one, and re-enters onServerStateChanged when a child project is finished.
 * The fields position, syncProgressState and childProjectIndexProcessing are shared state that
 * getProject and getSessions read, so they must stay consistent across handlers.
 */
package com.quanolix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.garlaria.client.OneToManyPoint;
import com.quanolix.android.notifications.SendSessionsCompletedForProjectNotification;
import com.quanolix.android.notifications.SendSessionsCompletedNotification;
import com.quanolix.android.notifications.SyncAndRemoveCompletedForProjectNotification;
import com.quanolix.android.project.IProject;
import com.quanolix.android.project.MapViewDisplay;
import com.quanolix.android.project.Point;
import com.quanolix.android.project.Project;
import com.quanolix.android.project.ProjectNoLoad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * Each constructor adds the dialog as a Server listener, and onDismiss removes it, so packet and
 * state callbacks only reach the dialog between construction and dismissal.
 */
public class SyncDialog extends ProgressDialog implements DialogInterface.OnDismissListener, Server.Listener {
    /**
     * onSessionSendComplete receives the guid recorded by sendNext when a push completes.
     * onSyncDialogDidDismiss is called at most once, because onDismiss clears the delegate after
     * calling it.
     */
    public interface ISyncDialogDelegate {
        void onSessionSendComplete(UUID guid);
        void onSyncDialogDidDismiss();
    }

    /**
     * Shared instance from Server.instance; the listener registration and every check, push and
     * send request go through it.
     */
    private final Server server;
    /**
     * Root project of the sync. It is restored from storedProject when the parent phase starts.
     * While children are sent, getProject returns the active child instead.
     */
    private IProject project;
    /**
     * Reassigned to the database of whichever project is currently being sent from, and closed
     * after each send step, so every handler reopens it before use.
     */
    private Database database;
    /**
     * Root sessions in send order. In the parent phase, position indexes into this list.
     */
    private ArrayList<UUID> sessions = new ArrayList<UUID>();
    /**
     * Per-session state for the root project; the root is finished only when every value here is
     * SentToServer.
     */
    private HashMap<UUID, SyncStatus> sessionSyncStatuses = new HashMap<UUID, SyncStatus>();

    // For child projects
    private SyncProgressState syncProgressState;
    /**
     * Kept parallel to childProjects: the same index refers to the same project in both lists.
     */
    private ArrayList<SyncChildProject> syncChildProjects = new ArrayList<SyncChildProject>();
    private ArrayList<IProject> childProjects = new ArrayList<IProject>();
    /**
     * -1 means no child project has started. It is incremented before use in onServerStateChanged
     * and set to childProjects.size() when the parent phase begins. For example, with 2 children
     * the value 2 means the children are done.
     */
    private int childProjectIndexProcessing = -1;

    /**
     * Index of the next session in the getSessions() list; reset to 0 whenever a new project
     * starts.
     */
    private int position = 0;
    /**
     * Set when a constructor had to start the connection itself.
     */
    private boolean disconnected = false;
    /**
     * Makes sure only the first matching check reply for the current project starts sending;
     * onServerStateChanged resets it for each project.
     */
    private boolean checkedProject = false;
    /**
     * Set when the current project's check reply reports OUTDATED, and cleared when the parent
     * phase starts or the connection drops.
     */
    private boolean updateProject = false;
    /**
     * Lets onPushComplete act only once per onServerStateChanged call.
     */
    private boolean pushComplete = false;
	/**
	 * Passed inverted into database.load, so true here asks load not to return a session that
	 * needs an unread draft.
	 */
	private boolean FailIfUnread = true;	//  abort if we need to read a draft to send it
	private boolean ReadIfUnread = true;
    /**
     * Guid of the session last handed to the server, reported to the delegate on push complete and
     * then cleared.
     */
    private UUID sendingSessionGuid = null;
    private ISyncDialogDelegate delegate = null;
    private Context context = null;

    /**
     * Count of distinct child sessions still to send. It is decremented as each one is
     * acknowledged, and while it is above zero onServerStateChanged starts the next child project
     * instead of the parent.
     */
    private int sendingChildSessionCount = -1;
    /**
     * Total shown in the progress message: distinct child sessions plus root sessions.
     */
    private int totalSessionsToSend = 0;
    /**
     * Incremented once per acknowledged session; the progress message shows this plus one as the
     * session now being sent.
     */
    private int totalSessionsSuccessfullySent = 0;

    // after sending all sub-projects, we need to send the base project
    // store the info for this in this instance
    private IProject storedProject = null;
    /**
     * Root session list, restored into sessions when the parent phase starts.
     */
    private ArrayList<UUID> storedSession = null;
    /**
     * Every child UUID queued so far, across all child projects, so a session reachable through
     * several parents is queued and counted once.
     */
    private ArrayList<UUID> sendingChildSessionUUIDs = new ArrayList<UUID>();

    /**
     * Upper limit handed to queueNextSessionInBatch; replaced by the limit the server reports in
     * its check reply when batching is supported.
     */
    private int batchSizeLimit = 1000000;

    /**
     * When set, closing the dialog posts completion notifications for this project instead of
     * offering project updates.
     */
    private IProject projectToRemove;

    /**
     * Projects whose check reply said OUTDATED, keyed by getUnique so a project reported twice is
     * offered once.
     */
    private HashMap<Integer, IProject> projectsThatHaveUpdatesAvailable = new HashMap<Integer, IProject>();

    /**
     * Project ids awaiting a check reply (false) or already checked (true). Having a key here also
     * lets onCheckProject accept replies for projects other than the current one.
     */
    private HashMap<Integer, Boolean> checkedProjectsHash = new HashMap<Integer, Boolean>();
    /**
     * Records which pending projects the server reported as OUTDATED.
     */
    private HashMap<Integer, Boolean> updatedProjectsHash = new HashMap<Integer, Boolean>();



    /**
     * Syncs the given sessions of a root project, or every marked session when sessions is null.
     * Child sessions are found by walking the project's one-to-many points.
     */
    public SyncDialog(Context context, IProject project, Iterable<UUID> sessions) throws Exception {
        super(context);
        this.context = context;
        this.server = Server.instance(context);
        this.project = project;
        this.database = project.getDatabase(context);                   // throws exception if we can't do this
        this.storedProject = project;
        // The cast requires the caller to pass an ArrayList when sessions is non-null; this list
        // is what the parent phase sends later.
        this.storedSession = (ArrayList<UUID>)sessions;

        // If additional sessions were designated, convert to an array
        // otherwise, enumerate all marked sessions (active, sent, draft?)
        if (sessions != null) {
            for (UUID session : sessions) {
                this.sessions.add(session);
            }
        } else {
            // No sessions were given, so the marked ones from the database are collected instead.
            this.database.enumerateMarked(this.sessions);
            // Points the stored list at the enumerated list so the parent phase sends the same
            // sessions.
            this.storedSession = this.sessions;
        }

        // set each sessions guid to SyncStatus.Pending
        populateSessionSyncStatuses(this.sessions);

        // A connection is started only when neither connected nor connecting; in other cases the
        // listener callback for the existing connection drives the sync.
        if (!this.server.isConnected() && !this.server.isConnecting()) {
            this.disconnected = true;            		
            this.server.connectWithErrorMessages();
        }

        this.setOnDismissListener(this);
        this.server.addListener(this);
        // Only this constructor resets the server's session batch before syncing.
        this.server.resetSessionBatch();
        this.setTitle(Language.get("Sync.Title"));
        this.setMessage(Language.get("Sync.Connecting"));
        this.setCancelable(true);
        this.setIndeterminate(false);
        // Three extra steps beyond the session count: the first increment in onServerStateChanged,
        // the accepted project check and the push complete. For example, 5 sessions give a maximum
        // of 8.
        this.setMax(this.sessions.size() + 3);
        this.setIcon(android.R.drawable.ic_menu_upload);

        // Note: we need to check with the root project before we check the linked children,
        // the root project will dictate if we send the child sessions

        // Check child sessions, if any exist
        this.hasChildSessions(project, this.sessions, this.server, true);

        // An already-open connection produces no state change event, so the first phase is started
        // directly here.
        if (this.server.isConnected()) {
            this.onServerStateChanged(this.server);            		
        }

        // totalSessionsToSend comes from hasChildSessions at the root level; with nothing to send
        // the dialog stays hidden.
        if (this.totalSessionsToSend >= 1) {
            this.show();    // only show dialog if we have sessions to send
        }
    }


    /**
     * Takes a list of single-entry maps from project to sessions. The last entry is the base
     * project and the others are child projects, already in the order they should be sent, because
     * this constructor does no reversal.
     */
    public SyncDialog(
            Context context, ArrayList<HashMap<Project,ArrayList<UUID>>> childSessionArray, Project storedProjectToRemove) throws Exception {
        super(context);

        // the last entry holds the base project and its sessions, the remaining entries are child projects
        int baseProjectIndex = childSessionArray.size() - 1;
        // Only the first key of each map is used, so a map holding more than one project
        // contributes whichever key the HashMap yields first.
        HashMap<Project,ArrayList<UUID>> baseProjectAndSessions = childSessionArray.get(baseProjectIndex);
        Project baseProject = (Project) baseProjectAndSessions.keySet().toArray()[0];
        ArrayList<UUID> baseProjectSessions = baseProjectAndSessions.get(baseProject);
        // Removes the base entry so that the child loop below sees only child projects; this
        // changes the caller's list.
        childSessionArray.remove(baseProjectIndex);

        this.context = context;
        this.server = Server.instance(context);
        this.project = baseProject;
        this.database = baseProject.getDatabase(context);    	 		// throws exception if we can't do this
        this.storedProject = baseProject;
        this.storedSession = baseProjectSessions;

        // Remembered so closing the dialog posts the remove-and-sync notifications for this
        // project.
        if (storedProjectToRemove != null) {
            this.projectToRemove = storedProjectToRemove;
        }

        // set each sessions guid to SyncStatus.Pending
        populateSessionSyncStatuses(baseProjectSessions);

        // If additional sessions were designated, convert to an array
        // otherwise, enumerate all marked sessions (active, sent, draft?)
        if (baseProjectSessions != null) {
            for (UUID session : baseProjectSessions) {
                this.sessions.add(session);
            }
        } else {
            this.database.enumerateMarked(this.sessions);
        }

        // Same connection rule as the other constructor: connect only when neither connected nor
        // connecting.
        if (!this.server.isConnected() && !this.server.isConnecting()) {
            this.disconnected = true;
            this.server.connectWithErrorMessages();
        }

        this.setOnDismissListener(this);
        this.server.addListener(this);
        this.setTitle(Language.get("Sync.Title"));
        this.setMessage(Language.get("Sync.Connecting"));
        this.setCancelable(true);
        this.setIndeterminate(false);
        // Same three extra progress steps as in the first constructor, counted over base sessions
        // only.
        this.setMax(this.sessions.size() + 3);
        this.setIcon(android.R.drawable.ic_menu_upload);

        // Note: we need to check with the root project before we check the linked children,
        // the root project will dictate if we send the child sessions

        // Check child sessions. Process sub-projects from bottom of tree first
        childProjects.clear();
        // Resets the child state the same way hasChildSessions does for a root call.
        syncChildProjects.clear();
        childProjectIndexProcessing = -1;		// initialise the default index
        sendingChildSessionCount = 0;
        sendingChildSessionUUIDs = new ArrayList<UUID>();

        // Each child is appended in the order given, so its position here is the order in which
        // onServerStateChanged sends it.
        for (HashMap<Project,ArrayList<UUID>> childProjectAndSessions : childSessionArray) {
            Project childProject = (Project)childProjectAndSessions.keySet().toArray()[0];
            ArrayList<UUID> childSessions = childProjectAndSessions.get(childProject);
            SyncChildProject syncChildProject = new SyncChildProject(childProject.getFilename());
            childProjects.add(childProject);
            syncChildProjects.add(syncChildProject);

            for (UUID childSessionUUID : childSessions) {
                // A UUID already queued under an earlier child project is skipped, so it is
                // neither sent twice nor counted twice.
                if (!sendingChildSessionUUIDs.contains(childSessionUUID)) {
                    syncChildProject.addSession(childSessionUUID);
                    syncChildProject.getChildSessionStatuses().put(childSessionUUID, SyncStatus.Pending);
                    sendingChildSessionUUIDs.add(childSessionUUID);
                    sendingChildSessionCount++;
                }
            }
        }

        totalSessionsSuccessfullySent = 0;
        // For example, 3 distinct child sessions and 2 base sessions give a total of 5.
        totalSessionsToSend = sendingChildSessionCount + baseProjectSessions.size();

        // Already connected, so the first phase starts at once rather than waiting for a state
        // change.
        if (this.server.isConnected()) {
            this.onServerStateChanged(this.server);
        }

        // Nothing to send leaves the dialog hidden.
        if (this.totalSessionsToSend >= 1) {
            this.show();    // only show dialog if we have sessions to send
        }
    }

    private SyncChildProject getSyncChildProject(String projectFilename) {
        for (SyncChildProject childProject : syncChildProjects) {
            if (projectFilename.equals(childProject.getProjectFileName())) {
                return childProject;
            }
        }
        return null;
    }

    /**
     * Valid only while childProjectIndexProcessing is between 0 and syncChildProjects.size() - 1;
     * at -1, or after the parent phase sets it to size(), get throws.
     */
    private SyncChildProject getActiveSyncChildProject() {
        return syncChildProjects.get(childProjectIndexProcessing);
    }

    /**
     * Every given UUID starts as Pending; duplicates collapse into one map entry.
     */
    private void populateSessionSyncStatuses(Iterable<UUID> uuids) {
        for (UUID sessionUUID : uuids) {
            sessionSyncStatuses.put(sessionUUID, SyncStatus.Pending);
        }
    }

    /**
     * Collects, depth first, the ACTIVE child sessions linked to the given parent sessions through
     * each one-to-many point, then recurses into each child project for deeper levels. Only the
     * root call (baseProject true) resets the shared child state, and only the root call reverses
     * the order and sets the totals.
     */
    protected void hasChildSessions(IProject project, Iterable<UUID> sessions, Server server, boolean baseProject) {

        if (baseProject) {
            childProjects.clear();
            syncChildProjects.clear();
            childProjectIndexProcessing = -1;
            sendingChildSessionCount = 0;
            sendingChildSessionUUIDs = new ArrayList<UUID>();
        }

        // loop through child projects
        // load each sub-project & get completed sessions

        // get the child project points we need to check
        ArrayList<Point> childPoints = project.findPointsByType("OneToManyPoint");

        // no points, no sub projects
        if (childPoints == null) {
            // Returning here skips the reversal and totals as well; at the root this leaves the
            // lists and counts exactly as the reset above set them.
            return;
        }

        ArrayList<UUID> level2Sessions = new ArrayList<UUID>();

        for (Point p : childPoints) {
            // Assumes findPointsByType returns only OneToManyPoint instances for this type name; a
            // different type throws here and is caught below.
            OneToManyPoint oneToMany = (OneToManyPoint)p;

            try {
                // can we open the child project?
                IProject childProject = new Project(
                        Application.instance().getApplicationContext(), oneToMany.getSubProjectPath());

                // yes we have a valid sub-project, create a sync object to store the status of each session
                SyncChildProject syncChildProject = new SyncChildProject(childProject.getFilename());
                childProjects.add(childProject);
                syncChildProjects.add(syncChildProject);

                Database childDB = new Database(Application.instance().getApplicationContext(), childProject);

                // loop through each session in our list of parent sessions
                for (UUID uuid : sessions) {
                    // get completed child sessions in this child project
                    Cursor cur = childDB.getSubProjectList(Database.SessionStatus.ACTIVE, uuid.toString());

                    // loop through children until end of cursor
                    while (cur.moveToNext()) {
                        // Column 1 of the sub-project cursor holds the child session UUID as a
                        // string. A malformed value throws, and the catch below logs it and moves
                        // on to the next point.
                        UUID childSessionUUID = UUID.fromString(cur.getString(1));
                        // Skips UUIDs already queued at any level or under any other point.
                        if (!sendingChildSessionUUIDs.contains(childSessionUUID)) {
                            level2Sessions.add(childSessionUUID);
                            syncChildProject.getChildSessionStatuses().put(childSessionUUID, SyncStatus.Pending);
                            syncChildProject.addSession(childSessionUUID);
                            sendingChildSessionUUIDs.add(childSessionUUID);
                            sendingChildSessionCount++;
                        }
                    }

                    // close the cursor
                    cur.close();
                }
                // The child database is opened per point and closed once all parent sessions have
                // been queried.
                childDB.close();

                // recursive call needed in case of nested sub projects
                hasChildSessions(childProject, level2Sessions, server, false);
            } catch (Exception ex) {
                // this project can't be found
                ex.printStackTrace();
            }
        }

        // if we're back at the root level project, reverse the child projects array
        // so we send the children before the parent project
        if (baseProject) {
            // Projects are appended parent before child, so reversing puts the deepest first. For
            // example, root → A → B is collected as [A, B] and reversed to [B, A], so B is sent,
            // then A, then the root.
            Collections.reverse(childProjects);
            Collections.reverse(syncChildProjects);
            totalSessionsSuccessfullySent = 0;
            // Root-level total: distinct child sessions plus root sessions.
            totalSessionsToSend = sendingChildSessionCount + this.sessions.size();
        }
    }

    // implementation stuff beyond here
    public void onDismiss(DialogInterface dialog) {
        // Removing the listener first stops further packets and state changes from reaching a
        // closed dialog.
        this.server.removeListener(this);

        // The delegate is cleared after the callback, so repeated dismissals notify it only once.
        if (delegate != null) {
            this.delegate.onSyncDialogDidDismiss();
            this.delegate = null;
        }

        // Each host screen type is checked separately, and every matching one reloads its view so
        // sent sessions show their new state.
        if (this.context instanceof SessionListActivity) {
            SessionListActivity sessionListActivity = (SessionListActivity)this.context;
            sessionListActivity.reloadView();
        }

        if (context instanceof CalendarView) {
            ((CalendarView)context).reloadView();
        }

        if (context instanceof MapViewDisplay) {
            ((MapViewDisplay)context).reloadView();
        }

        // The observers for a removed project are taken off before the list is refreshed.
        if (context instanceof ProjectListActivity) {
            // remove any observers then refresh
            if (projectToRemove != null) {
                ((ProjectListActivity) context).removeObservers(projectToRemove);
            }
            ((ProjectListActivity)context).refreshProjectListActivity();
        }
    }

    /**
     * Called by Server on connection changes, and called directly whenever a child project
     * finishes, so each call starts the next project: the next non-empty child while child
     * sessions remain, otherwise the root. Resetting pushComplete lets the next push complete be
     * handled.
     */
    public void onServerStateChanged(Server server) {
        this.pushComplete = false;

        // While connected a phase starts; when disconnected and not reconnecting, the dialog
        // closes.
        if (server.isConnected()) {
            // process child sessions first?
            if (sendingChildSessionCount > 0) {
                // yup, get the child sessions
                childProjectIndexProcessing++;

                // always ensure there is a suitable child project to sync
                ArrayList<UUID> childSessions = syncChildProjects.get(childProjectIndexProcessing).getChildSessions();
                // Skips child projects with empty lists. For example, if index 0 is empty and
                // index 1 has two sessions, processing starts at index 1.
                while (childSessions.size() == 0) {
                    childProjectIndexProcessing++;
                    childSessions = syncChildProjects.get(childProjectIndexProcessing).getChildSessions();
                }

                // set sync progress state to children
                syncProgressState = SyncProgressState.Children;

                // first increment progress - this is a dummy operation before any child sessions have been sent
                this.incrementProgressBy(1);

                // Check the first child project
                this.position = 0;
                // A fresh check flag and hash make sure only this child's check reply can start
                // sending.
                this.checkedProject = false;
                checkedProjectsHash = new HashMap<Integer, Boolean>();

                // The check reply handled in onCheckProject starts the actual sending;
                // pushSessions is requested straight after the check.
                IProject p = childProjects.get(childProjectIndexProcessing);
                server.checkProject(p);
                server.pushSessions(p);
            }
            // no more child projects to send, complete parent related operations
            else {
                // set childProjectIndexProcessing to childProjects.length to indicate child related processing complete
                childProjectIndexProcessing = childProjects.size();
                // Clears the per-project flags so the root's check and push replies are treated as
                // new.
                this.checkedProject = false;
                this.updateProject = false;
                checkedProjectsHash = new HashMap<Integer, Boolean>();
                updatedProjectsHash = new HashMap<Integer, Boolean>();
                this.position = 0;

                // set sync progress state back to parent (top level project)
                syncProgressState = SyncProgressState.Parent;

                // send top level project sessions
                this.sessions = this.storedSession;
                // Restores the root project and its sessions, which getProject and getSessions
                // return in the Parent state.
                this.project = this.storedProject;

                this.incrementProgressBy(1);

                // Check the real parent project before we push the session
                server.checkProject(this.project);

                // Each child project is checked again and marked false, so onCheckProject's
                // pending branch accepts its reply and can record an available update without
                // sending anything.
                for (IProject project : childProjects) {
                    // set this project as not yet processed
                    checkedProjectsHash.put(project.getUnique(), false);
                    updatedProjectsHash.put(project.getUnique(), false);
                    server.checkProject(project);
                }

                // The root is pushed after all checks have been requested.
                server.pushSessions(this.project);
            }
        }
        else if (!server.isConnecting()) {
            // dismiss last dialog
            this.updateProject = false;
            // The connection is gone and no reconnect is under way, so the dialog closes.
            this.dismiss();
        }
    }

    /**
     * Every internal caller passes a null server with a message to show. A call from Server with a
     * non-null server only dismisses the dialog.
     */
    public void onServerError( Server server, String text) {
        // Dismissing first means the alert appears after the progress dialog is gone, and
        // onDismiss still runs its reloads.
        this.dismiss();

        if (server == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getContext());
            alertDialog.setTitle(Language.get("Sync.ErrorTitle"));
            alertDialog.setMessage(text);
            alertDialog.show();
        }
    }

    // S2C
    public boolean onPacket(Server server, MFCInputStream mfcInputStream) throws Exception {
        // Returns true for the four handled packet types and false for any other code.
        boolean result = true;

        // The first byte of each packet selects the handler, which reads the rest of the stream.
        switch (Packet.fromCode(mfcInputStream.readByte())) {
            case S2C_CHECK_PROJECT:
                onCheckProject(mfcInputStream);
                break;
            case S2C_PUSH_COMPLETE:
                onPushComplete( mfcInputStream );
                break;
            case S2C_IN_SESSION:
                onInSession( mfcInputStream );
                break;
            case S2C_IN_SESSION_BATCH:
                onInSessionBatch(mfcInputStream);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    // helper methods used to check corruption from the MDS server
    private boolean doesPacketContainProjectName(String packetProjectName, String packetMethodName, String S2CID) {
        // A missing or empty name shows the error with its code, logs an Answers event, and
        // returns false so the handler stops.
        if (packetProjectName == null || packetProjectName.length() == 0) {
            // show the error, including this error code
            onServerError(null, String.format("Response from server was missing project name. Error code: %s.", S2CID));

            // log this to fabric
            String unitId = Application.instance().getSharedPreferences().getString("unit_id", null);
            // ProjectName here is null or empty; a null value fails both type checks in
            // sendSyncDialogPacketErrorEventToFabric and is only logged.
            HashMap<String, Object> answersAttributes = new HashMap<String, Object>();
            answersAttributes.put("UnitId", unitId);
            answersAttributes.put("Platform", "Android");
            answersAttributes.put("MethodName", packetMethodName);
            answersAttributes.put("ErrorCode", S2CID);
            answersAttributes.put("ProjectName", packetProjectName);
            sendSyncDialogPacketErrorEventToFabric(answersAttributes);

            return false;
        }

        return true;
    }

    private boolean doesProjectNameMatchInstalledProjectName(String packetProjectName, String installedProjectName, String packetMethodName, String S2CID) {
        // Case-insensitive comparison, so "Survey" and "survey" match; installedProjectName must
        // not be null.
        if (!installedProjectName.equalsIgnoreCase(packetProjectName)) {
            // show the error, including this error code
            onServerError(null,
                    String.format("Response from server contained a different project name '%s' to the installed project '%s'. Error code: %s.",
                            packetProjectName, installedProjectName, S2CID));

            // log this to fabric
            String unitId = Application.instance().getSharedPreferences().getString("unit_id", null);
            HashMap<String, Object> answersAttributes = new HashMap<String, Object>();
            answersAttributes.put("UnitId", unitId);
            answersAttributes.put("Platform", "Android");
            answersAttributes.put("MethodName", packetMethodName);
            answersAttributes.put("ErrorCode", S2CID);
            answersAttributes.put("PacketProjectName", packetProjectName);
            answersAttributes.put("InstalledProjectName", installedProjectName);
            sendSyncDialogPacketErrorEventToFabric(answersAttributes);

            return false;
        }

        return true;
    }

    private boolean doesProjectIdMatchInstalledProjectId(int packetProjectId, int installedProjectId, String packetMethodName, String S2CID) {
        // Ids must match exactly; a mismatch is shown and logged like the name checks.
        if (packetProjectId != installedProjectId) {
            // show the error, including this error code
            onServerError(null,
                    String.format("Response from server contained a different project id '%d' to the installed project id '%d'. Error code: %s.",
                            packetProjectId, installedProjectId, S2CID));

            // log this to fabric
            String unitId = Application.instance().getSharedPreferences().getString("unit_id", null);
            HashMap<String, Object> answersAttributes = new HashMap<String, Object>();
            answersAttributes.put("UnitId", unitId);
            answersAttributes.put("Platform", "Android");
            answersAttributes.put("MethodName", packetMethodName);
            answersAttributes.put("ErrorCode", S2CID);
            // Ids are boxed as Integer, a Number, so they are added as numeric attributes.
            answersAttributes.put("PacketProjectId", packetProjectId);
            answersAttributes.put("InstalledProjectId", installedProjectId);
            sendSyncDialogPacketErrorEventToFabric(answersAttributes);

            return false;
        }

        return true;
    }

    private void sendSyncDialogPacketErrorEventToFabric(HashMap<String, Object> answersAttributes) {
        CustomEvent event = new CustomEvent("SyncDialog Packet Error");
        // Keys are cast back to String, which holds for every map the three checks above build.
        Iterator it = answersAttributes.keySet().iterator();

        while (it.hasNext()) {
            String key = (String)it.next();
            Object val = answersAttributes.get(key);

            // Answers custom attributes accept only String or Number values; anything else,
            // including null, is skipped with an error log.
            if (val instanceof String) {
                event.putCustomAttribute(key, (String)val);
            }
            else if (val instanceof Number) {
                event.putCustomAttribute(key, (Number)val);
            }
            else {
                Log.e("mds",
                        "Failed to add custom attribute to fabric AnswersEvent. Ensure the attribute is a String or Number!");
            }
        }

        // The event is logged once, after every supported attribute has been added.
        Answers.getInstance().logCustom(event);
    }

    private void onCheckProject(MFCInputStream reader) {
        try {
        	// Packet order: project name, project id, error short, an int, then optionally the
        	// batching flag and limit.
        	String projectName = reader.readPacketString();
        	int projectUId = reader.readInt();
        	
        	// A null name means the reply is ignored entirely.
        	if (projectName == null) {
        		return;
        	}

            // The current project depends on the phase: the active child, or the root.
            IProject project = this.getProject();
            
            // don't attempt to send sessions for a different project
            if (!project.getFilename().equalsIgnoreCase(projectName) && !checkedProjectsHash.containsKey(projectUId)) {
            	// The reply is ignored unless it names the current project or carries an id
            	// registered in checkedProjectsHash.
            	return;
            }
            
        	// Read only after the project filter, so the error code belongs to a reply this dialog
        	// handles.
        	Packet.Error e = Packet.Error.fromCode(reader.readShort());
	        // True only for the first reply that matches the current project by exact filename and
	        // id; once checkedProject is set, later duplicates fall through.
	        boolean checkedCurrentProject = !this.checkedProject && projectName.equals(project.getFilename()) && projectUId == project.getUnique();
	        // True for a project queued by the parent phase whose reply has not arrived yet.
	        boolean checkedPendingProject = checkedProjectsHash.containsKey(projectUId) && checkedProjectsHash.get(projectUId) == false;

	        // Both stay 0 when the optional fields are absent, which means sessions are sent one
	        // at a time.
	        int supportsBatching = 0;
	        int batchingLimit = 0;

	        try {
                // This int is read and discarded; the batching fields can only follow it.
                reader.readInt(); // piDataAvailable
	        	// The batching fields are read only when bytes remain; an exception while reading
	        	// is caught below and leaves batching off.
	        	if(reader.available() > 0 ) {
                    supportsBatching = reader.readShort();
	        		batchingLimit = reader.readInt();
	        	}
	        	Debug.log(String.format("supportsSendSessionBatches %s", supportsBatching));
	        } catch (Exception ex) {
	        	Debug.log("Server does not support send session in batches.");
	        }
	        
	        // if we're checking the current project that requested the sync
            if (checkedCurrentProject) {
                switch(e) {
                    case SUCCESS:
                        break;
                    // An outdated project still gets its sessions sent; the update is offered only
                    // when the dialog closes.
                    case OUTDATED:
                        this.updateProject = true;
                        projectsThatHaveUpdatesAvailable.put(project.getUnique(), project);
                        break;
                    // Any error other than SUCCESS or OUTDATED closes the dialog with a localised
                    // message and stops the sync.
                    case NOT_OPEN:
                        this.onServerError(null, Language.get("Network.ErrorProjectNotOpen"));
                        return;
                    case LOCKED:
                        this.onServerError(null, Language.get("Network.ErrorProjectLocked"));
                        return;
                    case UNAVAILABLE:
                        this.onServerError(null, Language.get("Network.ErrorProjectUnavailable"));
                        return;
                    case PROJECT_SESSION_LIMIT:
                        this.onServerError(null, Language.get("Network.ErrorProjectSessionLimit"));
                        return;
                    default:
                        this.onServerError( null, Language.get("Network.ErrorProjectUnknown") );
                        return;
                }

                // Recorded before sending, so a duplicate reply can no longer match
                // checkedCurrentProject.
                this.checkedProject = true;
                checkedProjectsHash.put(projectUId, true);

                this.incrementProgressBy(1);

                try {
                    // project exists on server, push the sessions to this project
                    IProject projectNoLoad = new ProjectNoLoad(context, projectName);
                    // The database is reopened by project name from the packet, which matches the
                    // current project under the filter above.
                    database = projectNoLoad.getDatabase(context);
                    // Only a flag of exactly 1 enables batching; any other value sends sessions
                    // one at a time.
                    if(supportsBatching == 1) {
                        System.out.println(String.format("batching enabled with limit %s", batchingLimit));
                        this.sendNextBatchWithLimit(database, batchingLimit);
                    } else {
                        Debug.log("batching disabled");
                        this.sendNext(database);
                    }
                    // Closed as soon as the first send is issued; the reply handlers open the
                    // database again.
                    database.close();
                }
                catch (Exception ex) {
                    // Any failure while opening or sending ends the sync through the normal close
                    // path, which can still post notifications or prompt for updates.
                    this.closeDialogAndCheckForUpdatedProject();
                }
            }
            // if we're checking a child project that we need to push sessions too
            else if (checkedPendingProject) {
            	// Opened before the switch so an outdated project can be stored for the update
            	// prompt.
            	IProject projectNoLoad = new ProjectNoLoad(context, projectName);

            	switch(e) {
                    case SUCCESS:
                        break;
                    case OUTDATED:
                        // Both the per-id flag and the prompt map are updated; no sessions are
                        // sent for these projects here.
                        updatedProjectsHash.put(projectUId, true);
                        projectsThatHaveUpdatesAvailable.put(projectNoLoad.getUnique(), projectNoLoad);
                        break;
	                // Other errors return without marking the project checked, so its entry stays
	                // false.
	                default:
	                	return;
            	}
            	
                // now set the projects check server state to true
                checkedProjectsHash.put(projectUId, true);
	        }
        }
        catch (Exception ex) {
            // Any read or lookup failure is logged and the reply is dropped.
            Debug.log(String.format("Exception occurred in onCheckProject: %s", ex.getLocalizedMessage()));
        }
    }

    private void onPushComplete(MFCInputStream reader) {
        try {
        	
        	// Only the first valid push complete per onServerStateChanged call is processed.
        	if (pushComplete) {
        		return;
        	}

        	String projectName = reader.readPacketString();
            int projectUId = reader.readInt();

            // The strings passed here label the logged error event and its code.
            if (!this.doesPacketContainProjectName(projectName, "onInSessionBatch", "S2C10001")) {
                return;
            }

            IProject project = this.getProject();

            if (!this.doesProjectNameMatchInstalledProjectName(projectName, project.getFilename(), "onInSessionBatch", "S2C10002")) {
                return;
            }

        	if (!this.doesProjectIdMatchInstalledProjectId(projectUId, project.getUnique(), "onInSessionBatch", "S2C10003")) {
                return;
            }

        	// Set only after all three checks pass, so a rejected packet does not block the real
        	// one.
        	pushComplete = true;
            this.incrementProgressBy(1);

            ArrayList<UUID> s = this.getSessions();

            // When no sessions remain in the current list the dialog closes. With an empty list
            // this happens on the first push complete.
            if (this.position >= s.size()) {
            	this.closeDialogAndCheckForUpdatedProject();
            }

            // Reports the guid last handed to the server by sendNext, then clears it so it is not
            // reported twice.
            if (this.delegate != null && this.sendingSessionGuid != null) {
                this.delegate.onSessionSendComplete(this.sendingSessionGuid);
            }

            this.sendingSessionGuid = null;
        }
        catch (Exception ex) {
            Debug.log(String.format("Exception occurred in onPushComplete: %s", ex.getLocalizedMessage()));
        }
    }

    private void onInSession(MFCInputStream reader) {
        try {
            // Read order matches onCheckProject: name, then id, then the error short.
            String projectName = reader.readPacketString();
            Log.d("ST", projectName + " | " + this.getProject().getFilename());
            int projectUId = reader.readInt();
            IProject project = this.getProject();
            IProject sentProject = null;

        	// The name and id must match the current project before anything is recorded.
        	if (!this.doesPacketContainProjectName(projectName, "onInSession", "S2C20001")) {
                return;
            }

            if (!this.doesProjectNameMatchInstalledProjectName(projectName, project.getFilename(), "onInSession", "S2C20002")) {
                return;
            }

        	if (!this.doesProjectIdMatchInstalledProjectId(projectUId, project.getUnique(), "onInSession", "S2C20003")) {
                return;
            }

        	int flags = reader.readShort();
        	// The whole short is taken as the error code.
        	Packet.Error e = Packet.Error.fromCode(flags);            	

        	switch (e) {
	        	case SUCCESS:
	            	// A reply that arrives after the list is exhausted is ignored.
	            	if(this.position < this.getSessions().size()) {
		                UUID guid = reader.readUUID();

		                // Only an acknowledgement for the session at position advances the sync;
		                // any other guid is ignored and position stays where it was.
		                if(guid.equals(this.getSessions().get(this.position))) {
		                    // The static adapter, when a session list is showing, requeries so its
		                    // rows reflect the new status.
		                    if (SessionListActivity.adapter != null) {
		                        SessionListActivity.adapter.getCursor().requery();
		                    }

		                    this.incrementProgressBy(1);
		                    this.position++;
                            
                            try {
                                // A constructor failure means the project no longer exists on the
                                // device, and the sync then closes below.
                                IProject projectNoLoad = new ProjectNoLoad(context, projectName);
                                if(projectNoLoad != null) {
                                    sentProject = projectNoLoad;
                                }
                            } catch (Exception ex) {
                                // do nothing, the project was deleted on the device, the sessions still send but we need to handle not loading the project here
                            }
                            
		                    if(sentProject != null) {
		                    	// connected, send next session.  In this branch reading the db is necessary
                                this.database = sentProject.getDatabase(context);
		                        // The next session is sent before this one is recorded. sendNext
		                        // reads this.database, and markSessionWithStatus below still uses
		                        // this.database before it is closed.
		                        sendNext(this.database);
		                        
                                // Counted before the root/child split, so the progress message
                                // counts sessions from every project.
                                totalSessionsSuccessfullySent++;
                                
		                        // A matching unique id means the acknowledged session belongs to
		                        // the root project; otherwise it belongs to the active child.
		                        if (sentProject.getUnique() == this.project.getUnique()) {
		                            // if it was the main project that has sent and no child projects remain, we can mark as sent
		                            if (childProjects.size() == 0 || (childProjectIndexProcessing + 1) >= childProjects.size()) {
		                                // The root session is marked sent only when no child
		                                // project remains ahead of it. For example, with 2
		                                // children and an index of 2, 3 >= 2 holds.
		                                sessionSyncStatuses.put(guid, SyncStatus.SentToServer);
		                                this.database.markSessionWithStatus(guid, Database.SessionStatus.SENT);

		                                // The dialog closes once every root session in the map is
		                                // SentToServer.
		                                if (hasAllSessionsBeenSentToServer(sessionSyncStatuses)) {
		                                	this.closeDialogAndCheckForUpdatedProject();
		                                }
		                            }
		                        } else {
		                        	// check if it's a child project that we have
                                    getActiveSyncChildProject().getChildSessionStatuses().put(guid, SyncStatus.SentToServer);

                                    // The count drops and the session is marked only in the
                                    // Children phase, so a child reply that arrives during the
                                    // parent phase changes neither.
                                    if (syncProgressState == SyncProgressState.Children) {
                                        sendingChildSessionCount--;
                                        database.markSessionWithStatus(guid, Database.SessionStatus.SENT);
                                    }

		                        	// if we're all done, keep moving on
		                        	if (hasAllChildSessionsBeenSentToServer()) {
                                        // start on parent project
		                        		onServerStateChanged(server);
		                        	}
		                        }
                                // The database opened at the start of this step is closed,
                                // whichever branch ran.
                                this.database.close();
		                    } else {
		                        // Without a loadable project, the sync ends here.
		                        this.closeDialogAndCheckForUpdatedProject();
		                    }
		                }
	                }
	            	
	            	break;

	        	// Each failure code closes the dialog with its localised message; position stays
	        	// unchanged.
	        	case NOT_OPEN:
	            	this.onServerError(null, Language.get("Network.ErrorProjectNotOpen"));
	            	break;

	        	case LOCKED:
	            	this.onServerError(null, Language.get("Network.ErrorProjectLocked"));
	            	break;

	        	case UNAVAILABLE:
	            	this.onServerError(null, Language.get("Network.ErrorProjectUnavailable"));
	            	break;

	        	case PROJECT_SESSION_LIMIT:
	            	this.onServerError(null, Language.get("Network.ErrorProjectSessionLimit"));
	            	break;

	        	default:
	            	this.onServerError(null, Language.get("Network.ErrorProjectUnknown"));
	            	break;
        	}
        }
        catch (Exception ex) {
            Debug.log(String.format("Exception occurred in onInSession: %s", ex.getLocalizedMessage()));
        }
    }

	private void onInSessionBatch(MFCInputStream reader) {
		try {
            // The name is read with readString, unlike the other handlers, which use
            // readPacketString.
            String projectName = reader.readString();
            int projectUId = reader.readInt();

            if (!this.doesPacketContainProjectName(projectName, "onInSessionBatch", "S2C10001")) {
                return;
            }

			IProject project = this.getProject();

            if (!this.doesProjectNameMatchInstalledProjectName(projectName, project.getFilename(), "onInSessionBatch", "S2C10002")) {
                return;
            }

            if (!this.doesProjectIdMatchInstalledProjectId(projectUId, project.getUnique(), "onInSessionBatch", "S2C10003")) {
                return;
            }

            IProject sentProject = null;
            try {
                IProject projectNoLoad = new ProjectNoLoad(context, projectName);
                sentProject = projectNoLoad;
            } catch (Exception ex) {
                // do nothing, the project was deleted on the device, the sessions still send but we need to handle not loading the project here
            }
            
            // The project can no longer be opened on the device, so the sync ends.
            if(sentProject == null) {
            	closeDialogAndCheckForUpdatedProject();
            	return; 
            }
            
            this.database = sentProject.getDatabase(context);
            
		    // Success is tested by comparing to SUCCESS.ordinal(); any other value is turned into
		    // a message by errorMessageForCode.
		    int flags = reader.readShort();
		    if(flags == Packet.Error.SUCCESS.ordinal()) {
		    	// A reply that arrives after the list is exhausted is ignored.
		    	if( this.position < this.getSessions().size() ) {
			        // The number of acknowledged UUIDs that follow in the packet.
			        int numberOfIds = reader.readInt();    
	
	             	// The branch is chosen once per batch, because every UUID in one reply belongs
	             	// to the same project.
	             	if (sentProject.getUnique() == this.project.getUnique()) {
		            	for (int i=0; i < numberOfIds; i++) {
				            UUID guid = reader.readUUID();
				            guid.toString();
				            
				            if (SessionListActivity.adapter != null) {
				                SessionListActivity.adapter.getCursor().requery();
				            }
				            incrementProgressBy(1);
				            totalSessionsSuccessfullySent++;
				            
				            // The same rule as for single sends: root sessions are marked only
				            // when no child project remains ahead.
				            if (childProjects.size() == 0 || (childProjectIndexProcessing + 1) >= childProjects.size()) {
				                sessionSyncStatuses.put(guid, SyncStatus.SentToServer);
				                database.markSessionWithStatus(guid, Database.SessionStatus.SENT);
				            } 	
		            	}
		            	
		            	// position moves one step per batch reply. sendNextBatch stops at the
		            	// session that ended the batch, so this step moves past it.
		            	this.position++;
		            	// The root is finished when every root status is SentToServer; otherwise
		            	// the next batch is queued and the database closed.
		            	if (hasAllSessionsBeenSentToServer(sessionSyncStatuses)) {
	                    	this.closeDialogAndCheckForUpdatedProject();
	                    	return;
	                    	
	                    } else {
			        		this.sendNextBatch(database);
                            this.database.close();
	                    }	
	            	} else {
	            		for (int i=0; i < numberOfIds; i++) {
				            UUID guid = reader.readUUID();
				            guid.toString();
				            
				            if (SessionListActivity.adapter != null) {
				                SessionListActivity.adapter.getCursor().requery();
				            }
				            incrementProgressBy(1);
				            totalSessionsSuccessfullySent++;
				            
				            // Every acknowledged UUID updates the active child's status map, which
				            // hasAllChildSessionsBeenSentToServer reads.
				            getActiveSyncChildProject().getChildSessionStatuses().put(guid, SyncStatus.SentToServer);

				            // The count drops and the session is marked only during the Children
				            // phase.
				            if (syncProgressState == SyncProgressState.Children) {
				                sendingChildSessionCount--;
				                database.markSessionWithStatus(guid, Database.SessionStatus.SENT);
				            } 	
		            	}
		            	
		            	this.position++;
		            	// When the child is done, onServerStateChanged moves to the next child or
		            	// to the parent.
		            	if (hasAllChildSessionsBeenSentToServer()) {
			            	this.onServerStateChanged(this.server);
	                    } else {
			        		this.sendNextBatch(database);
                            this.database.close();
	                    }
	            	}
		    	}
		    } else {
	        	// Failure flags close the dialog with the mapped message.
	        	this.onServerError(null, this.errorMessageForCode(flags));
		    }

		} catch (Exception ex) 	{
			Debug.log(String.format("Exception occurred in onInSessionBatch: %s", ex.getLocalizedMessage()));
		}
	}

	/**
	 * Uses the same mapping as the error cases in onInSession; any code without its own case gets
	 * the generic unknown-project message.
	 */
	private String errorMessageForCode(int errorCode) {
        String errorMessage = null;
        Packet.Error e = Packet.Error.fromCode(errorCode);

        switch(e) {
        	case NOT_OPEN:
            	errorMessage = Language.get("Network.ErrorProjectNotOpen");
            	break;

        	case LOCKED:
            	errorMessage = Language.get("Network.ErrorProjectLocked");
            	break;

        	case UNAVAILABLE:
            	errorMessage = Language.get("Network.ErrorProjectUnavailable");
            	break;

        	case PROJECT_SESSION_LIMIT:
            	errorMessage = Language.get("Network.ErrorProjectSessionLimit");
            	break;

        	default:
            	errorMessage = Language.get("Network.ErrorProjectUnknown");
            	break;
        }
        
		return errorMessage;
	}
	
    // helpers
    private void closeDialogAndCheckForUpdatedProject() {
        // Dismissing runs onDismiss, which removes the listener, notifies the delegate and reloads
        // the host screen, before any notification or prompt.
        this.dismiss();

        // if a project is being removed, post the completion notifications for it
        if (projectToRemove != null) {
            // Three notifications are posted in this order for the removed project.
            LocalNotifications.postNotification( new SendSessionsCompletedNotification(this.projectToRemove) );
            LocalNotifications.postNotification( new SendSessionsCompletedForProjectNotification(this.projectToRemove) );
            LocalNotifications.postNotification( new SyncAndRemoveCompletedForProjectNotification(this.projectToRemove) );
        } else if(this.projectsThatHaveUpdatesAvailable.size() > 0) {
            // The update prompt is offered only when no project is being removed and at least one
            // project reported OUTDATED.
            promptUserToUpdateProject();
        }
    }

    private void promptUserToUpdateProject() {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this.getContext());

        alertDialog.setTitle(Language.get("Sync.UpdateProjectTitle"));
        alertDialog.setMessage(Language.get("Sync.UpdateProjectMessage"));
        // Not cancelable, so the user must choose Yes or No.
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(
                Language.get("System.Yes"),
                new ProjectDownloader(true));

        alertDialog.setNegativeButton(
                Language.get("System.No"),
                new ProjectDownloader(false));

        alertDialog.show();
    }

    /**
     * One listener type for both buttons; the constructor flag decides whether the click downloads
     * anything.
     */
    private class ProjectDownloader implements DialogInterface.OnClickListener {
        private final boolean download;

        public ProjectDownloader(boolean download) {
            this.download = download;
        }

        /**
         * The prompt is dismissed first in both cases.
         */
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            if (!this.download) {
                return;
            }

            // Asks the server to update every project collected from OUTDATED check replies.
            for (HashMap.Entry<Integer, IProject> entry : projectsThatHaveUpdatesAvailable.entrySet()) {
                server.updateProject(entry.getValue());                
            }

            // Cleared only after Yes, so No leaves the projects recorded.
            projectsThatHaveUpdatesAvailable.clear();
        }
    }

	private void sendNext(Database database) throws java.lang.InterruptedException {
        ArrayList<UUID> s = this.getSessions();
        System.out.println(String.format("DEBUG THIS: %s, pos %s, db.proj %s", s.size(), this.position, database.getProject().getFilename()));
        Session session = null;

        // Skips sessions that load returns as null, advancing position and progress for each one,
        // and stops at the first session that loads.
        while (this.position < s.size()) {
            // ReadIfUnread and the inverted FailIfUnread control whether load reads an unread
            // draft and whether it returns null rather than failing.
            session = database.load(s.get(this.position), this.ReadIfUnread, !this.FailIfUnread);

            if (session != null) {
                break;
            }

            this.position++;
            this.incrementProgressBy(1);
        }

        // Shows the session now being sent against the total. For example, 2 sent of 5 passes 3
        // and 5.
        this.setMessage(Language.getWithFormat("Sync.SendingSessions", this.totalSessionsSuccessfullySent + 1, this.totalSessionsToSend));

        // A null session means the list was exhausted, and nothing is sent.
        if (session != null) {
            System.out.println("Sending session with status " + session.getStatus() + " from project "+session.project.getTitle()+", "+session.guid);
            this.server.sendSession(session);
            // Remembered so onPushComplete can report this guid to the delegate.
            this.sendingSessionGuid = session.guid;
        }
    }

	private void sendNextBatchWithLimit(Database database, int batchLimit) {
		// Stores the limit from the check reply, so later batches started from onInSessionBatch
		// reuse it.
		this.batchSizeLimit = batchLimit;
        this.sendNextBatch(database);
    }

    /**
     * Queues sessions from position onward until queueNextSessionInBatch reports the batch
     * handled, and leaves position on the session that ended it. For example, with 5 sessions, a
     * false result for 0 and 1 and true for 2, position stays at 2.
     */
    private void sendNextBatch(Database database) {
        ArrayList<UUID> s = this.getSessions();
        Session session = null;

        // Same skipping rule as sendNext: sessions that load returns as null only advance position
        // and progress.
        while (this.position < s.size()) {
            session = database.load(s.get(this.position), this.ReadIfUnread, !this.FailIfUnread);

            if (session != null) {
                break;
            }

            this.position++;
            this.incrementProgressBy(1);
        }

        this.setMessage(Language.getWithFormat("Sync.SendingSessions", this.totalSessionsSuccessfullySent + 1, this.totalSessionsToSend));

        if (session != null) {
            System.out.println("Sending session with status " + session.getStatus() + " from project "+session.project.getTitle()+", "+session.guid);
            // True when this session is at the final index, for example position 4 of 5 sessions.
            boolean lastSessionInBatch = this.position == s.size() - 1;

        	// keep queueing sessions until the server reports the batch as handled
        	if(!this.server.queueNextSessionInBatch(session, lastSessionInBatch, this.batchSizeLimit)) {
	            this.position++;
	            // The recursion goes one level deeper for each session queued into the same batch.
	            this.sendNextBatch(database);
	            this.sendingSessionGuid = session.guid;
        	}
        }
    }

    /**
     * Returns true only when every value is SentToServer; an empty map returns true. Once a
     * non-sent value is seen, the result stays false.
     */
    private boolean hasAllSessionsBeenSentToServer(HashMap<UUID, SyncStatus> statuses) {
        boolean isComplete = true;

        for (HashMap.Entry<UUID, SyncStatus> entry : statuses.entrySet()) {
            SyncStatus status = entry.getValue();

            if (isComplete && status == SyncStatus.SentToServer) {
                // do nothing
            } else {
                isComplete = false;
            }
        }

        return isComplete;
    }

    /**
     * A remaining count of zero or less is treated as done without looking at the statuses. The
     * statuses come from the active child, so the index must be in range.
     */
    private boolean hasAllChildSessionsBeenSentToServer() {
        HashMap<UUID, SyncStatus> statuses = this.getActiveSyncChildProject().getChildSessionStatuses();

        if (sendingChildSessionCount <= 0) {
            return true;
        } else {
            return this.hasAllSessionsBeenSentToServer(statuses);
        }
    }

    private void markChildSessionsAsSent(IProject parentProject, UUID guid) {
        SyncChildProject childProject = this.getActiveSyncChildProject();

        SyncStatus status = childProject.getChildSessionStatuses().get(guid);
        if (status == SyncStatus.SentToServer) {
            Database db = parentProject.getDatabase(context);

            try {
                db.markSessionWithStatus(guid, Database.SessionStatus.SENT);
            }
            finally {
                db.close();
            }
        }
    }

    /**
     * Parent and any unmatched state return the root. syncProgressState must be set, which
     * onServerStateChanged does before it requests any check or push, because a switch on a null
     * enum throws.
     */
    private IProject getProject() {
        switch( this.syncProgressState ) {
	        case Parent:
	        default:
	        	return this.project;
	        case Children:
	        	return childProjects.get(childProjectIndexProcessing);
	    }	    
    }

    /**
     * Mirrors getProject: the root sessions, or the active child's session list.
     */
    private ArrayList<UUID> getSessions() {
        switch( this.syncProgressState ) {
	        case Parent:
	        default:
	        	return this.sessions;
	        case Children:
	        	return syncChildProjects.get(childProjectIndexProcessing).getChildSessions();
	    }	    
    }

    public ISyncDialogDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ISyncDialogDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Decides whether getProject and getSessions return the active child project or the root.
     */
    private enum SyncProgressState {
        Parent,
        Children
    }

    /**
     * A session starts Pending and becomes SentToServer once the server acknowledges it.
     */
    private enum SyncStatus {
        Pending,
        SentToServer
    }

    /**
     * Holds one child project's session order and statuses, matched to childProjects by index.
     */
    private class SyncChildProject {
        private String projectFileName;
        /**
         * Send order for this child; position indexes into it during the Children phase.
         */
        private ArrayList<UUID> childSessions;
        private HashMap<UUID, SyncStatus> childSessionStatuses;

        public SyncChildProject(String projectFileName) {
            this.projectFileName = projectFileName;
            this.childSessions = new ArrayList<UUID>();
            this.childSessionStatuses = new HashMap<UUID, SyncStatus>();
        }

        /**
         * Rejects duplicates within this project; cross-project duplicates are filtered by the
         * callers.
         */
        public void addSession(UUID session) {
            // don't allow duplicates
            if (!this.childSessions.contains(session)) {
                this.childSessions.add(session);
            }
        }

        public String getProjectFileName() {
            return projectFileName;
        }

        /**
         * Returns the live list, so callers read exactly what addSession has built.
         */
        public ArrayList<UUID> getChildSessions() {
            return childSessions;
        }

        public HashMap<UUID, SyncStatus> getChildSessionStatuses() {
            return childSessionStatuses;
        }
    }
}
