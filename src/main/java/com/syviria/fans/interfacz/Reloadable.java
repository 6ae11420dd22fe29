/*
 * Contract for components that save and restore their values through a Bundle and set themselves
 * up.
 */
package com.syviria.fans.interfacz;

import android.os.Bundle;

public interface Reloadable {
    public void saveComponentValues(Bundle outState);
    public void restoreComponentValues(Bundle savedInstanceState);
    public void initComponents();
}
