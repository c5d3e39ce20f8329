/*
 * Hosts a one-screen task runner: pressing the button maps the typed task name to a seeding or
 * simulated task, and a label shows running, passed, failed or not running. The constructor
 * publishes the activity in a static field so OneToManyTestSuite can report through
 * finishTaskWithStatus. isTaskRunning is set by startTask and cleared by finishTaskWithStatus, and
 * new tasks are refused while it is set. Seeding tasks finish before executeTask returns, while
 * simulated tasks finish in a delayed callback.
 */
package com.quanolix.tests;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.garronor.iomobile.mda.R;

public class TaskRunnerActivity extends Activity implements View.OnClickListener
{
    /**
     * Delay in milliseconds before a simulated task reports, so 3000 means 3 seconds.
     */
    public static int SIMULATION_DELAY = 3000;
    /**
     * Tasks pass this for success and its negation, false, for failure.
     */
    public static boolean SUCCESSFUL = true;
    
    /**
     * Set on every construction, so it holds the most recently constructed activity.
     */
    public static TaskRunnerActivity instance;
    
    private EditText inputBox;
    private TextView labelStatus;
    private Button buttonExecute;
    
    private boolean isTaskRunning = false;
    
    /**
     * Created along with the activity, so it posts to the Looper of the thread that constructed
     * it.
     */
    private Handler delayHandler = new Handler();

    public TaskRunnerActivity() {
        instance = this;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_runner);
        
        inputBox        = (EditText)findViewById(R.id.taskRunnerInput);
        labelStatus     = (TextView)findViewById(R.id.taskRunnerStatusLabel);
        buttonExecute   = (Button)findViewById(R.id.taskRunnerButton);
        
        buttonExecute.setOnClickListener(this);
    }
    
    /**
     * Dispatches on an exact, case-sensitive task name; every branch leads to a
     * finishTaskWithStatus call, without which isTaskRunning would stay true and later clicks
     * would be refused.
     */
    private void executeTask (String taskName)
    {
        // The task is marked running before dispatch, so a task that fails at once still ends in a
        // finished state.
        startTask();
        
        if (taskName.equals("MDA_ResetDatabase")) {
            
            //
            // Clear sessions from previous test run
            //
            OneToManyTestSuite.resetProjectDatabase();
        
        } else if (taskName.equals("MDA_SimulatePass")) {
            
            // Simulates a successful task run
            SimulatedTask task = new SimulatedTask(SUCCESSFUL);
            // run() is called directly rather than on a new thread; only the result is delayed.
            task.run();
        
        } else if (taskName.equals("MDA_SimulateFail")) {
            
            // Simulates a failed task run
            SimulatedTask task = new SimulatedTask( ! SUCCESSFUL);
            task.run();
        
        } else if (taskName.equals("MDA_CreateOneToManyParentSession")) {
            
            //
            // Create a parent session
            //
            OneToManyTestSuite.createOneToManyParentSessionWithDefaultValues();
        
        } else if (taskName.equals("MDA_CreateOneToManyParentSessionWithValuesTwoHome")) {
            
            //
            // Create a parent session with values
            //
            OneToManyTestSuite.createOneToManyParentSession("2", "Home", 0);
        
        } else if (taskName.equals("MDA_CreateModifiedParentWithOneChild")) {
            
            //
            // Modified parent session with one child
            //
            OneToManyTestSuite.createOneToManyParentSession("2", "Home", 1);
        
        } else if (taskName.equals("MDA_CreateModifiedParentWithTwoChildren")) {
            
            //
            // Modified parent session with two children
            //
            OneToManyTestSuite.createOneToManyParentSession("2", "Home", 2);
        
        } else if (taskName.equals("MDA_CreateModifiedParentWithTwoChildrenAndGrandchild")) {
            
            //
            // Modified parent session with two children and grandchild
            //
            OneToManyTestSuite.createOneToManyParentSessionWith2Child1Grandchild("2", "Home");
        
        } else if (taskName.equals("MDA_CreateOneToManyChildSession")) {
            
            //
            // Create child session with values
            //
            OneToManyTestSuite.createOneToManyChildSession();
        
        } else {
            
            // An unmatched name shows a toast and fails straight away.
            toastMessage("Unknown");
            finishTaskWithStatus( ! SUCCESSFUL);
        }
    }
     
    public void startTask ()
    {
        isTaskRunning = true;
        labelStatus.setText(R.string.taskRunnerStatusRunning);
    }
     
    /**
     * Clears the running flag and shows the pass or fail text; this is the only place the flag is
     * cleared.
     */
    public void finishTaskWithStatus (boolean wasSuccessful)
    {
        isTaskRunning = false;
        
        if (wasSuccessful) {
            labelStatus.setText(R.string.taskRunnerStatusPassed);
        } else {
            labelStatus.setText(R.string.taskRunnerStatusFailed);
        }
    }
    
    private void clearTaskResults ()
    {
        labelStatus.setText(R.string.taskRunnerStatusNotRunning);
    }
    
    @Override
    public void onClick(View view) {
        
        if (view.getId() == R.id.taskRunnerButton) {
            
            String taskName = inputBox.getText().toString();
            
            // A task starts only when none is running and the box is not empty; clicking with an
            // empty box while idle resets the label to not running.
            if (! isTaskRunning && taskName.isEmpty() == false) {
                executeTask(taskName);
            } else {
                
                if (isTaskRunning) {
                    toastMessage("Task already in progress");
                } else {
                    clearTaskResults();
                }
            }
        }
    }
    
    private void toastMessage (String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Task that only waits SIMULATION_DELAY and then reports the fixed result it was built with.
     */
    public class SimulatedTask implements Runnable
    {
        private boolean isSimulatingSuccess;
        
        public SimulatedTask (boolean isSimulatingSuccess) {
            this.isSimulatingSuccess = isSimulatingSuccess;
        }
        
        @Override
        public void run() {
            
            // This repeats what executeTask already did, setting only the flag and the running
            // label again.
            startTask();
            
            // The callback runs after the delay on delayHandler's thread; until then isTaskRunning
            // stays true and clicks show the in-progress toast.
            delayHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        finishTaskWithStatus(isSimulatingSuccess);
                    }
                }, SIMULATION_DELAY);
        }
    }
}
