/*
 * Callback that receives the new inbox count each time it changes.
 */
package com.syviria.fans.interfacz;

public interface InboxListener {
    public void onInboxCountChange(int newCount);
}
