/*
 * Runs the activity's updater startUpgrade for one chosen firmware entry on its own background
 * thread.
 */
package com.pelriren.geekgamer.activity

import com.pelriren.geekgamer.bean.OTAListBean

class OtaUpdateThread(
    private val activity: TrialVersionActivity,
    private val bean: OTAListBean.OtaBean?
) : Thread() {
    override fun run() {
        activity.otaUpdateUtil!!.startUpgrade(bean)
    }
}
