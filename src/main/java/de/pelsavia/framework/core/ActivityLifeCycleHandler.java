package de.pelsavia.framework.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import de.pelsavia.framework.module.session.FcmsCookieManager;
import de.pelsavia.framework.utility.BasicClass;

/**
 * Counts starts and stops across all activities to tell when the app goes to the background.
 * Destroyed activities are not counted, so only start/stop pairs matter.
 */
public class ActivityLifeCycleHandler extends BasicClass implements Application.ActivityLifecycleCallbacks {

    /**
     * Zählt die Activities - wenn gestartet, wenn gestoppt
     * WICHTIG: Es wird nicht onDestroy betrachtet;
     */
    private int running = 0;
    private int stopped = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Nicht im Gebrauch.
    }

    @Override
    public void onActivityStarted(Activity activity) {
        /**
         * Wird sowohl bei der ersten Activity und bei allen Resumes in Aktion treten.
         */
        getLogger().info("Die Activity " + activity.getClass() + " wurde gestartet");
        running++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Nicht im Gebrauch.
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Nicht im Gebrauch.
    }

    @Override
    public void onActivityStopped(Activity activity) {
        /**
         * Sind alle gestarteten Activities gestoppt, ist die App im Hintergrund.
         */
        getLogger().info("Die Activity " + activity.getClass() + " wurde gestoppt");
        stopped++;
        // The app is in the background once every start has a matching stop. For example, A starts
        // (1), B starts (2), A stops (1), B stops (2): equal, so background.
        if(stopped == running && !activity.isChangingConfigurations()){
            getLogger().info("Alle Activities im Hintergrund, setze PauseIntent");
            // Counters go back to zero so the next start begins a fresh foreground cycle.
            reset();
            activity.setIntent(new PauseIntent());
            syncCookies(activity);
        }
    }

    private void syncCookies(Activity activity){
        try{
            // The cast works only when the application object is an ApplicationWrapper. A failed
            // cast or a failing sync is logged and never rethrown.
            ApplicationWrapper ic = (ApplicationWrapper) activity.getApplication();
            FcmsCookieManager manager = ic.getManager();
            manager.sync();
        }catch(Exception e){
            getLogger().panic(e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Nicht im Gebrauch.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Nicht im Gebrauch.
    }

    private void reset(){
        running = 0;
        stopped = 0;
    }

    private void printRunningProcess(){
        getLogger().info("Es laufen " + running + " Activities");
        getLogger().info("Es wurden " + stopped + " Activities gestoppt");
    }
}
