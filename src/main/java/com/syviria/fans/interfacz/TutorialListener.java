package com.syviria.fans.interfacz;

/**
 * Reports whether a tutorial, by its id, has been shown.
 */
public interface TutorialListener {
    public void onTutorialShown(String tutorialId, boolean shown);
}
