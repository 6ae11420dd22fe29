// Stand-in for the Facebook SDK's CallbackManager: the stand-in share dialog starts no share
// screen, so no activity result is ever this manager's.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
