/*
 * Callback through which a component is told of a back-button press and answers with a boolean.
 */
package com.syviria.fans.interfacz;

public interface BackPressable {
    public boolean onBackPressed();
}
