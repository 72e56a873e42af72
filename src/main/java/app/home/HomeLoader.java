/*
 * Keeps the home screen's recent-app rows in step with AppConfig.recentApps, which is stored
 * oldest first while the rows are shown newest first. run holds the object lock while it rebuilds
 * rows from the stored names against the caller's ResolveInfo list. It then drops and saves away
 * names with no match, and only afterwards attaches the adapter. addRecent, removeRecent and
 * moveToTop change the rows and the stored list together and save it. A click maps the row back to
 * its stored package and launches it.
 */
package app.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.pelriren.geekgamer.Interface.IGameItemBtClick;
import com.pelriren.geekgamer.Interface.IWriteCfgStateEvent;
import com.pelriren.geekgamer.activity.BaseActivity;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import java.util.Iterator;
import java.util.Vector;

import app.overlay.FloatKeyboardManager;
import app.overlay.FloatViewMenuManager;
import app.overlay.FloatToast;

import app.adapter.AppItem;
import app.adapter.HomeListAdapter;

import config.AppConfig;
import app.common.PackageHelper;
import app.common.RecentAppStore;
import app.common.TrackedList;

import c3.Logger;

public class HomeLoader implements Runnable, IGameItemBtClick, IWriteCfgStateEvent {
    private BaseActivity activity;
    private HomeListAdapter adapter;
    /**
     * Adapter rows, newest first; row i corresponds to recentApps entry size - 1 - i.
     */
    private Vector<AppItem> items;
    private Vector<ResolveInfo> resolveInfos;
    private final String tag;

    public HomeLoader(BaseActivity baseActivity, Vector<ResolveInfo> vector) {
        this.tag = "HomeLoadDataRunnable";
        this.items = new Vector<>();
        this.adapter = new HomeListAdapter();
        this.activity = baseActivity;
        this.resolveInfos = vector;
    }

    /**
     * Exact package match, as in findResolveInfo; the new row goes to the
     * top.
     */
    private boolean addIfPackageMatches(ResolveInfo resolveInfo, String packageName, Context context) {
        if (!TextUtils.equals(packageName, resolveInfo.activityInfo.packageName)) {
            return false;
        }
        AppItem gameItem = new AppItem();
        gameItem.icon = PackageHelper.loadIcon(resolveInfo, context);
        gameItem.label = PackageHelper.loadLabel(resolveInfo, context);
        // Inserting at index 0 makes the rows newest first: run walks the stored list oldest
        // first, so the last stored name ends up on top.
        this.items.add(0, gameItem);
        return true;
    }

    /**
     * Returns the first entry whose package equals the name, or null if none does.
     */
    private ResolveInfo findResolveInfo(String packageName) {
        Iterator<ResolveInfo> it = this.resolveInfos.iterator();
        while (it.hasNext()) {
            ResolveInfo next = it.next();
            if (TextUtils.equals(packageName, next.activityInfo.packageName)) {
                return next;
            }
        }
        return null;
    }

    public void WriteConfigState(boolean state, String message) {
    }

    public synchronized void addRecent(ResolveInfo resolveInfo) {
        // The package is appended as the newest stored entry. Its match against its own package
        // always succeeds, so a row is always inserted at the top and both orders stay aligned.
        Context applicationContext = this.activity.getApplicationContext();
        AppConfig.recentApps.add(resolveInfo.activityInfo.packageName);
        RecentAppStore.save(applicationContext, AppConfig.recentApps);
        addIfPackageMatches(resolveInfo, resolveInfo.activityInfo.packageName, applicationContext);
        this.activity.notifyDataSetChanged(this.adapter);
    }

    public synchronized void removeRecent(int i) {
        this.items.remove(i);
        this.activity.notifyDataSetChanged(this.adapter);
        // Example: with five stored names, row 0 maps to stored index 4 and row 4 to stored index
        // 0; the size is read before the stored entry is removed.
        TrackedList<String> trackedList = AppConfig.recentApps;
        // items are shown newest first, the stored list is oldest first
        String packageName = trackedList.get((trackedList.size() - i) - 1);
        AppConfig.recentApps.remove(packageName);
        RecentAppStore.save(this.activity.getApplicationContext(), AppConfig.recentApps);
    }

