/*
 * Lists OTA firmware entries from the bean's ota_list, one row each with its version, a changelog
 * chosen by device locale, and an update button. Rows are bound by position, and a tap hands that
 * row's entry to the IOtaUdate callback given to the constructor. clear empties the bean's own
 * list in place and then refreshes all rows.
 */
package com.pelriren.geekgamer.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelriren.geekgamer.Interface.IOtaUdate
import com.pelriren.geekgamer.bean.OTAListBean
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.global.R.id as ViewIds
import x2.DeviceInfo
import java.util.Locale

class OtaHistory_VersionAdapter(
    context: Context,
    bean: OTAListBean?,
    update: IOtaUdate?
) :
    RecyclerView.Adapter<OtaHistory_VersionAdapter.RecyclerViewHolder>() {
    private var mContext: Context = context
    /**
     * A null bean or callback throws here, so the caller must pass both.
     */
    private var mBean: OTAListBean = bean!!
    private var mUpdate: IOtaUdate = update!!

    fun clear() {
        mBean.ota_list.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = mBean.ota_list.size

    override fun onBindViewHolder(holder: RecyclerViewHolder, p: Int) {
        val otabean = mBean.ota_list[p]
        holder.load(otabean, p)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val item: View = LayoutInflater.from(mContext).inflate(R.layout.firmware_version_item, null)
        return RecyclerViewHolder(item, mUpdate)
    }

    class RecyclerViewHolder(itemView: View, update: IOtaUdate) :
        RecyclerView.ViewHolder(itemView) {
        var item = itemView
        var mUpdate: IOtaUdate = update
        fun load(otabean: OTAListBean.OtaBean, p: Int) {
            // Only the first entry gets the new label; the else branch resets it on recycled
            // holders that showed it before.
            if (p == 0) {
                item.findViewById<TextView>(ViewIds.tv_new).visibility = View.VISIBLE
            } else {
                item.findViewById<TextView>(ViewIds.tv_new).visibility = View.GONE
            }
            var journal: String? = otabean.journal_en
            //国际化
            val language = DeviceInfo.getLanguage()
            val region = DeviceInfo.getCountry()
            // Chinese text is used only for language zh with country CN; zh with TW, for instance,
            // keeps the English journal.
            if (TextUtils.equals(language, Locale.CHINESE.language) && TextUtils.equals(
                    region,
                    Locale.CHINA.country
                )
            ) {
                journal = otabean.journal_cn
            }
            item.findViewById<TextView>(ViewIds.tv_version_code).text = "" + otabean.version
            // An empty journal clears the log view.
            if (!TextUtils.equals(journal, "")) {
                item.findViewById<TextView>(ViewIds.tv_log).text = journal
            } else {
                item.findViewById<TextView>(ViewIds.tv_log).text = ""
            }
            // Set again on each bind so a recycled row forwards the entry now bound to it.
            item.findViewById<TextView>(ViewIds.tv_firmware_update).setOnClickListener {
                mUpdate.update(otabean)
            }
        }
    }
}
