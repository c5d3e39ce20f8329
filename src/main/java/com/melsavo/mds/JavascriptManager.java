/*
 * Runs JavaScript for the app inside a hidden WebView and carries the results back to Java
 * callbacks. Scripts and their callbacks go into two queues in the same order. Each script is
 * posted to the UI handler, which tells the page to pull the next script, eval it, store the
 * result and fire the next callback through the "mds" bridge object. Until the blank page reports
 * it has finished loading, scripts are only queued. After that the observers are registered and
 * the backlog is flushed. Project summaries, deleted flags, session values and globals are copied
 * into JavaScript, and bridge URLs turn into native dialogs and point visibility changes.
 */
package com.melsavo.mds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.MutableContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.Debug;
import com.quanolix.android.Environment;
import com.quanolix.android.FileString;
import com.quanolix.android.Language;
import com.quanolix.android.LocalNotifications;
import com.quanolix.android.LowercaseStringCache;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.ProjectListActivity;
import com.quanolix.android.ProjectUpdatedNotification;
import com.quanolix.android.Session;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.SessionSummary;
import com.quanolix.android.Value;
import com.quanolix.android.project.IProject;
import com.quanolix.android.project.Page;
import com.quanolix.android.project.Point;
import com.quanolix.android.project.Project;
import com.quanolix.android.project.ProjectNoLoad;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.Observer;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import junit.framework.Assert;

import net.garronor.iomobile.mda.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance. The queues, the response field and the
 * per-project point sets are shared by the UI thread, the JavaScript bridge and any debug
 * connection threads.
 */
public class JavascriptManager {
    private static JavascriptManager instance;
    /**
     * Known projects from the last deleted-status check, keyed by path. reloadProjectsDeleteStatus
     * compares this baseline with the current list.
     */
    private HashMap<String, ProjectListActivity.KnownProject> projectEntries = new HashMap<String, ProjectListActivity.KnownProject>();
    /**
     * Result of the most recent eval. setResponse writes it and triggerCallback reads and clears
     * it, so it only holds a value between those two bridge calls.
     */
    private String response = null;
    /**
     * Matched by position with evaluationQueue: the nth script queued is answered by the nth
     * callback removed here. Both are added under lock so the pairing holds.
     */
    private ConcurrentLinkedQueue<EvaluationCallback> callbacks = new ConcurrentLinkedQueue<EvaluationCallback>();
    private ConcurrentLinkedQueue<String> evaluationQueue = new ConcurrentLinkedQueue<String>();
    /**
     * Every registered point across all projects. The projects map holds the same points split by
     * project filename.
     */
    private HashSet<JavascriptPoint> points = new HashSet<JavascriptPoint>();
    /**
     * Context used for the WebView and for every dialog built here. setContext replaces this
     * field, and later dialogs use the new wrapper.
     */
    private MutableContextWrapper mutableContextWrapper = new MutableContextWrapper(Application.instance().getApplicationContext());
    /**
     * Stays false until onPageFinished sees the blank data page. While false, evaluate only
     * queues.
     */
    private Boolean webViewIsInitialised = false;
    private int responseCounter = 0;
    private int triggerCounter = 0;
    private int evaluateCounter = 0;
    private int callbackInvokerCount = 0;
    private int getStringCounter = 0;
    private RemoteDebugServer debugServer;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Lets the one-argument evaluate still queue a callback, which keeps the callback queue the
     * same length as the script queue.
     */
    private EvaluationCallback nullCallback = new EvaluationCallback() {
        @Override
        public void onCompletion(String result) {
            // Do nothing
        }
    };

    // Observers
    Observer databaseUpdatedNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Registered in onPageFinished. Pushes the changed database's session summaries into
            // JavaScript, then refreshes the deleted flags.
            Database.DatabaseUpdatedNotification notification = (Database.DatabaseUpdatedNotification) arg;
            Database database = notification.getDatabase();
            reloadSummariesForProject(database.getProject());