    public synchronized void moveToTop(int i) {
        AppItem gameItem = this.items.get(i);
        // The item is removed by value and reinserted at 0, but the stored index below still uses
        // the old position i, which is the row's place before the move.
        this.items.remove(gameItem);
        this.items.add(0, gameItem);
        this.activity.notifyDataSetChanged(this.adapter);
        TrackedList<String> trackedList = AppConfig.recentApps;
        String packageName = trackedList.get((trackedList.size() - i) - 1);
        AppConfig.recentApps.remove(packageName);
        // Appending again makes the name the newest stored entry, mirroring the row moved to the
        // top.
        AppConfig.recentApps.add(packageName);
        RecentAppStore.save(this.activity.getApplicationContext(), AppConfig.recentApps);
    }

    public void onGameItemBtClick(int i) {
        BaseActivity baseActivity = this.activity;
        GeekGamer application = (GeekGamer) baseActivity.getApplication();
        // Launch is refused only when the current mode is the Android mapping mode and that mode
        // is inactive; that case shows a toast instead.
        if (AppConfig.currentMode != JavaParserBLEData.androidMappingMode || AppConfig.modeActive) {
            TrackedList<String> trackedList = AppConfig.recentApps;
            // Row i maps to stored index size - 1 - i, and the launch activity is looked up by
            // that package name.
            String packageName = trackedList.get((trackedList.size() - i) - 1);
            ResolveInfo findResolveInfo = findResolveInfo(packageName);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, findResolveInfo.activityInfo.name));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            synchronized (AppConfig.class) {
                AppConfig.curGamePkgName = packageName;
                AppConfig.curGameName = PackageHelper.loadLabel(findResolveInfo, application);
            }
            FloatViewMenuManager.setSuppressed(false);
            FloatKeyboardManager.setSuppressed(false);
            try {
                this.activity.startActivity(intent);
                Logger.log("HomeLoadDataRunnable", "success");
            } catch (Exception e) {
                Logger.log("HomeLoadDataRunnable", "failure");
                e.printStackTrace();
                this.items.remove(i);
                AppConfig.recentApps.remove(packageName);
                this.activity.notifyDataSetChanged(this.adapter);
                this.activity.exception(R.string.app_deleted);
                AppConfig.curGamePkgName = "";
                AppConfig.curGameName = "";
            }
        } else {
            FloatToast.makeTextRes(application, R.string.mode_is_not_active, 0).show();
        }
    }

    /**
     * The whole rebuild holds the object lock, so the synchronized add, remove and move methods
     * wait until it ends.
     */
    public synchronized void run() {
        Context applicationContext = this.activity.getApplicationContext();
        this.adapter.load(this.items, this.activity);
        this.adapter.setClickListener(this);
        // Collects stored names that have no matching ResolveInfo; they are removed after the
        // loop, not during it, because recentApps is being iterated.
        TrackedList<String> trackedList = new TrackedList<>();
        Iterator<String> it = AppConfig.recentApps.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String next = it.next();
            boolean found = false;
            // Stops at the first ResolveInfo whose package equals the name, so each stored name
            // adds at most one row.
            Iterator<ResolveInfo> it2 = this.resolveInfos.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                found = addIfPackageMatches(it2.next(), next, applicationContext);
                if (found) {
                    break;
                }
            }
            if (!found) {
                trackedList.add(next);
            }
        }
        AppConfig.recentApps.removeAll(trackedList);
        RecentAppStore.save(applicationContext, AppConfig.recentApps);
        // The adapter is attached only after the rows are built and the pruned list is saved.
        this.activity.setListViewAdapter(this.adapter);
    }
}
