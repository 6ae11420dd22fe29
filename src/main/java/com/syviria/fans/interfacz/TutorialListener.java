package com.syviria.fans.interfacz;

/**
 * Asks the host to show a tutorial, by its id; with displayOnce, only if it has not been seen.
 */
public interface TutorialListener {
    public void showTutorial(String tutorialId, boolean displayOnce);
}
