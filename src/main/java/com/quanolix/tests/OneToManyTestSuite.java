/*
 * Runs the one-to-many seeding tasks that TaskRunnerActivity dispatches by name. Each task builds
 * a SeedData on the running activity and reports pass or fail through TaskRunnerActivity.instance.
 * The reset task empties the parent, child and grandchild project databases, and the create tasks
 * seed a parent session and optionally children and a grandchild linked by guid. Only
 * createOneToManyParentSession checks row counts afterwards, and its checks compare whole-table
 * totals, so the reset task has to run first for repeated runs to pass. Any exception is printed
 * and reported as a failure.
 */
package com.quanolix.tests;

import com.quanolix.android.Session;

import java.util.ArrayList;

public class OneToManyTestSuite
{
    /**
     * Clears the three project databases in parent, child, grandchild order; if one clear throws,
     * the later ones are skipped and the task fails.
     */
    public static void resetProjectDatabase ()
    {
        SeedData seed = new SeedData(TaskRunnerActivity.instance);
        
        try
        {
            seed.clearProjectDatabase("one_to_many_parent.ppc");
            
            seed.clearProjectDatabase("one_to_many_child.ppc");
            
            seed.clearProjectDatabase("one_to_many_grandchild.ppc");
            
            TaskRunnerActivity.instance.finishTaskWithStatus(TaskRunnerActivity.SUCCESSFUL);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            TaskRunnerActivity.instance.finishTaskWithStatus(!TaskRunnerActivity.SUCCESSFUL);
        }
    }
    
    /**
     * Seeds a parent with job number "1", an empty location and the text "There are no people",
     * and does not count rows afterwards.
     */
    public static void createOneToManyParentSessionWithDefaultValues () {
        createOneToManyParentSessionWithValues("1", "");
    }
    
    /**
     * Seeds one parent and numberOfChildrenToSeed children under it, then passes only if the
     * parent project holds exactly one session and the child project holds exactly the requested
     * number.
     */
    public static void createOneToManyParentSession (String jobNumber, String location, int numberOfChildrenToSeed)
    {
        // The people text follows the count: 0 or less gives "There are no people", 1 gives "There
        // is 1 person", and 2 gives "There are 2 people".
        String peopleOnSite = "There are no people";
        
        if (numberOfChildrenToSeed == 1) {
            peopleOnSite = "There is 1 person";
        } else if (numberOfChildrenToSeed > 1) {
            peopleOnSite = "There are " + numberOfChildrenToSeed + " people";
        }
        
        String parentPeopleOnSite = peopleOnSite;
        String childJobNumber = jobNumber;
        String childLocation = location;
        int childCount = numberOfChildrenToSeed;
        
        SeedData seed = new SeedData(TaskRunnerActivity.instance);
        
        try
        {
            Session parentSession = seed.seedOneToManyParentSession(parentPeopleOnSite, childJobNumber, childLocation);
            
            // Counts every session row in the parent database, so a row left from an earlier run
            // makes this fail and skips seeding the children.
            if (!seed.hasExpectedNumberOfSessions("one_to_many_parent.ppc", 1)) {
                System.out.println("SEED_DEBUG: verify parent count (database) - " + seed.getSessionCountForProject("one_to_many_parent.ppc"));
                
                failTaskRunner();
                return;
            }
            
            // The returned list holds only the Session objects seeded by this call; a negative
            // count seeds none.
            ArrayList childSessions = seed.seedOneToManyChildSessions(parentSession, childJobNumber, childLocation, childCount);
            
            // The database total and the list size must both equal childCount; with childCount 2
            // and one leftover child row, the total is 3 and the task fails.
            if (seed.hasExpectedNumberOfSessions("one_to_many_child.ppc", childCount) && childSessions.size() == childCount) {
                System.out.println("SEED_DEBUG: verify child count (database) - " + seed.getSessionCountForProject("one_to_many_child.ppc"));
                System.out.println("SEED_DEBUG: verify child count (array) - " + childSessions.size());
                
                passTaskRunner();
            } else {
                failTaskRunner();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            failTaskRunner();
        }
    }
    
    /**
     * Seeds one parent, two children under it and one grandchild under the first child only, then
     * reports success without counting rows.
     */
    public static void createOneToManyParentSessionWith2Child1Grandchild (String jobNumber, String location)
    {
        SeedData seed = new SeedData(TaskRunnerActivity.instance);
        
        try
        {
            Session parentSession = seed.seedOneToManyParentSession("There are 2 people", jobNumber, location);
            // The first child's Session is kept because its guid becomes the grandchild's parent
            // guid.
            Session firstChildSession = seed.seedOneToManyChildSession(parentSession, jobNumber, location);
            seed.seedOneToManyChildSession(parentSession, jobNumber, location);
            seed.seedOneToManyGrandchildSession(firstChildSession, jobNumber, location);
            TaskRunnerActivity.instance.finishTaskWithStatus(TaskRunnerActivity.SUCCESSFUL);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            TaskRunnerActivity.instance.finishTaskWithStatus(!TaskRunnerActivity.SUCCESSFUL);
        }
    }
    
    /**
     * Seeds a fixed parent (job "1", location "Home") and one child under it, without counting
     * rows.
     */
    public static void createOneToManyChildSession ()
    {
        SeedData seed = new SeedData(TaskRunnerActivity.instance);
        
        try
        {
            Session parentSession = seed.seedOneToManyParentSession("There is 1 person", "1", "Home");
            seed.seedOneToManyChildSession(parentSession, "1", "Home");
            TaskRunnerActivity.instance.finishTaskWithStatus(TaskRunnerActivity.SUCCESSFUL);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            TaskRunnerActivity.instance.finishTaskWithStatus(!TaskRunnerActivity.SUCCESSFUL);
        }
    }
    
    /**
     * Shared body of the default-value task; the people text is always "There are no people" here.
     */
    private static void createOneToManyParentSessionWithValues (String jobNumber, String location)
    {
        SeedData seed = new SeedData(TaskRunnerActivity.instance);
        
        try
        {
            seed.seedOneToManyParentSession("There are no people", jobNumber, location);
            TaskRunnerActivity.instance.finishTaskWithStatus(TaskRunnerActivity.SUCCESSFUL);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            TaskRunnerActivity.instance.finishTaskWithStatus( ! TaskRunnerActivity.SUCCESSFUL);
        }
    }
    
    /**
     * Both helpers report through the static activity instance, so a TaskRunnerActivity must have
     * been constructed before any task runs.
     */
    private static void failTaskRunner () {
        TaskRunnerActivity.instance.finishTaskWithStatus( ! TaskRunnerActivity.SUCCESSFUL);
    }
    
    private static void passTaskRunner () {
        TaskRunnerActivity.instance.finishTaskWithStatus( TaskRunnerActivity.SUCCESSFUL);
    }
}
