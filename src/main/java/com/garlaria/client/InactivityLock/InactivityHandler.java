/*
 * Watches for user inactivity on a background thread. touch() stamps the latest activity, and
 * run() polls once a second until the idle span passes the timeout, then asks the application to
 * show the lock view and ends. reset() loads the timeout and must run before start(), while
 * forceStop or forceInterrupt end the loop early.
 */
package com.garlaria.client.InactivityLock;

import com.quanolix.android.Application;
import com.quanolix.android.Debug;

public class InactivityHandler extends Thread
{

    /** Class name for logging. */
    private static final String TAG = InactivityHandler.class.getName();

    private long inactivityTime;

    private long lastUsed;

    private long period;

    private boolean stop = false;

    public InactivityHandler()
    {
        reset();
    }

    public void reset()
    {
        Debug.log("InactivityHandler is starting.");

        inactivityTime = 0;
        // since this works in seconds, we convert it to milliseconds
        period = Application.instance().getIdleTimeoutInSeconds() * 1000;
        stop = false;
    }

    @Override
    public void run()
    {
        // start
        touch();

        do {
            // Idle time is measured before the one-second sleep, so the lock shows at the first
            // check after the idle span has passed period.
            long idleTime = System.currentTimeMillis() - lastUsed;
            Debug.log("Application is idle for " + (idleTime / 1000) + " sec");

            try {
                // check every 1 sec
                Thread.sleep( 1000 );
            }
            catch (InterruptedException ex) {
                // An interrupt only cuts the sleep short: the expiry check below still runs, and
                // the loop then exits because forceInterrupt has already set stop.
                Debug.log("InactivityHandler interrupted!");
            }

            // if inactivity period expires
            if (idleTime > period) {

                // this should pop up the locked screen dialog
                Debug.log(String.format("InactivityHandler expired!!!!! %s %s", inactivityTime, period));
                Application.instance().attemptToDisplayLockView();

                stop = true;
            }

        } while (!stop);

        Debug.log("Finishing InactivityHandler thread");
    }

    // Records the time of the latest user activity
    synchronized public void touch()
    {
        lastUsed = System.currentTimeMillis();
    }

    synchronized public void forceStop() {
        stop = true;
    }

    synchronized public void forceInterrupt() {
        stop = true;
        interrupt();
    }
}
