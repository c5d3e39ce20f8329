/*
 * Runs a per-point JavaScript snippet inside a shared JavaScript manager and passes button
 * presses, dialog closes, session begin and finish, database changes and point value changes into
 * it. On start the point registers with the manager and loads its snippet. It then asks the VM
 * which callbacks the snippet defines and which point names should trigger onPointValueChanged. A
 * counter in project.storage tracks how many of these points are started in a project. Start loads
 * the persisted storage file and the session into the VM when that counter reads zero, and the
 * decrement that reaches zero writes storage back. VM replies are JSON change sets, which
 * applyChangesToPoints writes into the points of the current session, or into a separately loaded
 * project and session that is then stored.
 */
package com.melsavo.mds;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;
import com.garlaria.client.ContentLicensing;
import com.quanolix.android.Debug;
import com.quanolix.android.Environment;
import com.quanolix.android.Language;
import com.quanolix.android.LocalNotifications;
import com.quanolix.android.LowercaseStringCache;
import com.quanolix.android.Session;
import com.quanolix.android.Value;
import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.IProject;
import com.quanolix.android.project.Page;
import com.quanolix.android.project.Point;
import com.quanolix.android.project.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom point whose behaviour lives in JavaScript. Most of its methods build a script string
 * that names the project by path and this point by name, evaluate it in the shared manager, and
 * hand the reply to a callback.
 */
public class JavascriptPoint extends Point {

    /**
     * Passed with CustomPointClassName to the licensing check in the constructor, which runs
     * before any setting is read.
     */
    public static final String CLSID = "3aa10776-2b90-4f6a-b036-92eb580545aa";
    public static final String CustomPointClassName = "Javascript";

    /**
     * Key in project.storage holding the number of started JavaScript points of this project.
     * Every instance uses the same key, so all points of one project share the count.
     */
    final String JAVASCRIPT_COUNTER = "javascript-counter";
    /**
     * Key in project.storage that is set when the data file exists but could not be read. While it
     * is present, saveJSONProjectData returns without writing. Each load removes it first.
     */
    final String JAVASCRIPT_DATA_UNREAD = "javascript-data-unread";

    /**
     * Either DISPLAY_MODE_NONE (0) or DISPLAY_MODE_BUTTON (1). Only the button mode adds a view of
     * its own in createView.
     */
    private int displayMode;
    private String buttonTitle;
    private String javascriptCode;

    private Button button;

    private JSONObject cache = new JSONObject();
    /**
     * Project path plus ".json". It is set in start and resolved against the documents directory
     * by getJSONProjectDataFile, so it must be set before any load or save.
     */
    private String dataFilePath;

    // point keeps track of other points that are being changed (can be done either by this custom point or others)
    private HashSet<Point> pointsBeingChanged = new HashSet<Point>();

    /**
     * The manager from JavascriptManager.getInstance(), assigned in start. applyChangesToPoints
     * can unregister this point and set the field back to null, and several callers check for null
     * before evaluating.
     */
    private JavascriptManager javascript;

    /**
     * Read and cleared at the end of every applyChangesToPoints call. It only unregisters the
     * point when IS_FINISH_TEMPORARY is false.
     */
    private boolean FLAG_FINISH = false;
    /**
     * Set to true by the session-begin observer before it evaluates, which keeps a set FLAG_FINISH
     * from unregistering the point.
     */
    private boolean IS_FINISH_TEMPORARY = false;

    final int DISPLAY_MODE_NONE = 0;
    final int DISPLAY_MODE_BUTTON = 1;

    /**
     * These flags are filled from the callback query made in start. The code here only ever sets
     * them to true, so a later start can add flags but does not clear them.
     */
    private boolean _hasOnSessionStart = false;
    private boolean _hasOnSessionFinish = false;
    private boolean _hasOnButtonPress = false;
    private boolean _hasOnPointValueChanged = false;
    private boolean _hasOnProjectDatabaseChanged = false;
    private boolean _hasOnConfirmClosed = false;
    private boolean _hasOnAlertClosed = false;

    /**
     * Lowercased point names returned by the snippet. An empty set means every changed point is
     * passed on, and a non-empty set acts as a filter.
     */
    private HashSet<String> _pointsForOnPointValueChanged = new HashSet<String>();

    /**
     * Ensures that each start between finishes increments the shared counter only once, including
     * when resumePoint calls start again. finish resets it.
     */
    private boolean hasStartedPoint = false;

    /**
     * Builds the point from its custom-point settings. The licence check comes before the display
     * mode, button title and code are read.
     */
    public JavascriptPoint(CustomPoint custompoint) throws Exception {
        super(custompoint);

        // check the custom point licence
        ContentLicensing.ensureLicensedCustomPoint(this.project, this.CLSID, this.CustomPointClassName);

        // Defaults: button mode, the point's caption as the button title, and empty code when no
        // code is set.
        this.displayMode = custompoint.getInt("displaymode", DISPLAY_MODE_BUTTON);
        this.buttonTitle = custompoint.getString("buttontitle", this.caption);
        this.javascriptCode = custompoint.getString("javascriptcode", "");

    }

