/*
 * Callback told, as one boolean, whether a request is now in progress.
 */
package com.syviria.fans.interfacz;

public interface RequestStateListener {
    public void onRequestStateChanged(boolean requesting);
}
