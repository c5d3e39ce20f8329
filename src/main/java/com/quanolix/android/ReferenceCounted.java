/*
 * Tracks owners through weak references and calls unowned when unref leaves none registered. ref
 * adds an owner at most once, comparing by identity, and prunes collected owners as it scans;
 * unref removes the given owner together with any collected ones. All three public methods
 * synchronize on the instance.
 */
package com.quanolix.android;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class ReferenceCounted {
    /**
     * Held weakly, so an owner that is garbage collected without calling unref stops counting once
     * a later scan prunes it.
     */
    private ArrayList<WeakReference<Object>> owners;

    public ReferenceCounted() {
        owners = new ArrayList<WeakReference<Object>>();
    }

    public synchronized void ref(Object owner) {
        int count = owners.size();
        for (int i = 0; i < count; i++) {
            Object one = owners.get(i).get();
            if (one == null) {
                owners.remove(i);
                // Stepping back after a removal makes the loop examine the element that shifted
                // into slot i.
                i -= 1;
                count -= 1;
            } else {
                if (one == owner)
                    return;
            }
        }
        owners.add(new WeakReference<Object>(owner));
    }

    public synchronized void unref(Object owner) {
        int count = owners.size();
        for (int i = 0; i < count; i++) {
            Object one = owners.get(i).get();
            if (one == null || one == owner) {
                owners.remove(i);
                i -= 1;
                count -= 1;
            }
        }
        // Runs on every unref that ends with an empty list, even if the owner was never
        // registered. Garbage collection alone never triggers it, because pruning happens only
        // inside ref and unref.
        if (owners.isEmpty())
            unowned();
    }

    /**
     * Can include owners already collected but not yet pruned by ref or unref.
     */
    public synchronized int getOwnerCount() {
        return owners.size();
    }

    abstract protected void unowned();
}
