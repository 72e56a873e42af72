/*
 * Builds the list of launchable apps for a picker screen and returns the picked app to the caller.
 * The constructor gives the activity an adapter that is still empty. run is written for a worker
 * thread: it queries launchable apps, binds the adapter to appList and creates one row per app,
 * placing apps that match a game configuration entry first. A click finishes the activity with the
 * matching ResolveInfo. release clears the activity, the ResolveInfo list and the adapter under
 * the same lock that run uses, so a load in progress stops at its next item.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelriren.geekgamer.Interface.IAdapter;
import com.pelriren.geekgamer.Interface.IGameItemBtClick;
import com.pelriren.geekgamer.activity.BaseActivity;

import java.util.Iterator;
import java.util.Vector;

import app.adapter.AppListAdapter;
import app.adapter.AppItem;

import config.AppConfig;
import x2.DeviceInfo;
import app.common.GameConfig;
import app.common.PackageHelper;

import app.config.OfficialConfigManager;

public class AppListLoader implements IGameItemBtClick, Runnable {
    private BaseActivity activity;
    private AppListAdapter adapter = new AppListAdapter();
    /**
     * Rows handed to the adapter in run; click indices are looked up in this list.
     */
    Vector<AppItem> appList;
    /**
     * Launchable apps from the query in run; null before run has started and after release.
     */
    private Vector<ResolveInfo> resolveInfos;

    public AppListLoader(BaseActivity activity) {
        this.activity = activity;

        this.appList = new Vector<>();

        this.activity.setListViewAdapter(this.adapter);
    }

    public void release() {
        synchronized (this) {
            this.activity = null;
            if (resolveInfos != null) {
                resolveInfos.clear();
                resolveInfos = null;
            }
            this.adapter.clear();
            this.adapter.notifyDataSetChanged();
            this.adapter = null;
        }
    }

    public void onGameItemBtClick(int i) {
        Intent intent = new Intent();
        AppItem gameItem = this.appList.get(i);
        // Matches by package name only, so the first query entry for that package is returned; if
        // none matches, the intent is returned without the extra.
        Iterator<ResolveInfo> it = this.resolveInfos.iterator();
        while (it.hasNext()) {
            ResolveInfo next = it.next();
            if (TextUtils.equals(next.activityInfo.packageName, gameItem.packageName)) {
                intent.putExtra("ResolveInfo", next);
                break;
            }
        }
        // Returns the intent under result code 6666 and closes the picker.
        activity.setResult(6666, intent);
        activity.finish();
    }

    public void run() {
        // Local read so that a release that has already run skips the whole load.
        BaseActivity baseActivity = this.activity;
        if (baseActivity != null) {
            Vector vector = new Vector();
            Context applicationContext;
            int size;
            synchronized (this) {
                applicationContext = this.activity.getApplicationContext();
                this.resolveInfos = PackageHelper.queryLaunchableApps(applicationContext, true);
                this.adapter.load(this.appList, applicationContext);
                this.adapter.setClickListener(this);
                // Sleeps 200 ms while holding the lock, so a release called at this moment waits
                // at least that long.
                SystemClock.sleep(200);

                size = this.resolveInfos.size();
            }
            Vector<GameConfig> loadGameList = OfficialConfigManager.loadGameList(applicationContext, DeviceInfo.getCountry(), DeviceInfo.getLanguage(), false);

            int i = 0;
            while (true) {
                if (i < size) {
                    // The lock is taken once per item so release can run between items; after it
                    // has, activity is null and the loop stops.
                    synchronized (this) {
                        if (this.activity == null) {
                            break;
                        }
                        ResolveInfo resolveInfo = this.resolveInfos.get(i);
                        AppItem gameItem = new AppItem();
                        gameItem.icon = PackageHelper.loadIcon(resolveInfo, applicationContext);
                        gameItem.label = PackageHelper.loadLabel(resolveInfo, applicationContext);
                        if (AppConfig.recentApps.contains(resolveInfo.activityInfo.packageName)) {
                            gameItem.recent = true;
                        }
                        gameItem.packageName = resolveInfo.activityInfo.packageName;
                        if (loadGameList.size() != 0) {
                            Iterator<GameConfig> it = loadGameList.iterator();
                            boolean matched = false;
                            while (true) {
                                if (it.hasNext()) {
                                    GameConfig next = it.next();
                                    // The package name plus a dot is tested with contains. A
                                    // configured name ending in a dot, such as com.a.b., matches
                                    // com.a.b and com.a.b.x but not com.a.bc, because com.a.bc.
                                    // lacks the dot after b.
                                    if ((gameItem.packageName+".").contains(next.packageName)) {
                                        this.appList.add(gameItem);
                                        matched = true;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Apps that match no entry are held in vector and appended after all
                            // matched apps, keeping query order within each group.
                            if (!matched) {
                                vector.add(gameItem);
                            }
                        } else {
                            vector.add(gameItem);
                        }
                        i++;
                    }
                } else {
                    break;
                }
            }
            loadGameList.clear();
            this.appList.addAll(vector);
            synchronized (this) {
                // Activity is read again under the lock because release may have run during the
                // loop.
                IAdapter iAdapter = this.activity;
                if (iAdapter != null) {
                    iAdapter.notifyDataSetChanged(this.adapter);
                    this.activity.LoadDataFinish();
                }
            }
        }
    }
}
