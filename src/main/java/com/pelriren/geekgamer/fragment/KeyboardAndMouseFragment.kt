/*
 * Builds a question-and-answer screen of eight expandable entries, each made of a MyShowView
 * header and an answer view. onCreateView inflates the layout into rootView, and onActivityCreated
 * then loads entry seven's picture and attaches the listeners. A header click shows or hides its
 * answer according to the header's isExpanded, and a click on the surrounding row layout is
 * forwarded to that header. One shared instance is handed out through the companion object.
 */
package com.pelriren.geekgamer.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.widget.MyShowView
import com.pelriren.geekgamer.global.R.id as ViewIds
import x2.DeviceInfo

class KeyboardAndMouseFragment : Fragment() {

    companion object {

        /**
         * The instance is created on the first getInstance call, under a lock because of
         * SYNCHRONIZED mode; every later call returns that same fragment object.
         */
        private val sharedInstance: KeyboardAndMouseFragment by lazy(mode =
        LazyThreadSafetyMode.SYNCHRONIZED) { KeyboardAndMouseFragment() }

        fun getInstance(): KeyboardAndMouseFragment {
            return sharedInstance
        }
    }

    private lateinit var rootView: View

    /**
     * Uses the Chinese picture only when the language is "zh" and the country is "CN". For
     * example, zh with TW, or a null language, gets the default picture. Glide.with(this) ties the
     * load to this fragment's lifecycle.
     */
    private fun initData() {
        if (TextUtils.equals(DeviceInfo.getLanguage(), "zh") && TextUtils.equals(DeviceInfo.getCountry(), "CN")) {
            Glide.with(this).load(R.mipmap.ic_q7_img_zh)
                    .into(rootView.findViewById<ImageView>(ViewIds.iv_answer7))
        } else {
            Glide.with(this).load(R.mipmap.ic_q7_img)
                    .into(rootView.findViewById<ImageView>(ViewIds.iv_answer7))
        }
    }

    /**
     * Each of the eight listeners sets its answer to VISIBLE when the header's isExpanded is true
     * and GONE when it is false, reading the flag at the moment the listener runs.
     */
    private fun initEvent() {

        rootView.findViewById<MyShowView>(ViewIds.show1).setOnClickListener {
            rootView.findViewById<TextView>(ViewIds.tv_answer1).visibility =
                    if (rootView.findViewById<MyShowView>(ViewIds.show1).isExpanded) View.VISIBLE else View.GONE
        }

        rootView.findViewById<MyShowView>(ViewIds.show2).setOnClickListener {
            rootView.findViewById<TextView>(ViewIds.tv_answer2).visibility =
                    if (rootView.findViewById<MyShowView>(ViewIds.show2).isExpanded) View.VISIBLE else View.GONE
        }

        rootView.findViewById<MyShowView>(ViewIds.show3).setOnClickListener {
            rootView.findViewById<TextView>(ViewIds.tv_answer3).visibility =
                    if (rootView.findViewById<MyShowView>(ViewIds.show3).isExpanded) View.VISIBLE else View.GONE
        }

        rootView.findViewById<MyShowView>(ViewIds.show4).setOnClickListener {
            rootView.findViewById<TextView>(ViewIds.tv_answer4).visibility =
                    if (rootView.findViewById<MyShowView>(ViewIds.show4).isExpanded) View.VISIBLE else View.GONE
        }

        rootView.findViewById<MyShowView>(ViewIds.show5).setOnClickListener {
            rootView.findViewById<TextView>(ViewIds.tv_answer5).visibility =
                    if (rootView.findViewById<MyShowView>(ViewIds.show5).isExpanded) View.VISIBLE else View.GONE
        }

        rootView.findViewById<MyShowView>(ViewIds.show6).setOnClickListener {
            rootView.findViewById<TextView>(ViewIds.tv_answer6).visibility =
                    if (rootView.findViewById<MyShowView>(ViewIds.show6).isExpanded) View.VISIBLE else View.GONE
        }

        // Entry seven shows or hides the ImageView that initData filled, not a TextView.
        rootView.findViewById<MyShowView>(ViewIds.show7).setOnClickListener {
            rootView.findViewById<ImageView>(ViewIds.iv_answer7).visibility =
                    if (rootView.findViewById<MyShowView>(ViewIds.show7).isExpanded) View.VISIBLE else View.GONE
        }

        rootView.findViewById<MyShowView>(ViewIds.show8).setOnClickListener {
            rootView.findViewById<TextView>(ViewIds.tv_answer8).visibility =
                    if (rootView.findViewById<MyShowView>(ViewIds.show8).isExpanded) View.VISIBLE else View.GONE
        }


        // performClick runs the header's own click handling and the listener set above, so a tap
        // anywhere on a row acts like a tap on its header.
        rootView.findViewById<RelativeLayout>(ViewIds.rl_1)
                .setOnClickListener { rootView.findViewById<MyShowView>(ViewIds.show1).performClick() }

        rootView.findViewById<RelativeLayout>(ViewIds.rl_2)
                .setOnClickListener { rootView.findViewById<MyShowView>(ViewIds.show2).performClick() }

        rootView.findViewById<RelativeLayout>(ViewIds.rl_3)
                .setOnClickListener { rootView.findViewById<MyShowView>(ViewIds.show3).performClick() }

        rootView.findViewById<RelativeLayout>(ViewIds.rl_4)
                .setOnClickListener { rootView.findViewById<MyShowView>(ViewIds.show4).performClick() }

        rootView.findViewById<RelativeLayout>(ViewIds.rl_5)
                .setOnClickListener { rootView.findViewById<MyShowView>(ViewIds.show5).performClick() }

        rootView.findViewById<RelativeLayout>(ViewIds.rl_6)
                .setOnClickListener { rootView.findViewById<MyShowView>(ViewIds.show6).performClick() }

        rootView.findViewById<RelativeLayout>(ViewIds.rl_7)
                .setOnClickListener { rootView.findViewById<MyShowView>(ViewIds.show7).performClick() }

        rootView.findViewById<RelativeLayout>(ViewIds.rl_8)
                .setOnClickListener { rootView.findViewById<MyShowView>(ViewIds.show8).performClick() }

    }

    /**
     * Runs after onCreateView, so rootView is already set when both init methods read it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initData()
        initEvent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_devices_mouse_keyboard, container, false)
        return rootView
    }


}
