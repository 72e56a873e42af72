/*
 * Shows a full-screen, non-cancelable dialog holding a four-step image banner that is paged with
 * left and right arrow images. onCreate sets the dialog style, onCreateView reshapes the dialog
 * window and inflates the layout into rootView, onActivityCreated hides the left arrow and turns
 * on immersive mode, and onStart fills the banner and wires both arrows. rootView is set in
 * onCreateView and read by the later callbacks, so it relies on the fragment lifecycle calling
 * onCreateView first. Each arrow click moves the banner's currentItem by one, copies it to its
 * viewPager, then sets the title text and arrow visibility from the new position.
 */
package com.pelriren.geekgamer.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.DialogFragment
import c3.Logger
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.widget.banner.Banner
import com.pelriren.geekgamer.global.R.id as ViewIds
import app.gun.BannerImageLoader
import app.gun.SystemUiUtils

class BannerDialogFragment : AppCompatDialogFragment() {
    /**
     * Holds the same Dialog as the fragment's dialog property; it is only assigned and read inside
     * onCreateView.
     */
    private var dialogs: Dialog? = null
    /**
     * Four drawable ids in step order, handed to the banner through setImages in onStart.
     */
    private val imageArray = arrayListOf(
            R.mipmap.banner_step_one,
            R.mipmap.banner_step_two,
            R.mipmap.banner_step_three,
            R.mipmap.banner_step_four)

    /**
     * Banner titles, one per image, so both lists have four entries, as the two log lines in
     * onStart report.
     */
    private val titleArray = arrayListOf("one", "two", "three", "four")
    private lateinit var rootView: View

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The left arrow starts hidden; only a right-arrow click makes it visible again.
        rootView.findViewById<ImageView>(ViewIds.banner_left).visibility = View.GONE
        // Both immersive calls act on the dialog window's decor view; the `!!` makes this throw
        // NullPointerException if the fragment has no dialog or window at this point.
        dialog!!.window!!.let {
            SystemUiUtils.keepImmersiveMode(it.decorView)
            SystemUiUtils.setImmersiveMode(dialog!!.window!!.decorView)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before the DialogFragment builds its dialog, or the no-title
        // style and CenterDialog theme would not reach that dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CenterDialog)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The dialog already exists here because DialogFragment creates it before inflating the
        // view, so its window can be set up before the layout is returned.
        dialogs = dialog!!
        dialogs!!.apply {
            // Neither a touch outside nor the back key closes the dialog.
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            window!!.apply {
                // A transparent background and zero decor padding let the inflated layout reach
                // the window edges.
                setBackgroundDrawableResource(android.R.color.transparent)
                decorView.setPadding(0, 0, 0, 0)
                attributes.apply {
                    gravity = Gravity.CENTER
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                    // Assigning the edited attributes back to the window is what applies the
                    // centre gravity and MATCH_PARENT size; editing the returned object alone does
                    // not update the window.
                    window!!.attributes = this
                }
            }
        }

        val rootView = inflater.inflate(R.layout.fragment_banner, container, false)
        this.rootView = rootView
        return this.rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        rootView.findViewById<Banner>(ViewIds.banner).apply {
            this.visibility = View.VISIBLE
            this.setBannerTitles(titleArray)
            this.apply {
                setViewPagerIsScroll(false)
                // Images, image loader and start() are chained in that order; stopAutoPlay() is
                // called after start().
                setImages(imageArray).setImageLoader(BannerImageLoader()).start()
            }
            this.stopAutoPlay()
        }
        Logger.log("current", "images size is ${imageArray.size}")
        Logger.log("current", "title size is ${titleArray.size}")

        // Left arrow: re-shows the right arrow, steps back one page, then sets the title for the
        // new position. For example, going from 2 to 1 hides the left arrow and sets the first
        // step's title. Positions outside 1 to 4 match no branch and leave the title unchanged.
        rootView.findViewById<ImageView>(ViewIds.banner_left).setOnClickListener {
            rootView.findViewById<ImageView>(ViewIds.banner_right).visibility = View.VISIBLE
            rootView.findViewById<Banner>(ViewIds.banner).apply {
                this.currentItem = this.currentItem - 1
                // The viewPager is set to the value just stored in the banner, so the `when` below
                // reads the same position the pager now shows.
                this.viewPager.currentItem = this.currentItem
            }
            when (rootView.findViewById<Banner>(ViewIds.banner).currentItem) {
                1 -> {
                    rootView.findViewById<ImageView>(ViewIds.banner_left).visibility = View.GONE
                    rootView.findViewById<TextView>(ViewIds.banner_title).text = "游戏操作设置"
                }
                2 -> {
                    rootView.findViewById<TextView>(ViewIds.banner_title).text = "布局重置设置"
                }
                3 -> {
                    rootView.findViewById<TextView>(ViewIds.banner_title).text = "载具设置"
                }
                4 -> {
                    rootView.findViewById<TextView>(ViewIds.banner_title).text = "灵敏度设置"
                }
            }
            Logger.log("current", "current position is ${rootView.findViewById<Banner>(ViewIds.banner).currentItem}")
        }

        // Right arrow: mirrors the left one. For example, going from 3 to 4 hides the right arrow
        // and sets the fourth step's title, while positions 1 to 3 only change the title.
        rootView.findViewById<ImageView>(ViewIds.banner_right).setOnClickListener {
            rootView.findViewById<ImageView>(ViewIds.banner_left).visibility = View.VISIBLE
            rootView.findViewById<Banner>(ViewIds.banner).apply {
                this.currentItem = this.currentItem + 1
                this.viewPager.currentItem = this.currentItem
            }
            when (rootView.findViewById<Banner>(ViewIds.banner).currentItem) {
                1 -> {
                    rootView.findViewById<TextView>(ViewIds.banner_title).text = "游戏操作设置"
                }
                2 -> {
                    rootView.findViewById<TextView>(ViewIds.banner_title).text = "布局重置设置"
                }
                3 -> {
                    rootView.findViewById<TextView>(ViewIds.banner_title).text = "载具设置"
                }
                4 -> {
                    rootView.findViewById<ImageView>(ViewIds.banner_right).visibility = View.GONE
                    rootView.findViewById<TextView>(ViewIds.banner_title).text = "灵敏度设置"
                }
            }
            Logger.log("current", "current position is ${rootView.findViewById<Banner>(ViewIds.banner).currentItem}")
        }
    }
}
