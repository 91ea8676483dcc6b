// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Whether the app declares a permission in its manifest, and whether it is granted now. */
public final class PermissionChecker {
    private PermissionChecker() {
    }

    public static boolean hasPermission(String permission) {
        try {
            Context ctx = ContextHolder.getContext();
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) if (p.equals(permission)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isPermissionGranted(String permission) {
        Context ctx = ContextHolder.getContext();
        return ctx != null && ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