            // Reload the projects deleted/updated status to edit it in the json
            reloadProjectsDeleteStatus();
        }
    };
    Observer projectUpdatedNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Same refresh as the database observer, for a project that was updated.
            ProjectUpdatedNotification notification = (ProjectUpdatedNotification) arg;
            IProject project = notification.getProjectNoLoad();
            reloadSummariesForProject(project);

            // Reload the projects deleted/updated status to edit it in the json
            reloadProjectsDeleteStatus();
        }
    };

    private CustomJavascriptInterface interfaceObject;
    private WebView webView;
    private Context context;

    /**
     * Builds the WebView and queues the startup scripts in a fixed order: the bundled script,
     * globals, URL scheme strings, device information, and then one summaries script per project
     * file. None of them runs until the blank page finishes loading, and then they run in that
     * order. Reading the raw resource or converting it to a string can throw IOException, and
     * getInstance handles that.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private JavascriptManager() throws IOException {
        points = new HashSet<JavascriptPoint>();
        projects = new HashMap<String, HashSet<JavascriptPoint>>();
        context = null;
        // The WebView keeps the wrapper that exists at this point. A later setContext only changes
        // the field that the dialog builders read.
        webView = new WebView(mutableContextWrapper);
        interfaceObject = new CustomJavascriptInterface();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new JavascriptWebChromeClient());
        webView.setWebViewClient(new JavascriptWebViewClient());
        // Loading an empty data page makes onPageFinished report a URL beginning with
        // "data:text/html", and that is the signal that opens the gate and flushes the queue.
        webView.loadData("", "text/html", null);
        // The page reaches CustomJavascriptInterface under the name "mds", which is the name the
        // eval and triggerCallback scripts use.
        webView.addJavascriptInterface(interfaceObject, "mds");

        // Queued first, and the queue is FIFO, so every later startup snippet runs after this
        // script has been evaluated.
        byte[] data = Application.instance().getBytesForRawResource(R.raw.javascript);
        evaluate(new String(data, "UTF-8"), new EvaluationCallback() {
            @Override
            public void onCompletion(String result) {

            }
        });


        //START: Hooking up globals
        String globalsJson = "{}";
        // A missing globals file leaves the default "{}", so globals becomes an empty object.
        try {
            globalsJson = FileString.StringFromFile(globalsFile());
        } catch (FileNotFoundException exception) {
            //Ignore, this means the globals file doesn't exist
        }
        // The file contents are inserted as a JavaScript literal with no escaping. A parse or
        // runtime error only reaches the console log, because the whole statement is inside try.
        evaluate(String.format("try { console.log('debughere'); globals = %s; console.log('loaded globals'); } catch (e) { console.log(e); };", globalsJson));
        //FINISH: Hooking up globals

        String prefix = Application.instance().getResources().getString(R.string.primaryUrlScheme);
        String url_schemes = Application.instance().getResources().getString(R.string.urlSchemeList);

        // Each resource string is wrapped in double quotes without escaping, so it must not
        // contain a double quote.
        evaluate(String.format("try { app_prefix = \"%s\"; log('loaded app_prefix'); } catch (e) { log(e); };", prefix));
        evaluate(String.format("try { url_schemes = \"%s\"; log('loaded url_schemes'); } catch (e) { log(e); };", url_schemes));

        String appWithVersion = String.format("%s %s/%s",
                Application.getApplicationName(),
                Application.instance().getVersionName(),
                Application.instance().getVersionCode());

        String appName = Application.getApplicationName();
        String appVersionName = Application.instance().getVersionName();
        int appVersionCode = Application.instance().getVersionCode();
        String model = android.os.Build.MODEL;
        String systemName = String.format("API %s", android.os.Build.VERSION.SDK_INT);
        String systemVersion = android.os.Build.VERSION.RELEASE;

        String deviceInformation = String.format(
                "{'app':'%s', " +
                        "'appName':'%s', " +
                        "'appVersion':'%s', " +
                        "'appBuild':'%s', " +
                        "'deviceModel':'%s', " +
                        "'deviceSystem':'%s', " +
                        "'deviceVersion':'%s'}",
                appWithVersion, appName, appVersionName, appVersionCode, model, systemName, systemVersion);
        evaluate(String.format("try { deviceInformation = %s; log('loaded deviceInformation'); } catch (e) { log(e); };", deviceInformation));
        // Load projects
        ArrayList<String> projectPaths = getPPCFilePaths();
        Context context = Application.instance().getApplicationContext();

        // Each project is opened through ProjectNoLoad only to read its summaries. A failure is
        // logged and that project is skipped, so one bad file does not stop the others.
        for( String projectPath : projectPaths ) {
            try {
                Log.d("JS MANAGER", "Loading a project.");
                reloadSummariesForProject(new ProjectNoLoad(context, projectPath));
            } catch (Exception e) {
                Debug.log("ERROR: JavascriptManager could not load project with filename: " + projectPath);
            }
        }
        // When the project list activity exists, this first call only records a baseline and sends
        // nothing.
        reloadProjectsDeleteStatus();
    }


    /**
     * Creates the manager lazily on first call. If the constructor throws IOException, the error
     * is logged, null is returned, and the next call tries again.
     */
    public static JavascriptManager getInstance() {
        Log.d("JS MANAGER", "getInstance()");
        if (instance == null) {
            try {
                Log.d("JS MANAGER", "creating new manager.");
                instance = new JavascriptManager();
                Log.d("JS MANAGER", "created new manager.");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("mds", "Failed to initialise Javascript Manager object!");
            }
        } else {
            Log.d("JS MANAGER", "used existing instance.");
        }
        return instance;
    }

    /**
     * Marks each previously known project as deleted or present in JavaScript. It does nothing
     * when ProjectListActivity has no instance.
     */
    public void reloadProjectsDeleteStatus() {

        // Make sure the project list activity exists (if not, do nothing)
        if (ProjectListActivity.getInstance() == null) {
            return;
        }

        // Get the current projects
        HashMap<String, ProjectListActivity.KnownProject> myProjectEntries = getEntryMapFromKnownProjects(ProjectListActivity.getInstance().getKnownProjects());

        // Check if this is the first run
        if (projectEntries.size() == 0) {
            projectEntries = myProjectEntries;
            return;
        }

        // The loop covers the old baseline only. Example: the baseline holds a.ppc and b.ppc and
        // the current list holds only b.ppc, so a.ppc gets deleted='1' and b.ppc gets deleted='0'.
        // A project that is new in the current list gets no script.
        for (Map.Entry<String, ProjectListActivity.KnownProject> entry : projectEntries.entrySet()) {
            String deletedValue = "0";
            String key = entry.getKey();
            ProjectListActivity.KnownProject value = entry.getValue();

            if (!myProjectEntries.keySet().contains(key)) {
                deletedValue = "1";
            }

            evaluate(String.format("try { getProject('%s').deleted='%s'; } catch(e) { log(e); };", value.path, deletedValue));
        }

        // The current list becomes the baseline for the next comparison.
        projectEntries = myProjectEntries;
    }

    /**
     * Keys each project by its path. If two entries share a path, the later one wins.
     */
    public HashMap<String, ProjectListActivity.KnownProject> getEntryMapFromKnownProjects(ArrayList<ProjectListActivity.KnownProject> knownProjects) {
        HashMap<String, ProjectListActivity.KnownProject> result = new HashMap<String, ProjectListActivity.KnownProject>();
        for (ProjectListActivity.KnownProject entry : knownProjects) {
            result.put(entry.path, entry);
        }
        return result;
    }

    /**
     * Resends the full project filename list, then reloads the project through ProjectCache and
     * pushes its summaries. A load failure is printed and the summaries are not sent.
     */
    public void reloadProject(IProject project) {
        reloadProjectsArrayInJavscriptCore(getPPCFilePaths());
        try {
            reloadSummariesForProject(ProjectCache.load(Application.instance().getApplicationContext(), project.getFilename()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: ["a.ppc", "b.ppc"] builds "var jobj = ['a.ppc','b.ppc',"; the substring drops the
     * trailing comma, giving "var jobj = ['a.ppc','b.ppc'];". That goes to refreshProjects, and
     * then getProject is called once for each filename.
     */
    private void reloadProjectsArrayInJavscriptCore(ArrayList<String> filenames) {
        String refreshProjects = "var jobj = [";
        for( String filename : filenames ) {
            refreshProjects += "'" + filename + "',";
        }
        refreshProjects = refreshProjects.substring(0, refreshProjects.length() - 1) + "];";
        refreshProjects = String.format("try { %s refreshProjects(jobj);   } catch (e) { console.log(e); };", refreshProjects);
        evaluate(refreshProjects);

        for( String filename : filenames) {
            evaluate(String.format("try { getProject('%s'); } catch(e) { log(e); };", filename));
        }
    }

    /**
     * The suffix test ignores case, so "Survey.PPC" is included. The order follows
     * Environment.getFilenameList.
     */
    private ArrayList<String> getPPCFilePaths() {
        String[] allFiles = Environment.getFilenameList();
        ArrayList<String> filePaths = new ArrayList<String>();

        for (String filename : allFiles) {
            if (filename.toLowerCase().endsWith(".ppc"))
                filePaths.add(filename);
        }

        return filePaths;
    }

    /**
     * Registers a point under its project. A point with the same name (ignoring case) and the same
     * project unique value is removed first, so adding it again replaces the old entry rather than
     * duplicating it.
     */
    public void addJavascriptPoint(JavascriptPoint point) {
        // Look for an existing point (it's possible to add it twice!)
        JavascriptPoint existingPoint = null;
        for( JavascriptPoint searchPoint : points ) {
            if (searchPoint.name.equalsIgnoreCase(point.name) && searchPoint.project.getUnique() == point.project.getUnique()) {
                existingPoint = searchPoint;
                break;
            }
        }
        // Removing the old entry can empty the project's set, which saves globals. The check below
        // then sees an empty set and republishes lastCreatedSession.
        if (existingPoint != null) {
            Debug.log("JavascriptManager::addJavascriptPoint() - JS Point was previously loaded. Going to remove and re-add it: " + point.name + " for project: " + point.project.getFilename());
            removeJavascriptPoint(existingPoint);
        }

        HashSet<JavascriptPoint> pointsForProject = pointsForProject(point.project);
        // Only the first point of a project publishes that project's last created session. When
        // there is no such session, sessionToJSONObject returns an empty object.
        if( pointsForProject.size() == 0) {
            // Publish the last created session of the project (an empty object if there is none)
            JSONObject slasJsonObject = JavascriptManager.sessionToJSONObject(point.project.database.loadLastCreatedSession());
            String path = point.project.getFilename();
            evaluate(String.format("try { getProject('%s').lastCreatedSession=%s; } catch(e) { log(e); };", path, slasJsonObject.toString()));

        }
        // Added to both the per-project set and the global set. removeJavascriptPoint takes it out
        // of both.
        pointsForProject.add(point);
        this.points.add(point);
    }

    /**
     * Unregisters a point. Once its project has no points left, the globals object is written to
     * disk asynchronously through the callback.
     */
    public void removeJavascriptPoint(JavascriptPoint point) {
        points.remove(point);

        HashSet<JavascriptPoint> pointsForProject = pointsForProject(point.project);
        pointsForProject.remove(point);
        if(pointsForProject.size() == 0) {
            // Persist the globals once no point of the project is left
            evaluate("safeStringify(globals)", new JavascriptManager.EvaluationCallback() {
                @Override
                public void onCompletion(String result) {
                    // Any result that is not an object literal becomes {}, so in that case the
                    // saved globals file is replaced with "{}".
                    JSONObject json  = JavascriptManager.safeJSONObjectFromString(result);
                    try {
                        FileString.StringToFile(json.toString(), globalsFile());
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Never returns null and never throws. Example: null or "[1]" becomes {}, text such as "{x"
     * that does not end with } becomes {}, and a braced string that fails to parse becomes an
     * empty object.
     */
    public static JSONObject safeJSONObjectFromString(String string) {
        if (string == null)
            string = "{}";
        else
            if (!(string.startsWith("{") && string.endsWith("}")))
                string = "{}";

        // now safely parse it
        JSONObject json = null;
        try {
            json = new JSONObject(string);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Flattens a session into one JSON object with lowercase point names as keys and string
     * values. A null session gives an empty object, and a JSONException leaves whatever had been
     * put before the failure.
     */
    public static JSONObject sessionToJSONObject(Session session) {
        JSONObject slasJsonObject = new JSONObject();

        if (session != null) {
            try {
                // For an open session on a full Project, live point values are read page by page.
                // A closed session uses its stored keys. An open session on another IProject type
                // adds only the metadata keys.
                if (session.isOpen()) {
                    if (session.project instanceof Project) {
                        for (Page page : ((Project)session.project).pages) {
                            for (Point point : page.points) {
                                String key = LowercaseStringCache.LowercaseOf(point.name);
                                // Points whose lowercase name is null or empty are skipped.
                                if (key != null && key.length() > 0) {
                                    slasJsonObject.put(key, point.value.toString());
                                }
                            }
                        }
                    }
                } else {
                    for (String key : session.getKeys()) {
                        Value value = session.get(key);
                        slasJsonObject.put(LowercaseStringCache.LowercaseOf(key), value.toString());
                    }
                }

                // These metadata keys use double underscores so they sit apart from the point
                // names.
                slasJsonObject.put("__guid__", session.guid.toString());
                slasJsonObject.put("__new__", session.isNew);
                slasJsonObject.put("__unitid__", session.unitID);
                slasJsonObject.put("__parent_guid__", session.getParentGUID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return slasJsonObject;
    }


    /**
     * Receives the string that the page passed to setResponse. The result can be null, and the
     * callback always runs on the main looper.
     */
    interface EvaluationCallback {
        void onCompletion(String result);
    }

    /**
     * Also replaces the wrapper used for dialogs. The WebView built in the constructor is not
     * given the new wrapper.
     */
    public void setContext(Context context) {
        this.context = context;
        mutableContextWrapper = new MutableContextWrapper(context);
    }


    private HashMap<String, HashSet<JavascriptPoint>> projects;
    /**
     * Creates an empty set the first time a filename is seen. Because sets are keyed by filename,
     * a ProjectNoLoad built from a path finds the points registered with the live project of the
     * same file.
     */
    public HashSet<JavascriptPoint> pointsForProject(IProject project) {
        String filename = project.getFilename();
        if (!projects.containsKey(filename)) {
            projects.put(filename, new HashSet<JavascriptPoint>());
        }
        return projects.get(filename);
    }

    /**
     * Queues a script and its callback under the lock so they stay paired. After initialisation it
     * also posts one processing runnable. Before that, onPageFinished flushes the backlog.
     */
    public void evaluate(String js, EvaluationCallback callback) {
        try {
            lock.lock();
            evaluationQueue.add(js);
            callbacks.add(callback);
            if (webViewIsInitialised) {
                processJavascript();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Posts one runnable to Application.uiHandler that handles at most one queued script: the page
     * calls getString to take it, evals it, hands the result to setResponse, and then calls
     * triggerCallback to answer the next queued callback.
     */
    private synchronized void processJavascript() {
        Application.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Extra runnables find the queue empty and do nothing. This makes a flush that
                // overlaps evaluate harmless.
                if (evaluationQueue.size() > 0) {
                    Assert.assertTrue(webViewIsInitialised);
                    evaluateCounter++;

                    // Uses evaluateJavascript on API level 19 and newer, and javascript: URLs on
                    // older versions. Both paths issue the eval and the trigger in that order.
                    if (android.os.Build.VERSION.SDK_INT >= 19) {
                        webView.evaluateJavascript("javascript:mds.setResponse(eval(mds.getString()))", null);
                        webView.evaluateJavascript("javascript:mds.triggerCallback();", null);
                    } else {
                        webView.loadUrl("javascript:mds.setResponse(eval(mds.getString()));");
                        webView.loadUrl("javascript:mds.triggerCallback();");
                    }
                }
            }
        });

    }

    /**
     * Fire-and-forget form. It still queues nullCallback so the queues stay aligned.
     */
    public void evaluate(String js) {
        evaluate(js, nullCallback);
    }


    /**
     * Posts one processing runnable for each script waiting at this moment. Each runnable handles
     * one script, so the whole backlog is drained in queue order.
     */
    protected void flushEvaluationQueue() {
        Boolean haveChanges = false;
        try {
            lock.lock();
            int evaluationCount = evaluationQueue.size();
            for (int i = 0; i < evaluationCount; i++) {
                processJavascript();
            }
        } finally {
            lock.unlock();
        }
    }

    private void reloadSummariesForProject(IProject project) {
        // If we're in a session then the session list will always exist
        //  but if it doesn't, then we should fall back to the app context
        context = SessionActivity.instance;
        // Overwrites the shared context field: it is the session activity when one exists,
        // otherwise the application context. setContext writes the same field.
        if( context == null )
            context = Application.instance().getApplicationContext();

        try {
            Cursor cursor = project.getDatabase(context).enumerateAllSessions();
            ArrayList<String> summaryListPointNames = project.getSessionListPointNames();
            String[] summaryListPointColumnNames = new String[summaryListPointNames.size()];
            summaryListPointNames.toArray(summaryListPointColumnNames);

            JSONArray summariesArray = new JSONArray();
            // Builds one summary object per session row. A row that fails with JSONException is
            // skipped, and the remaining rows are still sent.
            if (cursor.moveToFirst()) {
                do {
                    try {
                        SessionSummary summary = new SessionSummary(summaryListPointColumnNames);
                        summary.loadFromCursor(cursor);

                        JSONObject valuesObject = new JSONObject();
                        for( String columnName : summaryListPointColumnNames ) {
                            // Keys are lowercase column names, matching the keys used by
                            // sessionToJSONObject and the session value observer.
                            columnName = LowercaseStringCache.LowercaseOf(columnName);
                            Object value = summary.getValueForColumn(columnName);
                            valuesObject.put(columnName, value);
                        }
                        JSONObject summaryObject = new JSONObject();
                        summaryObject.put("values", valuesObject);
                        summaryObject.put("guid", summary.getGUID());
                        summaryObject.put("status", summary.getStatus());
                        summaryObject.put("parent_guid", summary.getParentGuid());
                        summaryObject.put("saved", summary.getSavedDateString());
                        summaryObject.put("saved_timestamp", summary.getSavedTimestamp());
                        summaryObject.put("created", summary.getCreatedDateString());
                        summaryObject.put("created_timestamp", summary.getCreatedTimestamp());
                        summariesArray.put(summaryObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Replaces the project's summaries array. Example element:
            // {"values":{"name":"x"},"guid":...,"status":...,"saved":...,"saved_timestamp":...,"created":...,"created_timestamp":...}.
            evaluate(String.format("try { getProject('%s').summaries=%s; } catch(e) { log(e); };", project.getFilename(), summariesArray.toString()));
            // Every registered point is told about the change, including points from other
            // projects. Each point gets the changed project as its argument.
            for( JavascriptPoint point : points ) {
                point.onProjectDatabaseChanged(project);
            }

        } catch (Exception e) {
            // Any exception here, including one from opening the database, is logged by message
            // only. In that case neither the summaries script nor the point notifications are
            // sent.
            if( e.getMessage() != null ) {
               Log.e("JavascriptManager", e.getMessage());
            }
        }
    }


    /* Observer callbacks */
    private Observer sessionValueDidChangeObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Mirrors one changed session value into JavaScript, then tells the points of that
            // project once the script has run.
            Session.SessionValueDidChangeNotification notification = (Session.SessionValueDidChangeNotification) arg;
            Point point = notification.point;
            // If no value can be sent, this no-op script is still queued, so the callback below
            // still fires.
            String js = "true";

            Project project = point.project;
            if (point != null && point.name != null && point.name.length() > 0 && notification.value != null) {
                String key = LowercaseStringCache.LowercaseOf(point.name);
                Value value = notification.value;

                JSONObject object = new JSONObject();

                Object valueObject = value.asJSON();
                // A value whose text is empty is sent as "" rather than whatever asJSON returned.
                if( value.toString().length() == 0 )
                    valueObject = ""; // Send an empty string instead of nil.
                if( valueObject != null ) {
                    try {
                        object.put(key, valueObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    String json = object.toString();
                    // Example: point "Age" set to 7 gives
                    // getProject('<path>').updateSession({"age":7}).
                    js = String.format("getProject('%s').updateSession(%s)", project.path, json);
                }
            }
            // The callback runs only after the update script has been evaluated, so the points
            // already see the new value in JavaScript.
            evaluate(js, new ValueChangedEvaluationCallback(point));
        }

        // Holds the changed point so onCompletion can reach the JavascriptPoints of its project.
        class ValueChangedEvaluationCallback implements EvaluationCallback {
            Point point;

            public ValueChangedEvaluationCallback(Point changedPoint) {
                point = changedPoint;
            }

            @Override
            public void onCompletion(String result) {
                for( JavascriptPoint javascriptPoint : pointsForProject(point.project)) {
                    javascriptPoint.invokeOnPointValueChanged(point);
                }
            }
        };
    };

    /**
     * Receives console output from the page and writes it to the debug log with a
     * "Javascript.log:" prefix.
     */
    public void log(String message) {
        if(message.equals("Uncaught ReferenceError: getProject is not defined")) {
            Debug.log("here");
        }
        Debug.log("Javascript.log: " + message);
    }

    /**
     * The globals file is always named globals.json inside the documents directory. The
     * constructor reads it and removeJavascriptPoint writes it.
     */
    private File globalsFile() {
        return new File(Environment.getDocumentsDirectory(), "globals.json");
    }

    /**
     * Sends console output to log and shows page alert and confirm calls as native dialogs built
     * on mutableContextWrapper.
     */
    public class JavascriptWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            log(consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * Returning true tells the WebView this client handles the dialog, so the JsResult must be
         * answered through one of the buttons. The dialog cannot be cancelled, so one button is
         * always pressed.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mutableContextWrapper);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        JsResult result;
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                        // The listener keeps the JsResult it is given and returns itself, so it
                        // can be passed straight to the builder.
                        public DialogInterface.OnClickListener setResult( JsResult res ) {
                            this.result = res;
                            return this;
                        }
                    }.setResult(result));
            builder.setPositiveButton(
                    Language.get("System.OK"),
                    new DialogInterface.OnClickListener() {
                        JsResult result;
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                        public DialogInterface.OnClickListener setResult( JsResult res ) {
                            this.result = res;
                            return this;
                        }
                    }.setResult(result));
            builder.show();
            return true;
        }

        /**
         * Always returns true, even when showing the dialog throws. In that case the failure is
         * logged and the JsResult is not answered here.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mutableContextWrapper);
                builder.setMessage(message);
                builder.setPositiveButton(
                        Language.get("System.OK"),
                        new DialogInterface.OnClickListener() {
                            JsResult result;

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }

                            public DialogInterface.OnClickListener setResult(JsResult res) {
                                this.result = res;
                                return this;
                            }
                        }.setResult(result));
                builder.setCancelable(false);
                builder.show();
            } catch (Exception e) {
                Debug.log("JavascriptManager::onJsAlert() - Couldn't display alert due to exception: " + e.getMessage());
            }
            return true;
        }
    }

    /**
     * Handles a button on a dialog opened through a bridge URL. It passes the outcome to the
     * JavascriptPoint named by the URL's project and javascriptPoint parameters, along with the
     * customParametersJson parameter.
     */
    private class JavascriptDialogButtonPressed implements DialogInterface.OnClickListener
    {
        private final String dialogType;
        private final Uri uri;
        private final boolean isPositiveResult;

        public JavascriptDialogButtonPressed(String dtype, Uri dialogParams, boolean positiveResult) {
            dialogType = dtype;
            uri = dialogParams;
            isPositiveResult = positiveResult;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            // The result is passed to onConfirmClosed as the string "true" or "false", not as a
            // boolean.
            if( dialogType.equals("confirm") ) {
                String projectFilename = uri.getQueryParameter("project");
                String javascriptPointName = uri.getQueryParameter("javascriptPoint");
                String customParameters = uri.getQueryParameter("customParametersJson");

                String result = "false";
                if (isPositiveResult) {
                    Debug.log("Confirmed");
                    result = "true";
                } else {
                    Debug.log("Cancelled");
                    result = "false";
                }

                // Without a project parameter there is no point to notify, so the button only
                // dismisses the dialog.
                if( projectFilename == null )
                    return;

                try {
                    // Find the project this javascript point belong to
                    Context context = Application.instance().getApplicationContext();
                    ProjectNoLoad project = new ProjectNoLoad(context, projectFilename);
                    if( project == null )
                        return;

                    // Now find the correct javascript point
                    for( JavascriptPoint point : pointsForProject(project) ) {
                        // Only the first point whose name matches, ignoring case, is notified.
                        if( point.name.equalsIgnoreCase(javascriptPointName)) {
                            point.onConfirmClosed(result, customParameters);
                            break;
                        }
                    }
                } catch(Exception e) {
                    Debug.log( String.format("Exception occurred when trying to call onConfirmClosed for javascript point %s in project: %s", javascriptPointName, projectFilename));
                }
            }
            else if( dialogType.equals("alert") ) {
                // The alert path passes only the custom parameters to onAlertClosed, because an
                // alert has no result to report.
                String projectFilename = uri.getQueryParameter("project");
                String javascriptPointName = uri.getQueryParameter("javascriptPoint");
                String customParameters = uri.getQueryParameter("customParametersJson");

                if( projectFilename == null )
                    return;

                try {
                    // Find the project this javascript point belong to
                    Context context = Application.instance().getApplicationContext();
                    ProjectNoLoad project = new ProjectNoLoad(context, projectFilename);
                    if( project == null )
                        return;

                    // Now find the correct javascript point
                    for( JavascriptPoint point : pointsForProject(project) ) {
                        if( point.name.equalsIgnoreCase(javascriptPointName)) {
                            point.onAlertClosed(customParameters);
                            break;
                        }
                    }
                } catch(Exception e) {
                    Debug.log( String.format("Exception occurred when trying to call onAlertClosed for javascript point %s in project: %s", javascriptPointName, projectFilename));
                }
            }
        }
    }


    // JavascriptNativeBridge is initiated by using an html anchor tag with
    //  a custom url
    public class JavascriptWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Acts only on the first finished load of the blank data page. The observers are
            // registered before the flush, so a change that arrives during startup is queued
            // behind the startup scripts.
            if (!webViewIsInitialised && url.startsWith("data:text/html")) {
                webView.addJavascriptInterface(interfaceObject, "mds");
                webViewIsInitialised = true;
                LocalNotifications.addObserver("ProjectUpdatedNotification", projectUpdatedNotification);
                LocalNotifications.addObserver("DatabaseUpdatedNotification", databaseUpdatedNotification);
                LocalNotifications.addObserver("Session.ValueDidChange", sessionValueDidChangeObserver);
                // Runs every script queued before the page was ready, including the constructor's
                // startup scripts.
                flushEvaluationQueue();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Treats every navigation as a bridge call and picks the action from the URL host.
            // Example: a host "confirm" with parameters message, project, javascriptPoint and
            // customParametersJson opens a two-button dialog.
            final Uri uri = Uri.parse(url);

            String host = uri.getHost();

            // Hosts are matched by prefix, so "alertX" is handled as an alert. Other hosts are
            // ignored.
            if(host.startsWith("alert") || host.startsWith("confirm") ) {
                nativeBridgeCallDialog(uri, host);
            } else if( host.startsWith("showPoints") || host.startsWith("hidePoints") ) {
                nativeBridgeCallShowHidePoints(uri, host);
            }

            // Always returns true, so the WebView never leaves the blank page and its JavaScript
            // state is kept.
            return true; //override!
        }

        /**
         * Shows or hides the project points and layouts named in pointNamesJson, a JSON array of
         * names. Any exception is caught and logged.
         */
        private void nativeBridgeCallShowHidePoints(Uri uri, String host) {
            try {
                String text = uri.getQueryParameter("message");
                if (text == null || text.length() == 0) {
                    text = uri.getQueryParameter("m");
                }

                // Get the list of points - if not available then bail
                String messageString = uri.getQueryParameter("pointNamesJson");
                // Without a point list there is nothing to change, so the call ends here.
                if (messageString == null || messageString.length() == 0) {
                    return;
                }

                JSONArray pointsList = new JSONArray(messageString);
                String projectFilename = uri.getQueryParameter("project");
                String javascriptPointName = uri.getQueryParameter("javascriptPoint");
                boolean show;
                // Only a host equal to "showPoints", ignoring case, shows. Any other host that
                // reached here hides.
                if( host.equalsIgnoreCase("showPoints")) {
                    Debug.log(String.format("JavascriptNativeBridge - show points"));
                    show = true;
                } else {
                    Debug.log(String.format("JavascriptNativeBridge - hide points"));
                    show = false;
                }

                // Find the project this javascript point belong to
                Context context = Application.instance().getApplicationContext();
                ProjectNoLoad project = new ProjectNoLoad(context, projectFilename);
                if( project == null )
                    return;

                // Show / hide the points (or layouts)
                for( JavascriptPoint point : pointsForProject(project) ) {
                    // Only the first point with a matching name is used, and the names are
                    // resolved in that point's live project.
                    if( point.name.equalsIgnoreCase(javascriptPointName)) {
                        Project liveProject = point.project;
                        for(int i=0; i<pointsList.length(); i++) {
                            String pointOrLayoutName = pointsList.getString(i);

                            // A name that matches no point is looked up as layout contents
                            // instead. If both lookups fail, the exception is caught below.
                            Point currentPoint = liveProject.findPointByName(pointOrLayoutName);
                            if( currentPoint == null )
                                currentPoint = liveProject.findLayoutByContents( pointOrLayoutName );

                            currentPoint.setRunVisible(show);
                        }

                        break;
                    }
                }
            } catch(Exception e) {
                Debug.log(String.format("Exception occurred during handling JavascriptNativeBridge for alert/confirm: %s", e.getLocalizedMessage()));
            }
        }

        /**
         * Opens a native alert or confirm. The text comes from the message parameter, or from m
         * when message is missing or empty.
         */
        private void nativeBridgeCallDialog(Uri uri, String host) {
            try {
                String text = uri.getQueryParameter("message");
                if (text == null || text.length() == 0) {
                    text = uri.getQueryParameter("m");
                }

                // Get message from URI (used for Alert or Confirm)

                final String message = text;

                // Show alert or confirm
                if( host.startsWith("alert") ) {
                    Debug.log("JavascriptNativeBridge - do alert");
                    AlertDialog.Builder builder = new AlertDialog.Builder(mutableContextWrapper);
                    builder.setMessage(message);

                    // The alert's single OK button uses the negative slot but reports a positive
                    // result. The alert handler ignores that result anyway.
                    builder.setNegativeButton(Language.get("System.OK"), new JavascriptDialogButtonPressed("alert", uri, true));

                    builder.setCancelable(false);
                    builder.show();
                } else if( host.startsWith("confirm") ) {
                    Debug.log("JavascriptNativeBridge - do confirm");
                    AlertDialog.Builder builder = new AlertDialog.Builder(mutableContextWrapper);
                    builder.setMessage(message);
                    // OK reports true and Cancel reports false. Because the dialog cannot be
                    // cancelled, exactly one of them is reported.
                    builder.setPositiveButton(
                            Language.get("System.OK"),
                            new JavascriptDialogButtonPressed("confirm", uri, true));
                    builder.setNegativeButton(
                            Language.get("System.Cancel"),
                            new JavascriptDialogButtonPressed("confirm", uri, false));
                    builder.setCancelable(false);
                    builder.show();
                }
            } catch(Exception e) {
                Debug.log(String.format("Exception occurred during handling JavascriptNativeBridge for alert/confirm: %s", e.getLocalizedMessage()));
            }
        }
    }

    /**
     * The object exposed to the page as "mds". The eval protocol calls getString, then
     * setResponse, then triggerCallback, in that order for each script.
     */
    class CustomJavascriptInterface {
        @JavascriptInterface
        public String getString() {
            getStringCounter++;
            String string = "";
            try {
                // Takes the oldest queued script. If the queue is empty, it logs the error and
                // returns "", so the eval produces nothing useful.
                string = evaluationQueue.remove();
            } catch (NoSuchElementException e) {
                Log.e("mds", "Javascript internal error, getString called with no strings in queue!");
                e.printStackTrace();
            }
            return string;
        }

        /**
         * Stores the eval result for the triggerCallback call that follows. Returning it is only a
         * convenience for the page.
         */
        @JavascriptInterface
        public String setResponse(String string) {
            response = string;
            responseCounter++;
            return string;
        }

        /**
         * Pairs the stored response with the oldest callback and posts the callback to the main
         * looper. If no callback is waiting, it logs the error.
         */
        @JavascriptInterface
        public void triggerCallback() {
            triggerCounter++;
            try {
                EvaluationCallback callback = callbacks.remove();
                Looper mainLooper = Looper.getMainLooper();
                new Handler(mainLooper).post(new EvaluationCallbackInvoker(callback, response));
            } catch (NoSuchElementException e) {
                e.printStackTrace();
                Log.e("mds", "Javascript point internal error: triggercallback invoked with no callbacks in queue!");
            }
            // The response is cleared either way, so a later script cannot receive this result.
            response = null;
        }
    }

    /**
     * Runs on the main looper and passes the stored result to the callback, skipping a null
     * callback.
     */
    class EvaluationCallbackInvoker implements Runnable {
        EvaluationCallback callback;
        String message;

        public EvaluationCallbackInvoker(EvaluationCallback callback, String message) {
            this.callback = callback;
            this.message = message;
        }

        @Override
        public void run() {
            callbackInvokerCount++;
            if (callback != null)
                callback.onCompletion(message);
        }
    }

    /**
     * Accepts debug console connections one after another and gives each its own thread. If the
     * socket cannot be opened or accept fails, the exception is printed and the loop ends.
     */
    class RemoteDebugServer implements Runnable {
        @Override
        public void run() {
            try {
                // Listen on the loopback interface only (reachable through port forwarding)
                ServerSocket ss = new ServerSocket(4545, 50, InetAddress.getByName(null));
                while (true) {
                    Socket socket = ss.accept();
                    new Thread(new RemoteDebugConnection(socket)).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads lines from the socket into a buffer. On a blank line it evaluates the buffer on the
     * main looper and writes the result back. The pipe makes sure each prompt appears only after
     * the previous input is finished.
     */
    class RemoteDebugConnection implements Runnable {
        Socket socket;
        Boolean running = true;
        PipedReader reader;
        PipedWriter writer;

        public RemoteDebugConnection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            Debug.log("RemoteDebugConnection running");
            try {
                // The pipe acts as a gate: read blocks until a token has been written. Tokens are
                // written at startup, after each non-blank line, and after each result is sent, so
                // "> " is printed only when the console is ready for more input.
                reader = new PipedReader();
                writer = new PipedWriter(reader);
                socket.getOutputStream().write("Javascript Debug Console!!\n\nType some javascript, like 3+5. Expressions are buffered until you enter a blank line, then the buffer will be eval'ed and you will see the result.\n\n".getBytes());
                InputStream inputStream = socket.getInputStream();
                Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter(Pattern.compile("\\r?\\n"));
                // The first token lets the loop print the first prompt.
                writer.write(1);
                StringBuilder buffer = new StringBuilder();
                while (running) {
                    reader.read();
                    socket.getOutputStream().write("> ".getBytes());
                    String jscall = scanner.nextLine();
                    Debug.log("Received js command: " + jscall);
                    // A blank line sends the buffered lines as one script and starts a new buffer.
                    // No token is written here, so the next prompt waits for the result.
                    if (jscall.length() == 0) {
                        Looper mainLooper = Looper.getMainLooper();
                        new Handler(mainLooper).post(new ExecuteJavascript(buffer.toString()));
                        buffer = new StringBuilder();
                    } else {
                        buffer.append(jscall + "\n");
                        writer.write(1);
                    }
                }
            } catch (NoSuchElementException e) {
                Debug.log("RemoteDebugConnection stopping because connection closed.");
            } catch (Exception e) {
                Debug.log("RemoteDebugConnection stopping because of exception:");
                e.printStackTrace();
            }
        }


        /**
         * Runs on the main looper and queues the buffered command through the normal evaluate
         * path.
         */
        class ExecuteJavascript implements Runnable {
            String command;

            public ExecuteJavascript(String command) {
                this.command = command;
            }

            @Override
            public void run() {
                JavascriptManager.this.evaluate(command, new EvaluationCallback() {
                    @Override
                    public void onCompletion(String result) {
                        // A null result is printed as a fixed marker string.
                        if (result == null)
                            result = "¥null¥";

                        result = result + "\n";

                        try {
                            // Writes the token first so the connection loop can print its next
                            // prompt, then sends the result line.
                            writer.write(1);
                            socket.getOutputStream().write(result.getBytes());
                        } catch (IOException e) {
                            Debug.log("Failed to write javascript response to debug socket!");
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
 }
