// Stand-in for support-v4's PermissionChecker (absent from the served 19.1.0): hands on to the
// context's own permission check.
package android.support.v4.content;

import android.content.Context;

public final class PermissionChecker {

    public static int checkSelfPermission(Context context, String permission) {
        // Skips the library's app-op check, so PERMISSION_DENIED_APP_OP never comes back.
        return context.checkSelfPermission(permission);
    }
}