    @Override
    public View createView(Context context) {
        // Calls super first because the button is added to this.view, which the superclass is
        // expected to create along with a child tagged "caption_" plus the point name.
        super.createView(context);

        if (this.displayMode == DISPLAY_MODE_BUTTON) {
            this.button = new Button(context);
            this.button.setText(this.buttonTitle);

            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks go to handleButtonPress, which sends invokeOnButtonPress to the VM.
                    JavascriptPoint.this.handleButtonPress();
                }
            });

            this.view.addView(this.button);

            // hide the caption since this custom point will show its caption in the button instead
            this.view.findViewWithTag("caption_" + this.name).setVisibility(View.GONE);
        }

        return this.view;
    }

    @Override
    public void resumePoint() {
        // TODO: consider reloading javascript and injecting session state again
        this.start();
    }

    @Override
    public void start() {
        // The superclass start runs before anything below reads this.project.
        super.start();

        // Must be set before loadJSONProjectData, which resolves the file through this path.
        this.dataFilePath = this.project.path + ".json";

        // The value is stored as an Integer. A missing entry counts as 0.
        Integer counterRef = (Integer) this.project.storage.get(this.JAVASCRIPT_COUNTER);

        int counter = counterRef != null ? counterRef.intValue() : 0;

        this.javascript = JavascriptManager.getInstance();

        // the first time this is run, load the project data and initialize session data
        if (counter == 0) {
            // Storage is injected before the session. Both scripts are queued on the same manager,
            // so the VM receives storage first. This happens whenever the counter reads zero at
            // start: for the first point of a project, and again after every point has finished.
            this.loadJSONProjectData();
            this.sessionToJavascript(this.project.session);
        }

        if (!hasStartedPoint) {
            Debug.log("JSPointCount: Incremented for: " + this.name);
            // Only the first start after construction or finish counts. A second start without a
            // finish leaves the counter unchanged.
            this.incrementJavascriptPointCounter();
            hasStartedPoint = true;
        }

        // we want to move the javascript functionality as much as possible into javascript; to this end, we provide an API called from page load, from button press on/off, from point value changes, etc
        this.javascript.addJavascriptPoint(this);

        // The manager must be assigned before this line, because the log goes through it.
        this.javascript.log("Loading javascript for point named: " + this.name);

        // Resets this point's entry to an empty object before the real code is set. Like every
        // script here, the call is wrapped in try/catch so a JavaScript error is logged rather
        // than stopping the evaluation.
        String clearScript = String.format("try { getProject('%s').setJavascript('%s', {}); } catch (e) { log(e); }",
                this.project.path, this.name);
        this.javascript.evaluate(clearScript);

        // execute our script
        String script = String.format("try { getProject('%s').setJavascript('%s', %s); } catch (e) { log(e); }",
                this.project.path, this.name, this.javascriptCode);

        // The reply decides success: only the exact string "true" counts as loaded. A null or
        // empty reply shows the detailed message formatted with the name, and any other reply
        // shows the short message with the name appended. Dialogs appear only when a view exists,
        // so a point without a view just logs the failure.
        this.javascript.evaluate(script, new JavascriptManager.EvaluationCallback() {
            @Override
            public void onCompletion(String result) {
                // just make sure the script is loaded correctly!
                if (result == null || result.length() <= 0) {
                    JavascriptPoint.this.javascript.log("Failed to load javascript into point '" + JavascriptPoint.this.name + "', most likely an error in Javascript syntax!");
                    if (JavascriptPoint.this.view != null) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(JavascriptPoint.this.view.getContext());
                        alert.setMessage(Language.getWithFormat("Point.Javascript.ErrorFailedToLoadJavascriptDetailedMessage", JavascriptPoint.this.name));
                        alert.setPositiveButton(Language.get("System.OK"), null);
                        alert.show();
                    }
                } else {
                    if (result.equals("true") == false) {
                        JavascriptPoint.this.javascript.log("Failed to load javascript into point '" + JavascriptPoint.this.name + "', most likely an error in Javascript syntax!");
                        if (JavascriptPoint.this.view != null) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(JavascriptPoint.this.view.getContext());
                            alert.setMessage(Language.get("Point.Javascript.ErrorFailedToLoadJavascriptMessage") + JavascriptPoint.this.name);
                            alert.setPositiveButton(Language.get("System.OK"), null);
                            alert.show();
                        }
                    } else {
                        JavascriptPoint.this.javascript.log("Loaded javascript code into point: " + JavascriptPoint.this.name);
                    }
                }
            }
        });

        // get list of callbacks
        String callbackList = String.format("JSON.stringify(getProject('%s').getCallbacks('%s'));", this.project.path, this.name);
        // The reply is an object from callback name to a type string, and a flag is set when the
        // value is "function". JSONObject.get throws for a missing key, so the checks stop at the
        // first absent name and the flags after it keep their current value.
        this.javascript.evaluate(callbackList, new JavascriptManager.EvaluationCallback() {
            @Override
            public void onCompletion(String s) {
                if (s != null && s.length() > 0) {
                    JSONObject callbacks = JavascriptManager.safeJSONObjectFromString(s);

                    try {
                        if (callbacks.get("onSessionStart").toString().equals("function"))
                            JavascriptPoint.this._hasOnSessionStart = true;
                        if (callbacks.get("onSessionFinish").toString().equals("function"))
                            JavascriptPoint.this._hasOnSessionFinish = true;
                        if (callbacks.get("onButtonPress").toString().equals("function"))
                            JavascriptPoint.this._hasOnButtonPress = true;
                        if (callbacks.get("onPointValueChanged").toString().equals("function"))
                            JavascriptPoint.this._hasOnPointValueChanged = true;
                        if (callbacks.get("onProjectDatabaseChanged").toString().equals("function"))
                            JavascriptPoint.this._hasOnProjectDatabaseChanged = true;
                        if (callbacks.get("onConfirmClosed").toString().equals("function"))
                            JavascriptPoint.this._hasOnConfirmClosed = true;
                        if (callbacks.get("onAlertClosed").toString().equals("function"))
                            JavascriptPoint.this._hasOnAlertClosed = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // get points for onPointValueChanged condition
        String pointsForOnPointValueChangedQuery = String.format("JSON.stringify(getProject('%s').getPointsForOnPointValueChanged('%s'));", this.project.path, this.name);
        // Only the values of the returned object are used, lowercased. For example, {"0":"Age"}
        // adds "age", and the keys are ignored.
        this.javascript.evaluate(pointsForOnPointValueChangedQuery, new JavascriptManager.EvaluationCallback() {
            @Override
            public void onCompletion(String s) {
                if (s != null && s.length() > 0) {

                    JSONObject points = JavascriptManager.safeJSONObjectFromString(s);

                    Iterator<String> iter = points.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        try {
                            String pointName = points.get(key).toString();
                            JavascriptPoint.this._pointsForOnPointValueChanged.add(pointName.toLowerCase());
                        } catch (JSONException e) {
                            // ignore entries that cannot be read
                        }
                    }
                }
            }
        });

        // Logs the size of the point filter as it stands when start reaches this line.
        Log.i("PointArray", "-" + String.valueOf(_pointsForOnPointValueChanged.size()));

        // The same observer instances are passed to removeObserver in finish, which is why they
        // are fields rather than new objects.
        LocalNotifications.addObserver("Session.DidBegin", sessionDidBeginObserver);
        LocalNotifications.addObserver("Session.DidFinish", sessionDidFinishObserver);
    }

    @Override
    public void finish() {
        // Runs the superclass finish, then removes the observers, lowers the counter (which may
        // save storage), and finally unregisters from the manager.
        super.finish();
        // Allows the next start to increment the counter again.
        hasStartedPoint = false;

        LocalNotifications.removeObserver(sessionDidBeginObserver);
        LocalNotifications.removeObserver(sessionDidFinishObserver);

        Debug.log("JSPointCount: Decremented for: " + this.name);

        this.decrementJavascriptPointCounter();

        try {
            // Any exception from unregistering is ignored, so finish always completes.
            this.javascript.removeJavascriptPoint(JavascriptPoint.this);
        } catch (Exception e) {
        }
    }

    /**
     * Lowers the shared count and clamps it at 0. With two points started, the first finish goes 2
     * to 1 with no save, and the second goes 1 to 0 and saves storage. A missing entry gives -1,
     * which also saves and stores 0.
     */
    private void decrementJavascriptPointCounter() {

        Integer counterRef = (Integer) this.project.storage.get(this.JAVASCRIPT_COUNTER);

        int counter = counterRef != null ? counterRef.intValue() : 0;

        counter -= 1;

        if (counter <= 0) {
            this.saveJSONProjectData();
            counter = 0;
        }

        this.project.storage.put(this.JAVASCRIPT_COUNTER, counter);
    }

    /**
     * Raises the shared count. A missing entry becomes 1.
     */
    private void incrementJavascriptPointCounter() {

        Integer counterRef = (Integer) this.project.storage.get(this.JAVASCRIPT_COUNTER);

        int counter = counterRef != null ? counterRef.intValue() : 0;

        counter += 1;

        this.project.storage.put(this.JAVASCRIPT_COUNTER, counter);
    }

    /**
     * Resolves the data file against the documents directory. Its name is the project path with
     * ".json" appended.
     */
    private File getJSONProjectDataFile() {
        File projectFile = new File(Environment.getDocumentsDirectory(), this.dataFilePath);
        return projectFile;
    }

    /**
     * Reads the whole data file and injects it into the VM as this project's storage. The result
     * goes through safeJSONObjectFromString, then back to text, before injection.
     */
    private void loadJSONProjectData() {
        File projectData = this.getJSONProjectDataFile();

        String projectString = "";
        // Removing the marker first means that only a failure in this load blocks later saves.
        this.project.storage.remove(this.JAVASCRIPT_DATA_UNREAD);

        if (projectData.exists()) {

            // The buffer is sized from the file length cast to int, and a single read call fills
            // it.
            byte[] buffer = new byte[(int) projectData.length()];

            try {
                FileInputStream iStream = new FileInputStream(projectData);
                iStream.read(buffer);

                projectString = new String(buffer, "UTF-8");
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                // When the file cannot be opened or read, this fixed JSON literal is injected as
                // storage instead, the same as when no file exists, and the file is not saved over.
                projectString = "{\"xyz\":13}";
                this.project.storage.put(this.JAVASCRIPT_DATA_UNREAD, true);
            } catch (IOException e) {
                e.printStackTrace();

                projectString = "{\"xyz\":13}";
                this.project.storage.put(this.JAVASCRIPT_DATA_UNREAD, true);
            }
        } else {
            projectString = "{\"xyz\":13}";
        }


        // Turning the text into an object and back with toString means the script receives the
        // re-serialized form rather than the raw file text.
        JSONObject projectState = JavascriptManager.safeJSONObjectFromString(projectString);

        // inject project state into javascript VM
        String script = String.format("try { getProject('%s').storage = %s; log('loaded storage');} catch (e) { log(e); };", this.project.path, projectState.toString());
        // The reply only produces a log line. The null check covers a manager cleared by
        // applyChangesToPoints before the reply arrives.
        this.javascript.evaluate(script, new JavascriptManager.EvaluationCallback() {
            @Override
            public void onCompletion(String s) {

                if (JavascriptPoint.this.javascript != null) {
                    JavascriptPoint.this.javascript.log("loaded json project data!");
                }

            }

        });
    }

    /**
     * Asks the VM for the stringified storage and writes the reply to the data file inside the
     * callback, so the write happens whenever the reply arrives.
     */
    private void saveJSONProjectData() {
        // A data file that could not be read keeps its data rather than the injected storage.
        if (this.project.storage.containsKey(this.JAVASCRIPT_DATA_UNREAD))
            return;

        // get a copy of project.storage
        String script = String.format("safeStringify(getProject('%s').storage);", this.project.path);

        // safeStringify is a VM-side helper. Its result string is the exact file content.
        this.javascript.evaluate(script, new JavascriptManager.EvaluationCallback() {
            @Override
            public void onCompletion(String s) {

                Debug.log("Saving project JSON data, result = " + s);

                if (s == null)
                    return;

                // open the persisted project state file
                File projectData = JavascriptPoint.this.getJSONProjectDataFile();

                try {
                    // FileOutputStream truncates the existing file, so the reply replaces the
                    // previous content completely.
                    FileOutputStream oStream = new FileOutputStream(projectData);
                    // s is written as returned. A null result from the VM is skipped above, so
                    // the file is left as it was.
                    oStream.write(s.getBytes("UTF-8"));
                    oStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Debug.log("Failed to save project JSON data!");
                }
            }
        });
    }

    /**
     * Builds the session object for the VM. For a Project session, it holds each point's value as
     * a string under its lowercased name, followed by fixed "__"-prefixed keys.
     */
    private void sessionToJavascript(Session session) {

        try {
            // get the current session as a JSON object
            JSONObject sessionState = JavascriptManager.sessionToJSONObject(session);

            // Point values are added only when the session's project is a Project. Other IProject
            // kinds get just the session fields and the extra keys.
            if (session.project instanceof Project) {
                Project project = (Project) session.project;

                // add the point values to the session JSON (TODO: there is likely a faster way to do this)
                for (Page page : project.pages) {
                    for (Point point : page.points) {
                        // Names are lowercased so that VM lookups match the lowercased keys used
                        // elsewhere, for example in invokeOnPointValueChanged and the change sets.
                        String name = LowercaseStringCache.LowercaseOf(point.name);
                        // Points whose name is null or empty get no entry.
                        if (name != null && name.length() > 0)
                            sessionState.put(name, point.value.toString());
                    }
                }
            }

            // inject extra properties
            sessionState.put("__guid__", session.guid.toString());
            // The extra keys are added after the point values, so a point whose lowercased name
            // equals one of them is overwritten.
            sessionState.put("__new__", session.isNew);
            sessionState.put("__unitid__", session.unitID);
            sessionState.put("__parent_guid__", session.getParentGUID());
            sessionState.put("__status__", session.getStatus().ordinal());
            sessionState.put("__duplicated_from_guid__", session.getDuplicatedFromGuid());
            sessionState.put("__sequential_id__", session.getSequentialId());

            // inject session state into javascript VM
            String script = String.format("try { getProject('%s').session=%s; } catch(e) { log(e); };", this.project.path, sessionState.toString());
            // Evaluated without a callback, so any failure only shows up as the VM-side log from
            // the catch block.
            this.javascript.evaluate(script);
        } catch (JSONException e) {
            // A JSONException leaves the VM session unchanged for this start.
            e.printStackTrace();
        }
    }

    /**
     * Copies a change map into a new map under lowercased keys. Keys that lowercase to the same
     * string collapse: "Age" then "AGE" gives a single "age" holding the later value. An exception
     * ends the loop, and the entries copied so far are returned.
     */
    private LinkedTreeMap<String, Object> getSessionChangesWithLowercaseKeys(LinkedTreeMap<String, Object> data) {
        LinkedTreeMap<String, Object> output = new LinkedTreeMap<String, Object>();

        try {
            LinkedTreeMap<String, Object> changes = data;
            for (Map.Entry<String, Object> entry : changes.entrySet()) {
                String key = entry.getKey();
                Object rawValue = entry.getValue();

                String lowerKey = LowercaseStringCache.LowercaseOf(key);

                this.project.findPoint(key);

                output.put(lowerKey, rawValue);
            }
        } catch (Exception e) {

        }

        return output;
    }

    /**
     * Does the same lowercasing as the map version but produces a JSONObject, which is the form
     * sent to updateSession.
     */
    private JSONObject getSessionChangesJsonObjectWithLowercaseKeys(LinkedTreeMap<String, Object> data) {
        JSONObject output = new JSONObject();

        try {
            LinkedTreeMap<String, Object> changes = data;
            for (Map.Entry<String, Object> entry : changes.entrySet()) {
                String key = entry.getKey();
                Object rawValue = entry.getValue();

                String lowerKey = LowercaseStringCache.LowercaseOf(key);

                this.project.findPoint(key);

                output.put(lowerKey, rawValue);
            }
        } catch (Exception e) {

        }

        return output;
    }


    /**
     * Handles one VM reply. A reply that parses to a non-empty object is a change set for the
     * current session. Otherwise the reply is read as an array of entries, each with a
     * "project.path" string and a "sessions" map from session GUID to changes. No manager or a
     * read-only project returns at once, before the finish handling at the end.
     */
    private void applyChangesToPoints(String json) {

        if (this.javascript == null)
            return;

        if (this.project.readOnly == true)
            return;

        try {
            // parse any changes into the current session data
            JSONObject changes = JavascriptManager.safeJSONObjectFromString(json);

            // Only a non-empty object takes this path. Any other reply, such as an array, goes to
            // the multi-session branch.
            if (changes.length() > 0) {
                this.applyChangesToCurrentSession(changes, json);
            } else {
                // here we have a list of session changes that need to be duplicated like regular rules... we may end up loading multiple projects and sessions :)

                JsonArray entriesToSync = (JsonArray) new JsonParser().parse(json);
                if (entriesToSync != null && entriesToSync.size() > 0) {

                    for (int i = 0; i < entriesToSync.size(); ++i) {
                        JsonObject sessionChangeObject = (JsonObject) entriesToSync.get(i);


                        Gson gson = new Gson();
                        // Parsing with Gson into a HashMap turns nested objects into LinkedTreeMap
                        // and JSON numbers into Double, which is why the casts and the Double case
                        // below exist.
                        HashMap<String, Object> dataMap = gson.fromJson(sessionChangeObject.toString(), HashMap.class);

                        // The key is the literal string "project.path", dot included. Entries
                        // without it, or with an empty path, are skipped.
                        String path = (String) dataMap.get("project.path");

                        if (path == null || path.length() <= 0)
                            continue;

                        LinkedTreeMap<String, Object> sessions = (LinkedTreeMap<String, Object>) dataMap.get("sessions");

                        Set<Map.Entry<String, Object>> entries = sessions.entrySet();

                        for (Map.Entry<String, Object> entry : entries) {
                            String sessionGuidString = entry.getKey();
                            LinkedTreeMap<String, Object> sessionChanges = (LinkedTreeMap<String, Object>) entry.getValue();

                            LinkedTreeMap<String, Object> sessionChangesWithLowercaseKeys = getSessionChangesWithLowercaseKeys(sessionChanges);
                            JSONObject sessionChangesObjectWithLowercaseKeys = getSessionChangesJsonObjectWithLowercaseKeys(sessionChanges);

                            // Path and GUID are compared without regard to case. Both must match
                            // before the changes go to the live session.
                            boolean isCurrentProject = path.equalsIgnoreCase(this.project.path);
                            boolean isCurrentSession = sessionGuidString.equalsIgnoreCase(this.project.session.guid.toString());

                            // if the session guid is the same as the current session, we apply the changes to the current session in this project
                            if (isCurrentProject && isCurrentSession) {
                                // apply the changes to the current session
                                this.applyChangesToCurrentSession(sessionChangesWithLowercaseKeys, sessionChangesObjectWithLowercaseKeys);
                            } else {
                                // we need to load the external project and session
                                UUID guid = UUID.fromString(sessionGuidString);
                                // The other project is opened as a new Project from its path using
                                // the view's context, so this branch needs a view.
                                Project tProject = new Project(this.view.getContext(), path);

                                tProject.getDatabase(this.view.getContext());
                                Session sourceSession = tProject.database.load(guid, false, false);
                                // The loaded session must be begun before findPoint and setValue
                                // act on its points.
                                tProject.beginExistingSession(sourceSession);

                                // This sets the point for each changed key, then pushes the whole
                                // change object to the VM, finishes the session, stores it and
                                // posts a notification once for the change set.
                                for (Map.Entry<String, Object> changeEntry : sessionChangesWithLowercaseKeys.entrySet()) {
                                    String changeKey = changeEntry.getKey();
                                    Object rawValue = changeEntry.getValue();

                                    Point point = tProject.findPoint(changeKey);

                                    // TODO: after retrieving value, validate that its JUST the kind of data we expect
                                    Value value = null;
                                    // String, Integer and Double values are applied to points. Gson
                                    // decodes JSON numbers into a HashMap as Double, so whole
                                    // numbers are written without a fraction.
                                    if (rawValue instanceof String) {
                                        value = Value.String((String) rawValue);
                                    } else if (rawValue instanceof Integer) {
                                        value = Value.Int((Integer) rawValue);
                                    } else if (rawValue instanceof Double) {
                                        Double number = (Double) rawValue;
                                        // A decoded 3.0 is written as "3", and 2.5 stays "2.5".
                                        value = Value.String(number == number.longValue() ? String.valueOf(number.longValue()) : number.toString());
                                    }

                                    if (value != null && point != null) {
                                        point.setValue(value.toString());
                                    }
                                }

                                String script = String.format("console.log('applyChangesToPoints'); getProject('%s').updateSession(%s);", tProject.path, sessionChangesObjectWithLowercaseKeys.toString());
                                this.javascript.evaluate(script);

                                // The session is finished without the usual notification, stored
                                // with the second argument 0, and then announced once with the
                                // lowercased change map.
                                tProject.finishSessionWithoutNotification();

                                tProject.getDatabase(this.view.getContext()).store(sourceSession, 0);

                                LocalNotifications.postNotification(new Session.ApplyChangesToOpenSessionNotification(tProject.path, guid, sessionChangesWithLowercaseKeys));
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            Log.e("mds", "Error processing response from javascript. Response = " + json);
            Log.e("mds", "Exception: " + e.toString());
            e.printStackTrace();
        }

        // Runs after every processed reply, whether or not it failed. Clearing javascript means
        // later calls see null until start assigns it again.
        if (FLAG_FINISH && !IS_FINISH_TEMPORARY) {
            this.javascript.removeJavascriptPoint(JavascriptPoint.this);
            this.javascript = null;
        }

        FLAG_FINISH = false;
    }

    /**
     * Applies a Gson change map to the current project. Only String and Integer values are written
     * to points, so Gson's Double numbers reach the VM through updateSession but set no point. The
     * updateSession script sits inside the loop, so a map with n entries sends the same whole
     * object n times.
     */
    private void applyChangesToCurrentSession(LinkedTreeMap<String, Object> changes, JSONObject sessionChangesObjectWithLowercaseKeys) {
        for (Map.Entry<String, Object> entry : changes.entrySet()) {
            String key = entry.getKey();
            Object rawValue = entry.getValue();

            // The original key is used for the lookup. The lowercased keys only reach the VM
            // through the object argument.
            Point point = this.project.findPoint(key);

            // TODO: after retrieving value, validate that its JUST the kind of data we expect
            Value value = null;
            if (rawValue instanceof String) {
                value = Value.String((String) rawValue);
            } else if (rawValue instanceof Integer) {
                value = Value.Int((Integer) rawValue);
            }

            if (value != null && point != null) {
                point.setValue(value.toString());
            }

            String script = String.format("console.log('applyChangesToPoints'); getProject('%s').updateSession(%s);", this.project.path, sessionChangesObjectWithLowercaseKeys.toString());
            this.javascript.evaluate(script);
        }
    }

    /**
     * Applies an org.json change object to the current project. Each point is set first, and the
     * lowercased copy is then sent in a single updateSession call after the loop. Only String and
     * Integer values set points. Other types, such as fractional numbers or booleans, only reach
     * the VM.
     */
    private void applyChangesToCurrentSession(JSONObject changes, String json) throws Exception {


        JSONObject sessionChangesWithLowercaseKeys = new JSONObject();

        Iterator<String> iter = changes.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String lowerKey = LowercaseStringCache.LowercaseOf(key);

            Point point = this.project.findPoint(key);

            Value value = null;
            Object rawValue = changes.get(key);

            // add it to a complete list of data.. which will be used to update javascript faster.
            sessionChangesWithLowercaseKeys.put(lowerKey, rawValue);

            // TODO: after retrieving value, validate that its JUST the kind of data we expect
            if (rawValue instanceof String)
                value = Value.String((String) rawValue);
            else if (rawValue instanceof Integer)
                value = Value.Int((Integer) rawValue);

            if (value != null && point != null) {
                // The nanosecond time around setValue is logged per changed point under the tag
                // "Duration".
                long startTimeStamp = System.nanoTime();

                point.setValue(value.toString());

                long endTimeStamp = System.nanoTime();

                Log.i("Duration", String.valueOf(endTimeStamp - startTimeStamp));
            }

        }

        String script = String.format("console.log('applyChangesToPoints'); getProject('%s').updateSession(%s);", this.project.path, sessionChangesWithLowercaseKeys.toString());
        this.javascript.evaluate(script);
    }


    /**
     * Debug helper that logs the VM's session object for this project.
     */
    private void dumpProjectSessionState() {
        String query = String.format("safeStringify(getProject('%s').session);", this.project.path);
        JavascriptManager.getInstance().evaluate(query, new JavascriptManager.EvaluationCallback() {
            @Override
            public void onCompletion(String s) {
                Debug.log("Dump project.session: " + s);
            }
        });
    }

    /**
     * Debug helper that logs the VM's storage object for this project.
     */
    private void dumpProjectStorageState() {
        String query = String.format("safeStringify(getProject('%s').storage);", this.project.path);
        JavascriptManager.getInstance().evaluate(query, new JavascriptManager.EvaluationCallback() {
            @Override
            public void onCompletion(String s) {
                Debug.log("Dump project.storage: " + s);
            }
        });
    }

    /**
     * Debug helper that logs the VM's globals object under a "Dump project" label.
     */
    private void dumpGlobalState() {
        String query = "safeStringify(globals);";
        JavascriptManager.getInstance().evaluate(query, new JavascriptManager.EvaluationCallback() {
            @Override
            public void onCompletion(String s) {
                Debug.log("Dump project: " + s);
            }
        });
    }

    /**
     * Sends the button press to the VM and routes the reply through applyChangesCallback, so the
     * snippet's result can change points.
     */
    protected void handleButtonPress() {
        // TODO: define button behavior

        Debug.log("JavascriptPoint.handleButtonPress!");

        String script = String.format("try { getProject('%s').invokeOnButtonPress('%s'); } catch(e) { log(e); };", this.project.path, this.name);
        this.javascript.evaluate(script, this.applyChangesCallback);
    }

    /**
     * Runs only when the snippet defines onConfirmClosed. JSONObject.quote turns the caption into
     * a double-quoted literal, and the location is escaped for use inside single quotes.
     */
    public void onConfirmClosed(String caption, String location) {

        if (_hasOnConfirmClosed == false)
            return;

        String escapedcaption = JSONObject.quote(caption);

        String script = String.format("try { log('start confirm'); getProject('%s').invokeOnConfirmClosed('%s', %s, '%s'); } catch(e) { log('confirm failure'); log(e); };", this.project.path, this.name, escapedcaption, escapeJavascriptString(location));
        this.javascript.evaluate(script, this.applyChangesCallback);
    }

    /**
     * Runs only when the snippet defines onAlertClosed. The location goes in single quotes after
     * escaping.
     */
    public void onAlertClosed(String location) {

        if (_hasOnAlertClosed == false)
            return;

        String script = String.format("try { console.log('start alert'); getProject('%s').invokeOnAlertClosed('%s', '%s'); } catch(e) { console.log('alert failure'); console.log(e); };", this.project.path, this.name, escapeJavascriptString(location));
        this.javascript.evaluate(script, this.applyChangesCallback);
    }

    /**
     * Escapes text for a quoted JavaScript string. Backslashes are doubled first so the
     * backslashes added later are not doubled again. For example, it's becomes it\'s, and null
     * becomes an empty string.
     */
    private static String escapeJavascriptString(String text) {
        if (text == null)
            return "";
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Runs only when the snippet defines onProjectDatabaseChanged. Unlike the other calls, both
     * projects are named here by getFilename rather than path.
     */
    public void onProjectDatabaseChanged(IProject project) {

        if (this._hasOnProjectDatabaseChanged == false)
            return;

        String script = String.format("getProject('%s').invokeOnProjectDatabaseChanged('%s', '%s');", this.project.getFilename(), this.name, project.getFilename());
        this.javascript.evaluate(script, this.applyChangesCallback);
    }


    /**
     * Passes a point value change to the snippet, provided the snippet defines the callback and
     * the point passes the filter. With the filter {"age"}, a change to "Age" passes and a change
     * to "Name" returns at once.
     */
    public void invokeOnPointValueChanged(Point changedPoint) {

        if (this._hasOnPointValueChanged == false)
            return;

        // If we have any pointsForOnPointValueChanged, lets loop through and check for one to fire on!
        if (this._pointsForOnPointValueChanged.size() > 0) {
            if (this._pointsForOnPointValueChanged.contains(changedPoint.name.toLowerCase()) == false) {
                return;
            }
        }

        Boolean applyChanges = false;

        // pointsBeingChanged marks points whose change is currently being dispatched. A change to
        // a point already in the set skips the script, which stops a script-made change from
        // re-triggering on the same point. The point is removed again once the changes of the
        // reply have been reported back, or right away when no call is issued.
        Boolean switchedRef = new Boolean(pointsBeingChanged.contains(changedPoint) == false);
        // applyChanges is true only when the point was not already in the set. Only that call
        // issues a script and later removes the point.
        applyChanges = switchedRef.booleanValue();

        pointsBeingChanged.add(changedPoint);

        String value = "";

        try {
            // A value that throws on toString is sent as an empty string.
            value = changedPoint.value.toString();
        } catch (Exception ex) {
        }

        if (applyChanges && changedPoint != null && changedPoint.name != null && changedPoint.name.length() > 0) {

            // The name is sent lowercased to match the keys of the session object.
            String pointName = LowercaseStringCache.LowercaseOf(changedPoint.name);

            // escape the value so it stays inside its javascript string literal
            String escapedValue = value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");

            String script = String.format("getProject('%s').invokeOnPointValueChanged('%s', '%s', '%s')", this.project.path, this.name, pointName, escapedValue);
            // execute our script

            if (this.javascript != null) {
                // The callback keeps the point so it can be released after the reply. Returning
                // here skips the immediate removal below.
                this.javascript.evaluate(script, new ValueChangedEvaluationCallback(changedPoint, applyChanges));
                return;
            }
        }

        // Reached when no script was issued. The point is removed only when this call was the one
        // that added it.
        if (applyChanges)
            pointsBeingChanged.remove(changedPoint);
    }

    @Override
    public boolean isCustomPoint() {
        // Marks this as a custom point for callers that check.
        return true;
    }

    /**
     * Shared reply handler for the button, confirm, alert, database-change and session-start
     * calls. Every reply goes to applyChangesToPoints.
     */
    JavascriptManager.EvaluationCallback applyChangesCallback = new JavascriptManager.EvaluationCallback() {

        @Override
        public void onCompletion(String s) {
            Log.d("MDS-V", "::" + s);
            JavascriptPoint.this.applyChangesToPoints(s);
        }

    };

    private Observer sessionDidBeginObserver = new Observer() {
        // Called for each session begin. It does not check _hasOnSessionStart, and it passes isNew
        // as a true or false literal.
        public void update(Observable obj, Object data) {
            Session session = ((Session.SessionDidBeginNotification) data).session;

            String evaluation = String.format("try { getProject('%s').invokeOnSessionStart('%s', %s); } catch(e) { log(e); };", JavascriptPoint.this.project.path, JavascriptPoint.this.name, session.isNew ? "true" : "false");

            // Set before the evaluation, so the reply processed in applyChangesToPoints sees it.
            JavascriptPoint.this.IS_FINISH_TEMPORARY = true;
            JavascriptPoint.this.javascript.evaluate(evaluation, JavascriptPoint.this.applyChangesCallback);
        }
    };

    private Observer sessionDidFinishObserver = new Observer() {
        // Runs only when the snippet defines onSessionFinish. The reply is applied to the
        // finishing session rather than to points.
        public void update(Observable obj, Object data) {

            if (JavascriptPoint.this._hasOnSessionFinish == false) {
                return;
            }

            Session.SessionDidFinishNotification notification = (Session.SessionDidFinishNotification) data;
            String evaluation = String.format("getProject('%s').invokeOnSessionFinish('%s');", JavascriptPoint.this.project.path, JavascriptPoint.this.name);

            JavascriptPoint.this.javascript.evaluate(evaluation, new ApplyChangesToSession(notification.session));
        }

        // Writes a finish reply into the session it was built with. Each key is stored through
        // Value.FromObject, with the key case left unchanged.
        class ApplyChangesToSession implements JavascriptManager.EvaluationCallback {

            Session session;

            public ApplyChangesToSession(Session session) {
                this.session = session;
            }

            public void onCompletion(String json) {
                Debug.log("JavascriptPoint::ApplyChangeToSession() - SessionDidFinish, result = " + json);
                // Replies of "undefined" or empty mean the finish callback made no changes. A null
                // reply is treated the same way.
                if (json == null || json.equals("undefined") || json.length() == 0) {
                    Debug.log("JavascriptPoint::ApplyChangeToSession() - json result was 'undefined' OR empty: " + json);
                    return;
                }
                try {
                    JSONObject changes = new JSONObject(json);
                    Iterator<String> iter = changes.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Value value = Value.FromObject(changes.get(key));
                        // Keys whose value does not convert are logged and skipped, and the other
                        // keys are still applied.
                        if (value != null) {
                            this.session.put(key, value);
                            Debug.log("JavascriptPoint::ApplyChangeToSession() - session updated with key: " + key + ", value: " + value.getString());
                        } else {
                            Debug.log("JavascriptPoint::ApplyChangeToSession() - value is null for key: " + key);
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not a JSON object, such as an array, is logged and nothing
                    // is stored.
                    Debug.log("JavascriptPoint::ApplyChangeToSession() - Javascript did finish method returned non-JSON data: " + json);
                    e.printStackTrace();
                }
            }
        }


    };

    /**
     * Reply handler for invokeOnPointValueChanged. It carries the point and the applyChanges flag
     * from the call that added the point to pointsBeingChanged.
     */
    private class ValueChangedEvaluationCallback implements JavascriptManager.EvaluationCallback {
        Point point;
        Boolean applyChanges = false;

        public ValueChangedEvaluationCallback(Point point, Boolean applyChanges) {
            super();
            this.point = point;
            this.applyChanges = applyChanges;
        }

        public void onCompletion(String json) {
            // Only the call that added the point to pointsBeingChanged applies the reply and
            // releases the point.
            if (this.point != null && this.applyChanges == true) {
                JavascriptPoint.this.applyChangesToPoints(json);
                // The points set above are reported back through the manager's queue, so the
                // point is released by a call queued behind those reports.
                final Point changedPoint = this.point;
                // Evaluating "true" only serves to queue the removal behind the reports of earlier
                // work. Its result is ignored.
                JavascriptManager.getInstance().evaluate("true", new JavascriptManager.EvaluationCallback() {
                    @Override
                    public void onCompletion(String result) {
                        JavascriptPoint.this.pointsBeingChanged.remove(changedPoint);
                    }
                });
            }
        }
    }

}
