/*
 * Loads a project definition through LoadProjectFromPPC and works with its pages of points and the
 * sessions that store their values. A session is bound by beginNewSession or beginExistingSession,
 * which fill each point from the session or from its default. temporarySave and the finish methods
 * copy the point values back into the session and the retained-value store. The session, readOnly,
 * retainedValues and the parent/duplication GUIDs are shared state that later calls depend on, so
 * a session must be begun before it is saved or finished. OneToManyPoint points lead to
 * sub-project files, which are walked to duplicate, update, validate and count child sessions.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Handler;
import android.view.View;

import com.garlaria.client.OneToManyPoint;
import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.Language;
import com.quanolix.android.LocalNotifications;
import com.quanolix.android.LowercaseStringCache;
import com.quanolix.android.ProjectListActivity.ProjectDatabase;
import com.quanolix.android.Session;
import com.quanolix.android.SessionSummary;
import com.quanolix.android.Value;
import com.quanolix.android.VariantMap;
import com.quanolix.android.notifications.CloseDuplicationProgressDialogNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// --- C L A S S ---------------------------------------------------------------------------------------------------------------------
public class Project extends BaseProject implements IProject {


    // --- 	C O N S T A N T	 -----------------------------------------------------------------------------------------------------------
    public final static String COLUMN_DATE = "_DATE";
    /**
     * _TIME and _DATE are the fallback session-list columns that getSessionColumnsAsArrayList uses
     * when sessionName names no columns.
     */
    public final static String COLUMN_TIME = "_TIME";

    /**
     * Appended to the project filename to form a per-project SharedPreferences key, so each
     * project file keeps its own view mode.
     */
    private static final String SETTINGS_PROJECT_VIEW_MODE = "Settings.Project.ViewMode";

    /**
     * The two-argument constructor passes the negation of this value, so a project built that way
     * loads without the licensing check.
     */
    public final static Boolean ENSURE_CONTENT_IS_LICENSED = true;


    // --- R U N T I M E		 -------------------------------------------------------------------------------------------------------

    private static boolean IS_TEMPORARY = true;

    // --- R U N T I M E		 -------------------------------------------------------------------------------------------------------
    public int depNest = 0;
    /**
     * Bound by beginSessionCommon and null until then; temporarySave() and
     * finishSessionAndNotifyObservers return null while it is null, and getUUID needs it set.
     */
    public Session session = null;
    /**
     * Set by beginSessionCommon; while true, the save paths skip copying values into the session
     * and storing retained values.
     */
    public boolean readOnly = false;
    /**
     * Cached copy of the stored view mode, refreshed by getOpenAs and setOpenAs.
     */
    public String openAs="";
    /**
     * Keyed by point name and filled from points flagged retain when a session is saved or
     * finished, so two retained points with the same name keep only the later value.
     */
    public HashMap<String, Value> retainedValues = new HashMap<String, Value>();
    private int numLocationListeners = 0;

    //used to hold any random variable you need to access from anywhere in the project
    public HashMap<String, Object> storage = new HashMap<String, Object>();

    /**
     * Set from a "__parent_guid__" note-block key and written back into the session as that key by
     * temporarySave() and the finish path.
     */
    private Value parentUUID = null;
    /**
     * Set from a "__duplicated_from_guid__" note-block key; the finish path writes it back only
     * when its text is non-empty.
     */
    private Value duplicatedFromGuid = null;
    /**
     * Set from a "__sequential_id__" note-block key, wrapped as an integer Value.
     */
    private Value sequentialId = null;


    // --- C O N S T R U C T I O N		 ------------------------------------------------------------------------------------------------
    public Project( Context context, String path ) throws Exception {
        //! NOTE bare in mind that project constructed like this may not be properly licensed.
        //! eg called as part of any 'project tree' operation eg in Duplication of a project.
        LoadProjectFromPPC(context, path, !ENSURE_CONTENT_IS_LICENSED);
    }

    /**
     *  flag allows calling code to assert that any content loaded should be protected
     */
    public Project( Context context, String path, Boolean ensureContentIsLicensed ) throws Exception {
        // Passing ENSURE_CONTENT_IS_LICENSED here asks LoadProjectFromPPC to enforce licensing on
        // the loaded content.
        LoadProjectFromPPC(context, path, ensureContentIsLicensed);
    }

    // --- C L O S E	 -------------------------------------------------------------------------------------------------------------
    public synchronized void close() {
        // close internal objects as needed here - properties and what not
        if ( database != null ) {
            // Clearing the field after closing lets the next getDatabase call open a fresh
            // instance instead of reusing the closed one.
            database.close();
            database = null;
        }
    }

    // --- R E F E R E N C E	 -------------------------------------------------------------------------------------------------------
    @Override
    protected void unowned( ) {
        // all references removed - reclaim any space held in resources if needed
        this.close();
    }


    // --- D A T A B A S E		 ------------------------------------------------------------------------------------------------------
    @Override
    public synchronized Database getDatabase( Context context ) {
        // Opened lazily on first use; because the method is synchronized, concurrent callers get
        // the same instance.
        if (database == null)
            database = new Database( context, this );
        return database;
    }



    // --- P O I N T S			 ------------------------------------------------------------------------------------------------------
    public synchronized Point findPointByName( String name ) {
        // Same lookup as findPoint(String), so name matching is case-insensitive.
        return findPoint( name );
    }
    public synchronized Point findLayoutByContents( String contents ) {
        // The contents are lowercased through the cache before the lookup, so matching ignores
        // case.
        return layoutsByContents.get( LowercaseStringCache.LowercaseOf( contents ) );
    }
    public synchronized Point findPoint( String name ) {
        // The name is lowercased before the lookup, so "Site" and "SITE" find the same point.
        return byName.get( LowercaseStringCache.LowercaseOf( name ) );
    }
    public synchronized Point findPoint( int uid ) {
        // Looks up by numeric unique id; returns null when no point has that id.
        return byUnique.get( uid );
    }
    public synchronized Page findPageByUid(int pageUid) {
        // Linear scan that returns the first page whose unique id matches, or null when none does.
        for (Page page : pages) {
            if (page.unique == pageUid) {
                return page;
            }
        }
        return null;
    }
    public synchronized Page findTemplatePageByUid(int pageUid) {
        // Same scan as findPageByUid, run over the template pages instead.
        for (Page page : templatePages){
            if (page.unique == pageUid){
                return page;
            }
        }
        return null;
    }
    /**
     * Matches on the simple class name, ignoring case, so a subclass with a different simple name
     * is not returned. Only points held in byName are examined.
     */
    @Override
    public synchronized ArrayList<Point> findPointsByType( String type ){
      ArrayList<Point> collectedPoints = new ArrayList<Point>();
      // iterate over all the points in this project and build a list
      for (Point p : byName.values()) {
        // get the type of the current point under inspection
        String className = p.getClass().getSimpleName();
        // if it matches the one we want, add it to the list...
        if (className.equalsIgnoreCase( type )) {  // most likely case OneToManyPoint
          collectedPoints.add( p );
        }
      }

      return collectedPoints;  // may contain zero items !!
    }


    // --- S P E C I A L . P O I N T S		 ----------------------------------------------------------------------------------------------
    public synchronized static String getUnitID() {
        // Reads the unit id from the application's SharedPreferences, giving an empty string when
        // none is stored.
        return Application.instance().getSharedPreferences().getString( "unit_id", "" );
    }

    /**
     * Replaces each "<% ref %>" marker with a point's value, the session GUID (_GUID), the unit id
     * (_UnitID) or a localized not-found message. Point names are tried first, so a point named
     * _GUID takes precedence. When p is given, it is registered as a dependent of each referenced
     * point.
     */
    public synchronized String resolve( String contents, Point p ) {
        String content = contents;

        // find references
        int nest = 0;
        // The loop ends only through the breaks below, when no further complete marker remains.
        for ( int pos = 0; pos >= 0; ) {

            // The search starts at nest, which points past the text just inserted. For "A<%x%>B"
            // where x holds "<%y%>", pos is 1 and the result is "A<%y%>B" with nest 6, so the
            // inserted marker is not expanded.
            pos = content.indexOf( "<%", nest );
            // Also catches indexOf returning -1 when there is no further opening marker.
            if ( pos < nest )
                break;

            // An opening marker without a closing "%>" ends the scan and leaves that text as it
            // is.
            int rpos = content.indexOf( "%>", pos );
            if ( rpos < pos )
                break;

            // Trimming lets "<% Name %>" and "<%Name%>" resolve the same way.
            String ref = content.substring( pos + 2, rpos ).trim();

            Point d = findPoint(ref);
            if ( d != null ) {
                if ( p != null ) {
                    d.addDep(p);
                }
                ref = d != null && d.value != null ? d.value.toString() : "";
            } else if ( ref.equalsIgnoreCase( "_GUID" ) ) {
                // Without a session, ref keeps its text, so the marker is replaced by the bare
                // word "_GUID".
                if ( session != null ) {
                    ref = this.session.guid.toString();
                }
            } else if ( ref.equalsIgnoreCase( "_UnitID" ) ) {
                ref = getUnitID();
            } else {
                ref = Language.getWithFormat("Point.NotFound", ref);
            }

            // replace it !!
            content = content.substring( 0, pos ) + ref + content.substring( rpos + 2 );
            // nest moves past the replacement, whose length may differ from the marker it
            // replaced.
            nest = pos + ref.length();
        }
        return content;
    }



    // --- S E S S I O N		 ------------------------------------------------------------------------------------------------------
    public synchronized Session beginNewSession(String notes) {
        // A null previous session means beginSessionCommon skips the child-session duplication
        // step.
        UUID lastSession = null;  // empty GUID
        // The new session is stamped with the current unit id from preferences.
        beginSessionCommon(new Session( this, getUnitID() ), lastSession, notes, Database.SessionStatus.ACTIVE);
        return session;
    }

    /**
     * When alwaysUnitID is set, the stored unit id is overwritten with the current preference
     * value before the session is bound.
     */
    public synchronized void beginExistingSession(Session inSession) {

        // permit UnitID editing in certain situations
        if (alwaysUnitID) {
            // [NOTE] we don't need to confirm that it has been changed, we just over-write whatever is there
            inSession.unitID = getUnitID();
        }

        // Marks the session as already existing before it is bound.
        inSession.isNew = false;
        // Neither begin method here passes a previous session, so duplicateChildSessions is
        // reached only through a direct call to beginSessionCommon.
        UUID lastSession = null;
        beginSessionCommon(inSession, lastSession, null, inSession.getStatus());
    }

    /**
     * Binds the session, derives readOnly, optionally copies child sessions, assigns each point
     * its value, resolves marker defaults, starts every point, and then posts
     * SessionDidBeginNotification.
     */
    public synchronized void beginSessionCommon(Session inSession, UUID lastSession, String noteBlock, Database.SessionStatus status) {
        session = inSession;

        // Example: a writeOnce project whose session has a saved time is read-only, and so is any
        // session whose status is not ACTIVE.
        readOnly = (writeOnce && session.saved != null) || session.getStatus() != Database.SessionStatus.ACTIVE;


        ArrayList<Point> dependents = new ArrayList<Point>();
        // For an empty session, every named point takes its default instead of a session value.
        Boolean inhibitUpdate = session.isEmpty();

        // Records the source GUID, resets the sequential id to 0 and copies the source's child
        // sessions under the new one.
        if (lastSession != null) {
            session.setDuplicatedFromGuid(lastSession.toString());
            session.setSequentialId(0);
            duplicateChildSessions(this, lastSession, inSession, status);
            // Posted after the recursive copy returns, so any progress dialog closes only when
            // duplication is done.
            LocalNotifications.postNotification(new CloseDuplicationProgressDialogNotification());
        }
        for (Page page : pages) {
            for (Point p : page.points) {
                // Points with an empty name are not stored in the session and are reset to an
                // empty Value.
                if (p.name.length() != 0) {
                    if (!inhibitUpdate) {
                        // A name missing from the session gives null here, which sends the point
                        // to its default below.
                        p.value = session.get( p.name );
                        if (noteBlock != null)
                            setSessionValues(p, noteBlock);
                    }
                    if (inhibitUpdate || p.value == null) {
                        // defaults referring to other points are resolved once all values are set
                        if (!p.defaultValue().is( Value.Type.String ) || !p.defaultValue().getString().contains( "<%" )) {
                            p.value = p.defaultValue();
                            if (noteBlock != null)
                                setSessionValues(p, noteBlock);
                        } else
                            dependents.add( p );
                    }
                } else {
                    p.value = new Value();   // set value to empty (default)
                }
            }
        }
        for (Point p : dependents) {
            // Resolved with no dependent point, so no dependency is registered; the text is stored
            // as a String Value.
            p.value = Value.String(this.resolve(p.defaultValue().getString(), null));
        }
        // start runs only after every value, including resolved defaults, has been assigned.
        for (Page page : pages)
            for (Point p : page.points)
                p.start();


        LocalNotifications.postNotification( new Session.SessionDidBeginNotification( inSession ) );
        return;
    }

    /**
     * Parses the note block as JSON and reads only its first object. Keys that match this point's
     * name, ignoring case, set both the point and the session value. The three reserved keys are
     * also mirrored into the project and session fields.
     */
    private void setSessionValues(Point p, String noteBlock) {
        if (noteBlock != null) {
            // [NOTE] only a single input can be handled via the API at present ...
            // wrap the block as a JSON array
            if (!noteBlock.startsWith("[")) {
                // Wraps a bare object, so {"Name":"A"} becomes [{"Name":"A"}]; text that already
                // has both brackets is left as it is.
                noteBlock = "[" + noteBlock;
            }
            if (!noteBlock.endsWith("]")) {
                noteBlock = noteBlock + "]";
            }

            try {

                JSONArray jarray = new JSONArray(noteBlock);
                // Only the first object is read, so any further objects in the array are ignored.
                JSONObject jObject = jarray.getJSONObject(0);
                Iterator<?> keys = jObject.keys();

                while(keys.hasNext()){
                    String key = keys.next().toString();
                    String value = jObject.getString(key);
                    if (p.name.equalsIgnoreCase( key )) {
                        Value valueObj = new Value();
                        p.value = Value.String(value);
                        // Written to the session as well as the point, so the value is kept even
                        // if the point is never saved back.
                        session.put( key, Value.String(value) );
                        if(key.equalsIgnoreCase("__parent_guid__")){
                            this.setParentUUID(value.toString());
                            this.session.setParentGUID(value.toString());
                        }
                        if(key.equalsIgnoreCase("__duplicated_from_guid__")){
                            this.setDuplicatedFromGuid(value.toString());
                            this.session.setDuplicatedFromGuid(value.toString());
                        }
                        if(key.equalsIgnoreCase("__sequential_id__")){
                            // A non-numeric value makes parseInt throw NumberFormatException,
                            // which leaves this method because only JSONException is caught.
                            int sequentialId = Integer.parseInt(value);
                            this.setSequentialId(sequentialId);
                            this.session.setSequentialId(sequentialId);
                        }

                    }
                }
            } catch (JSONException e) {
                // For malformed JSON, the stack trace is printed and the point keeps whatever
                // value it had before.
                e.printStackTrace();
            }
        }
    }

    /**
     * For each OneToManyPoint, loads its sub-project and copies every child session of lastSession
     * into a new session parented to currentSession. It then recurses with each original and its
     * copy, so grandchildren are copied under the new children.
     */
    private void duplicateChildSessions(Project project, UUID lastSession, Session currentSession, Database.SessionStatus status){

        ArrayList<OneToManyPoint> oneToManyPoints = project.getOneToManyPoints();
        if(oneToManyPoints != null){
            // Never changes, so every copy is stored with sequential id 0.
            int sequentialId = 0;
            for(OneToManyPoint point: oneToManyPoints){
                if(point instanceof OneToManyPoint){

                    if(lastSession != null) {
                        ArrayList<Session> sessionsList = new ArrayList<Session>();
                        ArrayList<Session> duplicateSessionsList = new ArrayList<Session>();

                        try {
                            String subProjectPath = point.getSubProjectPath();
                            // Built with the two-argument constructor, so the sub-project loads
                            // without the licensing check.
                            Project subProject = new Project(Application.instance().getApplicationContext(), subProjectPath);

                            //get all the child sessions from the last session
                            Cursor siblingSessions = subProject.getChildSessionsCursor(lastSession.toString(), status);
                            while (siblingSessions.moveToNext()) {
                                // Column index 1 of the child-session cursor is read as the
                                // session GUID, and column index 4 below as its saved time.
                                UUID uuid = UUID.fromString(siblingSessions.getString(1));
                                boolean preloadCache = true;
                                boolean setActiveSession = false;
                                Session childSession = subProject.getDatabase(Application.instance().getApplicationContext()).load(uuid, preloadCache, setActiveSession);
                                // The copy gets the new parent's GUID, so it is listed under the
                                // duplicated session rather than under the original.
                                Session copyChildSession = new Session(childSession);
                                copyChildSession.setParentGUID(currentSession.guid.toString());
                                // The saved time must match "yyyy-MM-dd HH:mm:ss". A
                                // ParseException ends the loop through the catch below, so the
                                // rest of that sub-project's children are not copied.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date saveDate = sdf.parse(siblingSessions.getString(4));
                                Calendar saved = Calendar.getInstance();
                                saved.setTime(saveDate);
                                copyChildSession.saved = saved;
                                // Each copy records the GUID it came from and is set to ACTIVE
                                // regardless of the source's status.
                                copyChildSession.setDuplicatedFromGuid(uuid.toString());
                                copyChildSession.setSequentialId(0);
                                copyChildSession.setStatus(Database.SessionStatus.ACTIVE);

                                sessionsList.add(copyChildSession);
                                duplicateSessionsList.add(childSession);
                                // Only the final copy goes through store; earlier rows use
                                // storeSessionWithoutBroadcast.
                                if(siblingSessions.isLast()){
                                    subProject.getDatabase(Application.instance().getApplicationContext()).store(copyChildSession, sequentialId);
                                }else{
                                    subProject.getDatabase(Application.instance().getApplicationContext()).storeSessionWithoutBroadcast(copyChildSession, sequentialId);
                                }

                            }
                            siblingSessions.close();

                            //update child sessions for sub project
                            for(int i=0; i < duplicateSessionsList.size(); i++){
                                Project currProject = subProject;
                                Session duplicateSession = duplicateSessionsList.get(i);
                                Session newSession = sessionsList.get(i);
                                UUID guid = duplicateSession.guid;
                                duplicateChildSessions(currProject, guid, newSession, status);
                            }
                        }catch (Exception e) {
                            // A failure ends copying for this point's sub-project only; the loop
                            // goes on with the remaining OneToManyPoint points.
                            e.printStackTrace();
                        } //end of huge try and catch
                    }
                }
            }
        }
    }

    /**
     * Stamps the saved time, copies named result points into the session and stores it with
     * sequential id 0. Unlike temporarySave(), it writes to the database but leaves retained
     * values and the parent GUID untouched. It does nothing when there is no session or it is
     * read-only.
     */
    public void temporarySave(Context context){
        if(session != null){
            if ( !readOnly ) {
                session.saved = Calendar.getInstance();
                Database db = getDatabase( context );
                for (Page page : pages) {
                    for (Point p : page.points) {
                        if (p.results && p.name.length() > 0) {
                            session.put( p.name, p.value );
                        }
                    }
                }
                db.store( session, 0 );
            }
        }
    }

    public synchronized Session finishSession() {
        // Notifies observers with SessionDidFinishNotification before the points are finished.
        return finishSessionAndNotifyObservers( true );
    }
    public synchronized Session finishSessionWithoutNotification() {
        // Same save and point finishing as finishSession, without posting the notification.
        return finishSessionAndNotifyObservers( false );
    }
    /**
     * Copies retained and result values, stores the retained values, and adds the parent and
     * duplication GUIDs to the session. It then optionally notifies and calls finish on every
     * point. The database field must already be open, as getDatabase leaves it.
     */
    private synchronized Session finishSessionAndNotifyObservers(boolean doNotify) {
        if (session == null)
            return null;
        if ( !readOnly ) {
            for (Page page : pages) {
                for (Point p : page.points) {
                    // Retention depends only on the retain flag, so a point can be retained
                    // without being a result column.
                    if (p.retain)
                        retainedValues.put(p.name, p.value);
                    if (p.results && p.name.length() > 0)
                        session.put( p.name, p.value );
                }
            }
            // Uses the field directly instead of getDatabase, so a database opened earlier is
            // required here.
            database.storeProjectRetainedValues(retainedValues);

            // Stored as a String Value so the parent link survives in the session's saved data.
            if(parentUUID != null){
                session.put("__parent_guid__", Value.String(parentUUID.toString()));
            }

            // An empty duplication GUID is not written, so only genuine copies carry the key.
            if(duplicatedFromGuid != null && duplicatedFromGuid.toString().length() > 0){
                session.put("__duplicated_from_guid__", duplicatedFromGuid);
            }
        }
        if(doNotify){
            LocalNotifications.postNotification( new Session.SessionDidFinishNotification(session) );
        }

        // Points are finished even when the session is read-only; only the value saving above is
        // skipped.
        for (Page page : pages){
            for (Point p : page.points){
                p.finish();
            }
        }

        return session;
    }

    /**
     * Copies values into the in-memory session and stores retained values, but does not store the
     * session, notify observers or finish points.
     */
    public synchronized Session temporarySave() {
        if (session == null)
            return null;
        if ( !readOnly ) {
            for (Page page : pages) {
                for (Point p : page.points) {
                    if (p.retain)
                        retainedValues.put(p.name, p.value);
                    if (p.results && p.name.length() > 0) {
                        session.put( p.name, p.value );
                    }
                    // Runs once per point, but only the first pass writes, because afterwards the
                    // key is already present.
                    if(session.get("__parent_guid__") == null && parentUUID != null){
                        this.session.put("__parent_guid__", Value.String(parentUUID.toString()));
                    }
                }
            }
            // Like the finish path, this uses the database field directly, so the database must
            // already be open.
            database.storeProjectRetainedValues(retainedValues);
        }


        return session;
    }

    // should we try to finish just temporarily or for real?
    public synchronized Session finishSession( boolean isTemporary ) {
        // A temporary finish only saves values; the points are not finished and no notification is
        // posted.
        if ( isTemporary )
            return temporarySave();
        return finishSession();
    }



    // --- A S Y N C H R O N O U S   F I N I S H		 --------------------------------------------------------------------------------
    public boolean canFinish() {
        // With no session there is nothing to block finishing.
        if (session == null)
            return true;
        boolean result = true;
        if ( !readOnly ) {
            // Once one point returns false, the && skips canFinish on all later points. The break
            // exits only the inner loop, and the pages that remain are iterated without calling
            // canFinish.
            for (Page page : pages)
                for (Point p : page.points)
                    if (!(result = result && p.canFinish()))
                        break;
        }
        return result;
    }
    public void prepareToFinish() {
        // Every point is told to prepare, whether or not canFinish allowed finishing.
        for (Page page : pages)
            for (Point p : page.points)
                p.prepareToFinish();
    }


    // --- L I S T E N E R S	 -------------------------------------------------------------------------------------------------------
    public void AddLocationListener(LocationListener l) {
        // Only the count changes; the listener itself is not stored.
        numLocationListeners++;
    }
    public void RemoveLocationListener(LocationListener l) {
    }


    // --- F O C U S S E D   V I E W S P 	 -----------------------------------------------------------------------------------------
    protected View focussedView;
    /**
     * Holds the view passed in so another caller can read it back through getFocussedView.
     */
    public void setFocussedView( View value ) {
        focussedView = value;
    }
    public View getFocussedView() {
        return focussedView;
    }


    // --- P R O J E C T	 ---------------------------------------------------------------------------------------------------------
    public long lastModifiedTime() {
        // Returns savedTime as set when the project was loaded.
        return savedTime;
    }

    /**
     * @return the session list point names that exist in this project
     */
    @Override
    public ArrayList<String> getSessionListPointNames() {
        // Both commas and semicolons separate names; "Name, Date;Site" yields Name, Date and Site,
        // and only names that resolve to points are kept. Unlike getSessionColumnsAsArrayList,
        // there is no _TIME/_DATE fallback.
        ArrayList<String> sessionListPointNames = new ArrayList<String>();
        String columns = sessionName.replace(",", ";");
        String[] names = columns.split(";");

        for (String n : names) {
            n = n.trim();
            if (n.length() > 0) {
                Point p = findPoint(n);
                if (p != null) {
                    sessionListPointNames.add(n);
                }
            }
        }
        return sessionListPointNames;
    }

    @Override
    public int getUnique() {
        return unique;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getFilename() {
        return path;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    public void clearRetainedValues() {
        // The cleared map is persisted at once, so retained values do not return the next time the
        // project is loaded.
        retainedValues.clear();
        database.storeProjectRetainedValues(retainedValues);
    }

    /**
     * Get value of project property
     * in the form of a Value object.
     * If the property is missing
     * this will return null.
     *
     * @param key the property name as a String
     * @return the property value as a Value
     * or null if it could not be found
     */
    @Override
    public Value getProperty(String key) {
        // The key is lowercased through the cache before the lookup.
        key = LowercaseStringCache.LowercaseOf(key);
        if (properties.containsKey(key)) {
            return properties.get(key);
        } else {
            return null;
        }
    }

    /**
     * Get value of project property
     * in the form of a String containing
     * the string representation of the Value
     * contained in the project's property
     * list.
     *
     * @param key the property name as a String
     * @return the string representation of the property value
     */
    public String getPropertyString(String key) {
        // A missing property gives null rather than an empty string.
        Value v = getProperty(key);
        String result = (v != null) ? v.toString() : null;
        return result;
    }

    public Boolean canSendSession(SessionSummary session) {
        // Validation runs only when validate.send.enabled is true and both validate.send.point and
        // validate.send.value are non-empty.
        Value v = getProperty("validate.send.enabled");

        // Sending is allowed when the enable property is missing or false, and whenever the
        // point or the expected value is missing or empty.
        if (v == null || !v.getBool()) return true;

        String point = getPropertyString("validate.send.point");
        String value = getPropertyString("validate.send.value");

        // The comparison ignores case: with value "yes", a column holding "YES" passes.
        if (point != null && value != null && point.length() != 0 && value.length() != 0) {
            Boolean result = value.equalsIgnoreCase(session.getValueForColumn(point));
                /* A session that passes validation can still only be sent
                 * when all of its child sessions can be sent too
                 */
            if (result == true && canSendChildSessions(session) == false) {
                result = false;
            }
            return result;
        } else {
            return true;
        }
    }

    /**
     * For every OneToManyPoint, opens the child project and checks each of this session's ACTIVE
     * child sessions with canSendSession. Any failing child or any exception gives false.
     */
    public Boolean canSendChildSessions(SessionSummary session) {
        Boolean result = true;

        //test if session has child projects, if it does iterate through the sessions and test
        ArrayList<Point> points = findPointsByType("OneToManyPoint");
        for (Point p : points) {
            OneToManyPoint oneToManyPoint = (OneToManyPoint) p;
            try {

                Project childProject = new Project(this.context, oneToManyPoint.getSubProjectPath());
                Database childDatabase = new Database(Application.instance().getApplicationContext(), childProject);
                String[] allSessionColumns = childProject.getAllSessionListIdentifiers();
                Cursor childSessions = childDatabase.getSubProjectList(Database.SessionStatus.ACTIVE, session.getGUID());

                SessionSummary currentSession;
                Boolean s;
                while (childSessions.moveToNext()) {
                    currentSession = new SessionSummary(allSessionColumns);
                    currentSession.loadFromCursor(childSessions);
                    s = childProject.canSendSession(currentSession);
                    // The loop continues after a false result, so every child session is still
                    // evaluated.
                    result = result && s;
                }

                childSessions.close();
                childDatabase.close();
            //This is unexpected, ensuring we don't assume there are no children for this session because of an error
            } catch (Exception e) {
                // An error counts as "cannot send", so a failed lookup is not mistaken for having
                // no children.
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Mfr sessions can have multiple columns
     *
     * @return a String[] of column names
     */
    public String[] getVisibleSessionListIdentifiers() {
        // Same columns as getSessionColumnsAsArrayList, including the _TIME/_DATE fallback.
        ArrayList<String> columns = getSessionColumnsAsArrayList();
        return columns.toArray(new String[columns.size()]);
    }

    public String[] getAllSessionListIdentifiers(){
        // Adding the validation point name lets the summaries built from these columns carry the
        // value canSendSession compares.
        if(isValidateSessionEnabled()){
            ArrayList<String> sessionColumns = getSessionColumnsAsArrayList();
            sessionColumns.add(getValidationPointName());
            return sessionColumns.toArray(new String[sessionColumns.size()]);
        }else{
            return getVisibleSessionListIdentifiers();
        }
    }
    public ArrayList<String> getSessionColumnsAsArrayList() {


        ArrayList<String> sessionListIdentifiers = new ArrayList<String>();
        // Parsed as in getSessionListPointNames, but names are kept without checking for a point.
        // An empty sessionName yields _TIME and _DATE.
        String columns = sessionName.replace(",", ";");
        String[] names = columns.split(";");

        for (String n : names) {
            n = n.trim();
            if (n.length() > 0) {
                sessionListIdentifiers.add(n);
            }
        }
        if (sessionListIdentifiers.size() == 0) {
            sessionListIdentifiers.add(COLUMN_TIME);
            sessionListIdentifiers.add(COLUMN_DATE);
        }

        return sessionListIdentifiers;
    }

    /**
     * A missing validate.send.enabled property counts as disabled.
     */
    public boolean isValidateSessionEnabled() {
        Value v = getProperty("validate.send.enabled");
        if (v == null) return false;
        boolean result = v.getBool();
        return result;
    }

    public String getValidationPointName() {
        // Returns null when validate.send.point is not set.
        return getPropertyString("validate.send.point");
    }

    public String getUUID() {
        // Requires a bound session; session.guid is dereferenced without a check.
        return this.session.guid.toString();
    }

    @Override
    public Value getParentUUID() {
        return parentUUID;
    }

    public void setParentUUID(String parentUUID) {
        // Stored as a String Value, matching what the save paths write under "__parent_guid__".
        this.parentUUID = Value.String(parentUUID);
    }

    public Value getDuplicatedFromGuid() {
        return duplicatedFromGuid;
    }

    public void setDuplicatedFromGuid(String duplicatedFromGuid) {
        this.duplicatedFromGuid = Value.String(duplicatedFromGuid);
    }


    public void setSequentialId(int sequentialId) {
        this.sequentialId = Value.Int(sequentialId);
    }


    @Override
    public int getActiveChildSessions(String parentUUID) {
        // The cursor is closed after reading its count; only ACTIVE children of the given parent
        // are counted.
        Cursor items = this.getDatabase(Application.instance().getBaseContext()).getSubProjectList(Database.SessionStatus.ACTIVE, parentUUID);
        int count = items.getCount();
        items.close();
        return count;
    }

    public int getActiveChildSessionsCount(String parentUUID, Database.SessionStatus status) {
        // Unlike getActiveChildSessions, the status is chosen by the caller and the count comes
        // straight from the database.
        int count = this.getDatabase(Application.instance().getBaseContext()).getSubProjectListCount(status, parentUUID);
        return count;
    }

    @Override
    public Cursor getActiveChildSessionsCursor(String parentUUID) {
        // The caller owns the returned cursor and must close it.
        return this.getDatabase(Application.instance().getBaseContext()).getSubProjectList(Database.SessionStatus.ACTIVE, parentUUID);
    }

    public Cursor getChildSessionsCursor(String parentUUID, Database.SessionStatus status) {
        return this.getDatabase(Application.instance().getBaseContext()).getSubProjectList(status, parentUUID);
    }

    public void updateChildSessions(String parentUUID, HashMap<String, String> dataToUpdate, Handler handler) {
        // Always limited to ACTIVE child sessions of the given parent.
        this.getDatabase(Application.instance().getBaseContext()).updateChildSessions(this, Database.SessionStatus.ACTIVE, parentUUID, dataToUpdate, handler);
    }

    /**
     * True when any page holds a OneToManyPoint; the break leaves only the inner loop, and the
     * result stays true.
     */
    public boolean hasOneToManyPoint() {
        boolean hasOneToManyPoints = false;
        for (Page page : this.pages) {
            for (Point point : page.points) {
                if (point instanceof OneToManyPoint) {
                    hasOneToManyPoints = true;
                    break;
                }
            }
        }
        return hasOneToManyPoints;
    }

    public ArrayList<OneToManyPoint> getOneToManyPoints() {
        // Kept in page order, then in point order within each page.
        ArrayList<OneToManyPoint> oneToManyPoints = new ArrayList<OneToManyPoint>();
        for (Page page : this.pages) {
            for (Point point : page.points) {
                if (point instanceof OneToManyPoint) {
                    oneToManyPoints.add((OneToManyPoint) point);
                }
            }
        }
        return oneToManyPoints;
    }


    /**
     * For each OneToManyPoint, keeps only the entries whose keys the point lists as sub-project
     * points and writes them to the child sessions of parentGuid in that sub-project.
     */
    public void updateOneToManyChildProjects(String parentGuid, HashMap<String, String> associatedPointsString) {
        HashMap<String, String> filteredValues = new HashMap<String, String>();

        for (Page page : this.pages) {
            for (Point point : page.points) {
                if (point instanceof OneToManyPoint) {

                    //clear filtered values on every go
                    filteredValues.clear();

                    //get associated values
                    OneToManyPoint oneToManyPoint = (OneToManyPoint) point;
                    String pathToSubProject = oneToManyPoint.getSubProjectPath();
                    ArrayList<String> associatedPoints = oneToManyPoint.getSubProjectPoints();
                    for (String key : associatedPoints) {
                        for (Map.Entry<String, String> entry : associatedPointsString.entrySet()) {
                            // Keys must match exactly, including case.
                            if (key.equals(entry.getKey().toString())) {
                                filteredValues.put(key, entry.getValue().toString());
                            }
                        }
                    }

                    // A sub-project is loaded only when at least one value applies to it.
                    if (filteredValues.size() >= 1) {
                        //update project
                        try {
                            Context context = Application.instance().getApplicationContext();
                            Project subProject = new Project(context, pathToSubProject);
                            // No handler is passed, so the call is made without a handler.
                            subProject.updateChildSessions(parentGuid, filteredValues, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

            }
        }
    }

    public String getOpenAs() {
        // Read from preferences on every call, so a value set elsewhere is picked up; an unset
        // mode gives an empty string.
        openAs = Application.instance().getSharedPreferences().getString(getFilename() + SETTINGS_PROJECT_VIEW_MODE, "");
        return openAs;
    }

    public enum PROJECT_VIEW_MODES {
        /**
         * The constant names are what setOpenAs stores, for example "calendar".
         */
        list,
        calendar,
        map
    }

    public void setOpenAs(PROJECT_VIEW_MODES viewMode) {
        SharedPreferences.Editor editor = Application.instance().getSharedPreferences().edit();
        String key = getFilename() + SETTINGS_PROJECT_VIEW_MODE;
        editor.putString(key, viewMode.toString());
        // commit writes synchronously, so the new mode is saved before the field is updated.
        editor.commit();
        openAs = viewMode.toString();
    }

    // --- VIEW MODE HELPERS ---
    public boolean isSessionCalendarModeEnabled() {
        try {
            // A missing property makes toString throw, and the catch turns that into false.
            String calendarStartPointName = getProperty("calendar.start.point").toString();
            if (null != calendarStartPointName && calendarStartPointName.length() > 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    // --- VIEW MODE HELPERS ---
    public boolean isSessionMapModeEnabled() {
        try {
            // As for calendar mode, a missing map.point property ends in the catch and gives
            // false.
            String mapPointName = getProperty("map.point").toString();
            if (null != mapPointName && mapPointName.length() > 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    public boolean hasLicensedContent() {
        // eg contains custom points or calendar mode.
        boolean result = this.hasCustomPoints || this.isSessionCalendarModeEnabled() || this.isSessionMapModeEnabled();
        return result;
    }

    /** Project Tree helpers **/

    public ArrayList<HashMap<Project,ArrayList<UUID>>> sessionsToSyncInSubProjects(Context context, ProjectDatabase projectDatabase) {
        // Depth-first: each child's descendants are added before the child's own entry. Each map
        // holds a single project with its ACTIVE session GUIDs.
        ArrayList<HashMap<Project,ArrayList<UUID>>> result = new ArrayList<HashMap<Project, ArrayList<UUID>>>();

        ArrayList<Project> children = getSubProjects(projectDatabase);

        for (Project child : children) {
            ArrayList<HashMap<Project,ArrayList<UUID>>> grandChildren = child.sessionsToSyncInSubProjects(context, projectDatabase);
            if (grandChildren != null && !grandChildren.isEmpty()) {
                result.addAll(grandChildren);
            }
            HashMap<Project, ArrayList<UUID>> oneProject = new HashMap<Project, ArrayList<UUID>>();
            // No recursion here, because the call above already covers the deeper levels.
            ArrayList<UUID> identifiers = child.getActiveSessions(context, projectDatabase, false);
            oneProject.put(child, identifiers);
            result.add(oneProject);
        }

        return result;
    }

    public ArrayList<Project> getSubProjects(ProjectDatabase projectDatabase) {
        // Direct children only.
        return getSubProjects(projectDatabase, false, true);
    }

    public ArrayList<Project> getSubProjectsRecursively(ProjectDatabase projectDatabase) {
        // Every descendant, collected by recursion.
        return getSubProjects(projectDatabase, true, true);
    }

    /**
     * Sub-project paths come from the project database for this file. With recursion, each child
     * is followed by its own descendants. A path that fails to load is skipped silently.
     */
    private ArrayList<Project> getSubProjects(ProjectDatabase projectDatabase, boolean recursive, boolean topLevel) {
        ArrayList<Project> result = new ArrayList<Project>();

        ArrayList<String> subPaths = projectDatabase.getSubProjectPathsForParentProjectPath(getFilename());
        for (String subPath : subPaths) {
            try {
                Project subProject = new Project(Application.instance().getApplicationContext(), subPath);
                result.add(subProject);

                if (recursive) {
                    // NOTE This condition means we pick up absolutely ALL active sessions in tree below
                    ArrayList<Project> grandChildren = subProject.getSubProjects(projectDatabase, recursive, false);
                    if (grandChildren != null && !grandChildren.isEmpty()) {
                        result.addAll(grandChildren);
                    }
                }
            }
            catch (Exception e) {
                // ignore this error!, we couldn't find the project. This can happen when someone deletes a file.
            }
        }

        return result;
    }

    /**
     * Collects GUIDs of this project's ACTIVE sessions and, when asked, those of every descendant.
     * An exception returns whatever was gathered so far.
     */
    public ArrayList<UUID> getActiveSessions(Context context, ProjectDatabase projectDatabase, boolean withRecursion) {
        ArrayList<UUID> result = new ArrayList<UUID>();
        try {
            getDatabase( context );
            Database database = new Database(context, this);
            String[] identifiers = getVisibleSessionListIdentifiers();
            // Only ACTIVE sessions are enumerated, with flags ignored.
            Cursor stoppedSessions = getDatabase( Application.instance().getBaseContext() ).enumerateCursorMarkedWithStatusIgnoringFlags( Database.SessionStatus.ACTIVE );
            while (stoppedSessions.moveToNext()) {
                SessionSummary session = new SessionSummary(identifiers);
                session.loadFromCursor(stoppedSessions);
                // A GUID that fails to parse throws, and the catch returns the partial list.
                result.add(UUID.fromString( session.getGUID() ));
            }
            stoppedSessions.close();
            database.close();

            // getSubProjectsRecursively already returns every descendant, so each of those is
            // read without recursing again.
            if (withRecursion) {
                // NOTE fetch absolutely all the active sessions which are in the project file tree BELOW this one
                ArrayList<Project> theSubProjects = getSubProjectsRecursively( projectDatabase );
                for (Project child : theSubProjects) {
                    // Called without recursion because getSubProjectsRecursively already lists
                    // every descendant, so none is counted twice.
                    ArrayList<UUID> subResult = child.getActiveSessions( context, projectDatabase, false );
                    result.addAll( subResult );
                }
            }
        }
        catch (Exception e) {
            // return whatever was collected before the Exception
        }
        return result;
    }

    public int getActiveSessionCount( Context context, ProjectDatabase projectDatabase ) {
        return getActiveSessionCount( context, projectDatabase, false );
    }
    public int getActiveSessionCountIncludingSubProjects( Context context, ProjectDatabase projectDatabase ) {
        return getActiveSessionCount( context, projectDatabase, true);
    }
    /**
     * Counts this project's ACTIVE sessions and, optionally, adds the count of every
     * descendant project.
     */
    private int getActiveSessionCount( Context context, ProjectDatabase projectDatabase, boolean withRecursion ) {
        // Counts this project's ACTIVE sessions and, when asked, adds the ACTIVE count of each
        // descendant from getSubProjectsRecursively.
        int sessionCount = 0;
        getDatabase( context );
        Database database = new Database( context, this );
        sessionCount += database.countSessionsByStatus( Database.SessionStatus.ACTIVE );
        database.close();

        if ( withRecursion ) {
            for ( Project subProject : getSubProjectsRecursively( projectDatabase ) ) {
                Database subDatabase = new Database( context, subProject );
                // Each descendant gets its own short-lived Database, closed right after its count
                // is read.
                sessionCount += subDatabase.countSessionsByStatus( Database.SessionStatus.ACTIVE );
                subDatabase.close();
            }
        }

        return sessionCount;
    }

    public VariantMap getProperties() {
        // Always returns null.
        return null;
    }

}
