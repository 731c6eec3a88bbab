// Stand-in for the analytics SDK's app state observer (its server is not rebuilt): activity
// callbacks of the application; onBackground when the last started activity stops.
package com.qihoo.sdk.report.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class AppStateObserver {
    public interface Listener {
        void onResume(boolean e, int priority);

        void onPause(boolean e, int priority);

        void onBackground();
    }

    public static void register(Context context, Listener callback) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    private int started;

                    @Override public void onActivityStarted(Activity activity) { started++; }

                    @Override public void onActivityResumed(Activity activity) { callback.onResume(true, 0); }

                    @Override public void onActivityPaused(Activity activity) { callback.onPause(true, 0); }

                    @Override public void onActivityStopped(Activity activity) {
                        if (--started <= 0) {
                            started = 0;
                            callback.onBackground();
                        }
                    }

                    @Override public void onActivityCreated(Activity activity, Bundle state) { }

                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

                    @Override public void onActivityDestroyed(Activity activity) { }
                });
    }
}
