/*
 * Applies a map of pre-populated values to a parent's child sessions off the UI thread while a
 * horizontal progress dialog counts them. onPreExecute loads the child project from its path and
 * sets the dialog maximum to the number of active child sessions for the parent GUID and status.
 * doInBackground calls the child project's updateChildSessions with the parent GUID, the map and a
 * Handler that receives progress messages. onPostExecute closes the dialog and tells the
 * OneToManyPoint whether the last reported progress equals the session count.
 */
package com.garlaria.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.project.Project;

import java.util.HashMap;

public class ChildProjectUpdaterBackgroundTask extends AsyncTask<Void, Void, Void> {

  private OneToManyPoint oneToManyPoint;
  private Context context;
  private Project childProject;
  private HashMap<String, String> prePopulate;
  private String childProjectPath;
  private String parentProjectGuid;
  private Database.SessionStatus parentProjectSessionStatus;
  private int childSessionCount;
  private int childRecordsUpdated;
  private ProgressDialog dialog;

  public ChildProjectUpdaterBackgroundTask(Context context, OneToManyPoint oneToManyPoint, String childProjectPath, String parentProjectGuid, Database.SessionStatus parentProjectSessionStatus, HashMap<String, String> prePopulate) {
    this.context = context;
    this.oneToManyPoint = oneToManyPoint;
    this.childProjectPath = childProjectPath;
    this.parentProjectGuid = parentProjectGuid;
    this.parentProjectSessionStatus = parentProjectSessionStatus;
    this.prePopulate = prePopulate;
  }

  protected void onPreExecute() {
    // The counter is reset before each run so completion is judged only from this run's progress.
    this.childRecordsUpdated = 0;

    createProgressDialog();

    getChildProject(this.childProjectPath);
    setTotalChildSessionsToProcess(this.parentProjectGuid, this.parentProjectSessionStatus);

    dialog.setMax(this.childSessionCount);
    dialog.show();
  }

  @Override
  protected void onPostExecute(final Void result) {
    if (dialog.isShowing()) {
      dialog.dismiss();
      dialog = null;
    }
    // With 12 active sessions, completed is true only if the last message carried progress 12; an
    // empty map sends no progress, so completed is true only when there are no child sessions.
    boolean completed = (childRecordsUpdated == childSessionCount);
    oneToManyPoint.notifyChildProgressUpdaterDialogDismissed(completed);
  }

  @Override
  protected Void doInBackground(Void... unused) {
    // An empty map skips the update and sends no progress messages.
    if (prePopulate.size() > 0) {
      childProject.updateChildSessions(parentProjectGuid, prePopulate, progressHandler);
    }

    return null;
  }


  private void getChildProject(String projectPath) {
    try {
      childProject = new Project(Application.instance().getApplicationContext(), projectPath);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void createProgressDialog() {

    dialog = new ProgressDialog(context);
    dialog.setProgress(0);
    dialog.setTitle("Updating child sessions");
    dialog.setCancelable(true);
    dialog.setIndeterminate(false);
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setIcon(android.R.drawable.ic_menu_rotate);
  }

  private void setTotalChildSessionsToProcess(String parentProjectGuid, Database.SessionStatus parentProjectSessionStatus) {
    childSessionCount = childProject.getActiveChildSessionsCount(parentProjectGuid, parentProjectSessionStatus);
  }

  /**
   * The no-argument Handler binds to the Looper of the thread that constructs this task, and
   * messages are handled on that thread.
   */
  Handler progressHandler = new Handler() {
    public void handleMessage(Message msg) {
      int childRecordsUpdated = msg.getData().getInt("progress");
      // Each message with progress 1 or more advances the bar by exactly one step whatever its
      // value, and the value itself is stored as the updated count; values below 1 are ignored.
      if (childRecordsUpdated >= 1) {
        dialog.incrementProgressBy(1);
        ChildProjectUpdaterBackgroundTask.this.childRecordsUpdated = childRecordsUpdated;
      }
    }
  };
}
