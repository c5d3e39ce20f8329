/*
 * Writes test sessions directly into the SQLite database that belongs to a project file. Each
 * seeding call builds a Seed, which opens the project, derives the database file name from the
 * project's unique value and opens that database for writing. The call then inserts a session row,
 * a serialized session_data row and one session_sorting row per session-list point, and closes the
 * helper. Seed writes the outer project and fileName fields, which DatabaseSeeder and
 * storeSortingData later read, so one SeedData must not be used by overlapping calls.
 * getSessionCountForProject supplies the row counts used for checks.
 */
package com.quanolix.tests;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.quanolix.android.Database;
import com.quanolix.android.MFCOutputStream;
import com.quanolix.android.Session;
import com.quanolix.android.Value;
import com.quanolix.android.project.IProject;
import com.quanolix.android.project.ProjectNoLoad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SeedData
{
    /**
     * Assigned only by the Seed constructor, so it refers to the project of the most recent Seed;
     * storeSortingData and the child loop read it.
     */
    private IProject project;
    /**
     * Database file name of the current project; for example, a unique value of 42 gives
     * "Project42.db". It must be set before a DatabaseSeeder is built.
     */
    private String fileName;
    private Context context;
    
    /**
     * Unit id given to every seeded Session and written to its unit_id column.
     */
    static String UnitID = "TestDevice";
    
    /**
     * Opens the database named by the outer fileName; its create and upgrade hooks do nothing, so
     * the tables must already exist in the file.
     */
    public class DatabaseSeeder extends SQLiteOpenHelper
    {
        /**
         * If the file records an older version, Android calls the empty onUpgrade and then stores
         * this version; a file with a newer version makes the default downgrade handling throw.
         */
        static final int CURRENT_VERSION = 7;
        
        public DatabaseSeeder()
        {
            super(context, fileName, null, CURRENT_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database)
        {
            
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int i, int i1)
        {
            
        }
    }
    
    public SeedData (Context context)
    {
        this.context = context;
    }
    
    /**
     * Bundles, for one call, the open project database, its helper and a fresh Session for that
     * project.
     */
    class Seed
    {
        public DatabaseSeeder databaseSeeder;
        public SQLiteDatabase database;
        public Session session;
        
        public Seed (String projectFileName) throws Exception
        {
            // These two assignments must come before new DatabaseSeeder(), whose constructor reads
            // fileName.
            project = new ProjectNoLoad(context, projectFileName);
            fileName = "Project" + project.getUnique() + ".db";
            
            File databaseFile1 = new File(Environment.getDataDirectory(), "data/com.garlaria.client/databases/" + fileName);
            databaseSeeder = new DatabaseSeeder();
            
            // A size of 0 here and above 0 after opening shows that getWritableDatabase created
            // the file.
            System.out.println("SEED_DEBUG: " + projectFileName + " file size (1) - " + databaseFile1.length());
            
            database = databaseSeeder.getWritableDatabase();
            
            File databaseFile2 = new File(Environment.getDataDirectory(), "data/com.garlaria.client/databases/" + fileName);
            System.out.println("SEED_DEBUG: " + projectFileName + " file size (2) - " + databaseFile2.length());
            
            // The saved stamp is set to now, and CreateContentValues writes it to the saved
            // column.
            session = new Session(project, UnitID);
            session.saved = Calendar.getInstance();
        }
    }
    
    /**
     * Deletes every row from the session, session_data and session_sorting tables of the project's
     * database; a null where clause matches all rows.
     */
    public void clearProjectDatabase (String projectFileName) throws Exception
    {
        Seed seed = new Seed(projectFileName);
        
        seed.database.delete("session", null, null);
        seed.database.delete("session_data", null, null);
        seed.database.delete("session_sorting", null, null);
        seed.databaseSeeder.close();
    }
    
    /**
     * Inserts one parent session row and then stores its values; the keys column carries only job
     * number and location, while PeopleOnSite goes only into the stored session values.
     */
    public Session seedOneToManyParentSession (String peopleOnSite, String jobNumber, String location) throws Exception
    {
        Seed seed = new Seed("one_to_many_parent.ppc");
        
        // For example, job "2" and location "Home" give the keys
        // <(<JobNumber>>=<<2>)><(<Location>>=<<Home>)>.
        ContentValues values = CreateContentValues(seed.session, "<(<JobNumber>>=<<" + jobNumber + ">)><(<Location>>=<<" + location + ">)>", seed.session.getParentGUID(), Database.SessionStatus.ACTIVE);
         
        // The new row id links the session_data row to this session; insert returns -1 if the row
        // cannot be written.
        long sessionID = seed.database.insert("session", null, values);
        
        // These values are put after CreateContentValues, so the serialized data holds
        // __parent_guid__ as well as these fields.
        seed.session.put("JobNumber", Value.String(jobNumber));
        seed.session.put("Location", Value.String(location));
        seed.session.put("PeopleOnSite", Value.String(peopleOnSite));
        
        storeSessionData(sessionID, seed.session, seed.database);
        
        // Closing the helper closes the database it opened, so seed.database is not usable after
        // this.
        seed.databaseSeeder.close();
        
        return seed.session;
    }
    
    /**
     * Seeds one child row whose parent_guid is the given parent's guid; first and last names are
     * fixed, and the keys hold the job number and first name.
     */
    public Session seedOneToManyChildSession (Session parentSession, String jobNumber, String location) throws Exception
    {
        Seed seed = new Seed("one_to_many_child.ppc");
        
        ContentValues values = CreateContentValues(seed.session, "<(<JobNumber>>=<<" + jobNumber + ">)><(<FirstName>>=<<First>)>", parentSession.guid.toString(), Database.SessionStatus.ACTIVE);
        
        long sessionID = seed.database.insert("session", null, values);
        
        seed.session.put("JobNumber", Value.String(jobNumber));
        seed.session.put("FirstName", Value.String("First"));
        seed.session.put("LastName", Value.String("Last"));
        seed.session.put("Location", Value.String(location));
        seed.session.put("Notes", Value.String(""));
        // Stores the parent link on the Session as well, in addition to the row and
        // __parent_guid__.
        seed.session.setParentGUID(parentSession.guid.toString());
        
        storeSessionData(sessionID, seed.session, seed.database);
        
        seed.databaseSeeder.close();

        return seed.session;
    }
    
    /**
     * Opens the child database once and inserts numberOfChildrenToSeed children; a zero or
     * negative count inserts nothing but still opens and closes the database.
     */
    public ArrayList<Session> seedOneToManyChildSessions (Session parentSession, String jobNumber, String location, int numberOfChildrenToSeed) throws Exception
    {
        ArrayList<Session> childSessions = new ArrayList<Session>();
        
        Seed seed = new Seed("one_to_many_child.ppc");
        
        // One Seed is reused on every pass, with a new Session each time, so every row has its own guid.
        for (int i = 0; i < numberOfChildrenToSeed; i ++)
        {
            // project here is the child project set by this call's Seed.
            seed.session = new Session(project, UnitID);
            seed.session.saved = Calendar.getInstance();
            ContentValues values = CreateContentValues(seed.session, "<(<JobNumber>>=<<" + jobNumber + ">)><(<FirstName>>=<<First>)>", parentSession.guid.toString(), Database.SessionStatus.ACTIVE);

            long sessionID = seed.database.insert("session", null, values);
            
            seed.session.put("JobNumber", Value.String(jobNumber));
            seed.session.put("FirstName", Value.String("First"));
            seed.session.put("LastName", Value.String("Last"));
            seed.session.put("Location", Value.String(location));
            seed.session.put("Notes", Value.String(""));
            seed.session.setParentGUID(parentSession.guid.toString());

            storeSessionData(sessionID, seed.session, seed.database);
            
            // Each pass adds a distinct Session object, so the list size equals the number of
            // passes.
            childSessions.add(seed.session);
            
            System.out.println("SEED_DEBUG: child id - " + sessionID);
        }
        
        seed.databaseSeeder.close();
        
        return childSessions;
    }
    
    /**
     * Seeds one grandchild under the given Session; RegoNo and Notes start empty in both the keys
     * and the values.
     */
    public Session seedOneToManyGrandchildSession (Session parentSession, String jobNumber, String location) throws Exception
    {
        Seed seed = new Seed("one_to_many_grandchild.ppc");
        
        ContentValues values = CreateContentValues(seed.session, "<(<JobNumber>>=<<" + jobNumber + ">)><(<Location>>=<<" + location + ">)><(<RegoNo>>=<<>)>", parentSession.guid.toString(), Database.SessionStatus.ACTIVE);

        long sessionID = seed.database.insert("session", null, values);
        
        seed.session.put("JobNumber", Value.String(jobNumber));
        seed.session.put("Location", Value.String(location));
        seed.session.put("RegoNo", Value.String(""));
        seed.session.put("Notes", Value.String(""));
        seed.session.setParentGUID(parentSession.guid.toString());

        storeSessionData(sessionID, seed.session, seed.database);
        
        seed.databaseSeeder.close();
        
        return seed.session;
    }
    
    /**
     * Builds the session row from the Session's guid and unit id, its created and saved times
     * formatted by Database.timeFormat, and the given keys and status, with flags 0. It also
     * writes the parent guid into the Session as __parent_guid__, so the Session must be
     * serialized after this call.
     */
    private ContentValues CreateContentValues (Session session, String keysFormat, String parentGuid, Database.SessionStatus sessionStatus)
    {
        ContentValues values = new ContentValues();
        
        values.put("guid", session.guid.toString());
        values.put("unit_id", session.unitID);
        values.put("created", Database.timeFormat.format(session.created.getTime()));
        values.put("saved", Database.timeFormat.format(session.saved.getTime()));
        values.put("keys", keysFormat);
        values.put("flags", 0);
        values.put("status", sessionStatus.getStringVal());
        values.put("status_timestamp", session.getStatus_Timestamp());
        values.put("parent_guid", parentGuid);
        session.put("__parent_guid__", Value.String(parentGuid));
        
        return values;
    }
    
    /**
     * Serializes the whole Session through MFCOutputStream into memory and stores the bytes as the
     * data of a session_data row for sessionID.
     */
    private void storeSessionData (long sessionID, Session session, SQLiteDatabase database) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        MFCOutputStream mfcoutputStream = new MFCOutputStream(baos);
        session.output(mfcoutputStream);
        // Flushed before toByteArray so that any bytes still held by the stream reach baos.
        mfcoutputStream.flush();
        
        ContentValues contentValues = new ContentValues();
        contentValues.put("session_id", sessionID);
        contentValues.put("data", baos.toByteArray());
        
        // replace inserts, or overwrites on a constraint conflict, and returns the row id or -1 on
        // error; the sorting rows are keyed by that id.
        long sessionDataID = database.replace("session_data", null, contentValues);
        
        storeSortingData(sessionDataID, session, database);
    }
    
    /**
     * Writes one session_sorting row for each non-blank session-list point name of the current
     * project, holding the point's value as text, or null when the Session lacks that point.
     */
    private void storeSortingData(long sessionID, Session session, SQLiteDatabase database)
    {
        Value value;
        List<ContentValues> sortings = new ArrayList<ContentValues>();
        
        for (String pointName : project.getSessionListPointNames())
        {
            // Names are trimmed, so " JobNumber " is stored as "JobNumber", and a name made only
            // of spaces is skipped.
            pointName = pointName.trim();
            if (pointName.length() > 0)
            {
                value = session.get(pointName);
                
                ContentValues sorting = new ContentValues();
                sorting.put("field", pointName);
                if (value != null)
                    sorting.put("value", value.toString());
                else
                    sorting.putNull("value");
                sortings.add(sorting);
            }
        }
        
        // session_id is added only after all rows are built, and each row is written with replace,
        // so a conflicting row is overwritten rather than rejected.
        for (ContentValues sorting : sortings)
        {
            sorting.put("session_id", sessionID);
            database.replace("session_sorting", null, sorting);
        }
    }
    
    /**
     * True only on an exact match, so leftover extra rows fail the check just as missing ones do.
     */
    public boolean hasExpectedNumberOfSessions (String projectFileName, int expectedNumberOfSessions) throws Exception
    {
        int actualNumberOfSessions = getSessionCountForProject(projectFileName);
        
        return (actualNumberOfSessions == expectedNumberOfSessions);
    }
    
    /**
     * Opens the project's database through a Seed and returns COUNT(session_id) over all session
     * rows, or 0 if no row comes back; the query has no filter, so rows of every status count.
     */
    public int getSessionCountForProject (String projectFileName) throws Exception
    {
        Seed seed           = new Seed(projectFileName);
        Cursor cursor       = null;
        int retVal          = 0;
        
        String cmd = "SELECT COUNT(session_id) FROM session";
        
        cursor = seed.database.rawQuery(cmd,
                new String [] {});
        if (cursor.moveToFirst())
        {
            retVal = cursor.getInt(0);
        }
        
        cursor.close();
        seed.database.close();
        
        return retVal;
    }
}
