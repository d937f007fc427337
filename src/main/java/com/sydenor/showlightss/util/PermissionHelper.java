package com.sydenor.showlightss.util;

import android.app.Activity;
import android.content.pm.PackageManager;

/** Runtime permissions. */
public final class PermissionHelper
{
    private PermissionHelper()
    {
    }

    /**
     * Returns true where the permission is held; otherwise asks for it under the request code,
     * answered in the activity's onRequestPermissionsResult, and returns false.
     */
    public static boolean checkPermission(Activity activity, int requestCode, String permission)
    {
        // Callers must stop on false; nothing here runs their step again after a grant.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        // A single permission, so the result holds one grant entry.
        activity.requestPermissions(new String[] { permission }, requestCode);
        return false;
    }
}
