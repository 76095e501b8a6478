package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the support library's TaskStackBuilder, which no registry here serves: the members the
 * app calls, handed on to android.app.TaskStackBuilder.
 */
public class TaskStackBuilder {
    private final android.app.TaskStackBuilder mBuilder;

    private TaskStackBuilder(Context context) {
        // Needs API level 16, unlike the support library's version.
        mBuilder = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) { return new TaskStackBuilder(context); }
    public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) { mBuilder.addParentStack(sourceActivityClass); return this; }
    public TaskStackBuilder addNextIntent(Intent nextIntent) { mBuilder.addNextIntent(nextIntent); return this; }
    public PendingIntent getPendingIntent(int requestCode, int flags) { return mBuilder.getPendingIntent(requestCode, flags); }
}
