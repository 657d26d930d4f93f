package com.BrimeVio.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the screen at this index of the activity list; the app's label for an index
     * outside the list or a screen that is not installed.
     */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName name = new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classNames[index]);
                return String.valueOf(pm.getActivityInfo(name, 0).loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(pm));
    }
}
