package com.quanolix.android;

import android.content.Intent;

/**
 * Listener that is alerted on a particular activity result.
 */
public interface ActivityResultListener
{
    /**
     * requestCode identifies which started activity this result belongs to.
     */
    void onActivityResult(int requestCode, Intent data);
}
