/*
 * Loads an app's icon by package name. One overload falls back to a caller-supplied default and
 * returns the icon unscaled; the other resizes the icon into a thumbnail and returns null on
 * failure.
 */
package open.menthal.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import open.menthal.view.helpers.IconResizer;

import timber.log.Timber;

public class AppUtils {
    public static Drawable getAppIconFromPackage(Context context, String packageName, Drawable defaultAppIcon){
        try{
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return applicationInfo.loadIcon(pm);
        }
        catch (PackageManager.NameNotFoundException | NullPointerException e){
            return defaultAppIcon;
        }
    }

    public static Drawable getAppIconFromPackage(Context context, String packageName) {
        try {
            final Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
            // The icon goes through IconResizer, which sizes the thumbnail against the context's
            // resources.
            return new IconResizer().createIconThumbnail(icon,context.getResources());
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e.getMessage());
        }catch (NullPointerException e){
            Timber.e(e.getMessage());
        }
        // Reached only after a logged failure, so callers must handle null.
        return null;
    }
}
