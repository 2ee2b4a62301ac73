/*
 * Keeps a static list of activities so they can all be finished at once. Activities register with
 * addActivity and leave with removeActivity. finishAll calls finish on each non-null entry and
 * then empties the list.
 */
package me.inem.soulsdiary.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppManager {

    private static AppManager instance = new AppManager();

    private static List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        return instance;
    }

    private AppManager() {
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAll() {
        int size = activities.size();
        for (int i=0; i<size; i++) {
            if (null != activities.get(i)) {
                activities.get(i).finish();
            }
        }
        // The list is cleared after the loop, so entries already told to finish are dropped even
        // if they never call removeActivity.
        activities.clear();
    }
}
