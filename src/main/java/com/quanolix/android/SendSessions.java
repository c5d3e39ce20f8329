/*
 * Collects the sessions a user chose to send, keeps only the ones the project allows to be sent,
 * and hands those to a SyncDialog. When some are refused, a confirmation dialog is shown first and
 * the send runs only from its positive button. Otherwise the send starts at once. Sessions are
 * read from the project's database through a cursor, or taken from a caller-supplied summary map.
 * The Server.Listener and dialog-delegate callbacks are no-ops, except for pruning finished
 * sessions from the target map.
 */
package com.quanolix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.quanolix.android.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class SendSessions implements SyncDialog.ISyncDialogDelegate, Server.Listener {

	/**
	 * Stays null unless set elsewhere, in which case onSessionSendComplete skips it.
	 */
	private HashMap<Long, UUID> target = null;
	private Context context;
	private Database.SessionStatus sessionStatusFilter;

	private ArrayList<UUID> validSessions;
	private String[] columns;
	private Project thisProject;
	
	/**
	 * Only the status filter and the context are kept. The project and the selection are passed
	 * again to doSendSessions.
	 */
	public SendSessions(Project project, Context context, HashMap<UUID, SessionSummary> selected, Database.SessionStatus sessionFilter) {
		sessionStatusFilter = sessionFilter;
		this.context = context;
	}
	
	/**
	 * Returns true when a send was started or a confirmation dialog was shown. Returns false when
	 * the filter is not ACTIVE, or when an immediate send throws; in both cases an alert has
	 * already been shown to the user.
	 */
	public boolean doSendSessions(Iterable<UUID> selected, Project thisProject, HashMap<UUID, SessionSummary> hashmap) throws Exception {
		if (sessionStatusFilter == Database.SessionStatus.ACTIVE) {
			this.thisProject = thisProject;
			columns = thisProject.getVisibleSessionListIdentifiers();
			
			validSessions = new ArrayList<UUID>();
			
			// weed out any invalid sessions
			int invalidCount = 0;
			// A null selection means every session in the database marked with the filter status.
			if (selected == null) {
				Cursor cursor = thisProject
						.getDatabase(
								Application.instance()
										.getBaseContext())
						.enumerateCursorMarkedWithStatus(
								sessionStatusFilter);
				
				while (cursor.moveToNext()) {
					SessionSummary summary = new SessionSummary(columns);
					summary.loadFromCursor(cursor);
					
					if (thisProject.canSendSession(summary)) {
						validSessions.add(UUID.fromString(summary
								.getGUID()));
					} else {
						++invalidCount;
					}
				}
				cursor.close();
			} else {
				for (UUID uuid : selected) {
					SessionSummary summary = null;
					
					// Without a summary map, each id is looked up in the database. With one, the
					// map must hold a summary for every selected id.
					if (hashmap == null) {
						Cursor cursor = thisProject
								.getDatabase(
										Application.instance()
												.getBaseContext())
								.enumerateCursorByUUID(
										sessionStatusFilter,
										uuid.toString());
						
						// If several rows match the id, the summary from the last row is the one
						// tested.
						while (cursor.moveToNext()) {
							summary = new SessionSummary(columns);
							summary.loadFromCursor(cursor);
						}
						
						cursor.close();
					} else {
						summary = hashmap.get(uuid);
					}
					
					if (thisProject.canSendSession(summary)) {
						validSessions.add(uuid);
					} else {
						invalidCount++;
					}
				}
			}
			
			// The confirmation sends only validSessions, so the refused sessions are left out
			// rather than blocking the send.
			if (invalidCount > 0) {
				
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				
				alert.setTitle(Language.get("SessionList.SendInvalidSessionsTitle"));
				alert.setMessage(Language.get("SessionList.SendInvalidSessionsMessage"));
				
				// The ids and the project are captured through setSessionUuids so the click
				// handler can send them later, once the user confirms.
				final class AlertDialogDelegate implements
						DialogInterface.OnClickListener {
					Iterable<UUID> sessionUuids = null;
					Project project = null;

					public AlertDialogDelegate setSessionUuids(
							Iterable<UUID> sessionUuids, Project project) {
						this.sessionUuids = sessionUuids;
						this.project = project;

						return this;
					}

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							doSendSessionsConfirmed(sessionUuids, project);
						} catch (Exception e) {
							displayNetworkConnectionError(context, e);
						}
					}
				}

				alert.setPositiveButton(
						Language.get("Buttons.Send"),
						new AlertDialogDelegate()
								.setSessionUuids(
										validSessions,
										thisProject));
				
				alert.setNegativeButton(Language.get("System.Cancel"),
						null);
				alert.show();
			} else {
				// The send exception is shown to the user here and reported as false, not
				// rethrown.
				try {
					doSendSessionsConfirmed(validSessions, thisProject);
				} catch (Exception e) {
					displayNetworkConnectionError(context, e);
					return false;
				}
			}
			
			return true;
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					context);
			
			alert.setTitle(Language
					.get("SessionList.OnlyActiveCanBeSent"));
			alert.setPositiveButton(Language.get("System.OK"), null);
			alert.show();
		}
		
		return false;
	}
	
	private void displayNetworkConnectionError(Context context, Exception e) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		
		alert.setTitle(Language.get("Network.ConnectionError"));
		alert.setMessage(e.getMessage());
		
		alert.show();
	}
	
	/**
	 * Hands the ids to a new SyncDialog built with this object's context; no reference to the
	 * dialog is kept.
	 */
	protected void doSendSessionsConfirmed(Iterable<UUID> sessionUuids,
			Project project) throws Exception {

		@SuppressWarnings("unused")
		SyncDialog syncDialog = new SyncDialog(context, project, sessionUuids);

	}

	protected void sendSessions(
			ArrayList<HashMap<Project, ArrayList<UUID>>> sendSessionsList,
			Project selectedProject)
			throws Exception {

		SyncDialog syncDialog = new SyncDialog(context, sendSessionsList, selectedProject);

	}
	
	
	@Override
	public void onSessionSendComplete(UUID sessionUuid) {
		// values().remove drops only the first entry whose value equals the id, so one completion
		// removes one mapping.
		if (target != null && target.containsValue(sessionUuid)) {
			target.values().remove(sessionUuid);
		}
	}

	@Override
	public void onServerStateChanged(Server server) {
		// do nothing
	}

	@Override
	public void onServerError(Server instance, String error) {
	}

	@Override
	public void onSyncDialogDidDismiss() {
		// do nothing
	}

	public void onSyncDialogDidDismiss(boolean successful, Project project, Iterable<UUID> sessionUuids) {
		// do nothing
	}

	@Override
	public boolean onPacket(Server server, MFCInputStream body) throws Exception {
		return false;
	}

}
