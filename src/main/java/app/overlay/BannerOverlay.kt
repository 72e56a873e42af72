/*
 * Shows a full-screen overlay window from a Service that walks the user through four steps, with
 * left and right arrows to page and buttons to dismiss. The constructor inflates the layout,
 * builds the window parameters and wires the click handlers. showBanner then sets up the views for
 * the current playMode, and showWithDelay adds the window one second later. The arrow handlers
 * move the Banner and its inner ViewPager together and update the title and button visibility. The
 * dismiss handlers save the remind choice, remove the window, and push a status refresh and config
 * write to connected devices.
 */
package app.overlay

import android.app.Service
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import config.AppConfig
import config.SettingsStore
import app.gun.BannerImageLoader
import com.pelriren.geekgamer.global.R.id as ViewIds
import com.pelriren.geekgamer.application.GeekGamer
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.widget.banner.Banner

class BannerOverlay(private val service: Service) {

    /**
     * Used both to add rootView in addViewSafely and to remove it in removeOverlay.
     */
    private val windowManager: WindowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Assigned once in setupWindow; setupListeners and every handler read it, so it must be set
     * before any of them run.
     */
    private lateinit var rootView: RelativeLayout
    private lateinit var layoutParams: WindowManager.LayoutParams
    /**
     * Handed to the Banner as its titles; the visible banner_title text comes from string
     * resources set by the handlers instead.
     */
    private val bannerTitles = arrayListOf("one", "two", "three", "four")
    /**
     * Ordered step one to four; the handlers number these pages 1 to 4 through the Banner's
     * currentItem.
     */
    private val bannerImages = arrayListOf(R.mipmap.banner_step_one, R.mipmap.banner_step_two, R.mipmap.banner_step_three, R.mipmap.banner_step_four)

    init {
        // Order matters: setupListeners looks up views in rootView, which only exists after
        // setupWindow has run.
        setupWindow()
        setupListeners()
    }

    private fun setupWindow() {
        val layoutInflater = LayoutInflater.from(service)
        // Inflated with no parent, so the root's size and position come from layoutParams when the
        // view is added to the window.
        rootView = layoutInflater.inflate(R.layout.fragment_banner, null) as RelativeLayout

        layoutParams = WindowManager.LayoutParams().apply {
            GeekGamer.addNotchFlag(this)
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            gravity = Gravity.TOP or Gravity.LEFT
            format = PixelFormat.RGBA_8888

            // 处理 Android 9.0+ 的刘海屏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowLayoutUtils.setCutoutMode(
                    this,
                    1
                )
            }

            // 处理不同 Android 版本的悬浮窗类型
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, apps may only add overlay windows of this type; the older type is
                // used on earlier versions.
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
            }

            // FLAG_NOT_FOCUSABLE leaves key input with the window behind, and
            // FLAG_WATCH_OUTSIDE_TOUCH delivers touches outside this window as ACTION_OUTSIDE
            // events.
            flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                    or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
    }

    /**
     * Steps back one page, for example from 3 to 2, which sets the title to step two. Leaving the
     * last step always brings back the right arrow and break and hides boot.
     */
    private fun onLeftClick(view: View) {
        rootView.findViewById<ImageView>(ViewIds.banner_right).visibility = View.VISIBLE
        rootView.findViewById<Button>(ViewIds.banner_boot).visibility = View.GONE
        rootView.findViewById<TextView>(ViewIds.banner_break).visibility = View.VISIBLE
        // The Banner's item is changed first, and the ViewPager is then copied from it so both
        // stay on the same page.
        rootView.findViewById<Banner>(ViewIds.banner).currentItem = rootView.findViewById<Banner>(ViewIds.banner).currentItem-1
        rootView.findViewById<Banner>(ViewIds.banner).viewPager.currentItem = rootView.findViewById<Banner>(ViewIds.banner).currentItem

        when (rootView.findViewById<Banner>(ViewIds.banner).currentItem) {
            // Step 1 is the first step, so the left arrow is hidden and the user cannot page below
            // it.
            1 -> {
                rootView.findViewById<ImageView>(ViewIds.banner_left).visibility = View.GONE
                rootView.findViewById<TextView>(ViewIds.banner_title).text = service.getString(R.string.banner_step_one)
            }
            2 -> rootView.findViewById<TextView>(ViewIds.banner_title).text = service.getString(R.string.banner_step_two)
            3 -> rootView.findViewById<TextView>(ViewIds.banner_title).text = service.getString(R.string.banner_step_three)
            4 -> rootView.findViewById<TextView>(ViewIds.banner_title).text = service.getString(R.string.banner_step_four)
        }
    }

    /**
     * Steps forward one page; the left arrow is shown again because any page after the first has a
     * previous step.
     */
    private fun onRightClick(view: View) {
        rootView.findViewById<ImageView>(ViewIds.banner_left).visibility = View.VISIBLE
        rootView.findViewById<Banner>(ViewIds.banner).currentItem = rootView.findViewById<Banner>(ViewIds.banner).currentItem+1
        rootView.findViewById<Banner>(ViewIds.banner).viewPager.currentItem = rootView.findViewById<Banner>(ViewIds.banner).currentItem

        when (rootView.findViewById<Banner>(ViewIds.banner).currentItem) {
            1 -> rootView.findViewById<TextView>(ViewIds.banner_title).text = service.getString(R.string.banner_step_one)
            2 -> rootView.findViewById<TextView>(ViewIds.banner_title).text = service.getString(R.string.banner_step_two)
            3 -> rootView.findViewById<TextView>(ViewIds.banner_title).text = service.getString(R.string.banner_step_three)
            // On the last step, forward paging and break are replaced by the boot button, so boot
            // is the only exit offered there.
            4 -> {
                rootView.findViewById<ImageView>(ViewIds.banner_right).visibility = View.GONE
                rootView.findViewById<TextView>(ViewIds.banner_break).visibility = View.GONE
                rootView.findViewById<Button>(ViewIds.banner_boot).visibility = View.VISIBLE
                rootView.findViewById<TextView>(ViewIds.banner_title).text = service.getString(R.string.banner_step_four)
            }
        }
    }

    /**
     * Stores the inverse of the remind checkbox under a key per play mode: with playMode 2 and the
     * box ticked, false is saved under banner_first_boot2. The window is then removed, and config
     * is written to each connected transport.
     */
    private fun onBootClick(view: View) {
        val editor = SettingsStore.getInstance("ini", service)
        editor.putBoolean("banner_first_boot${AppConfig.playMode.toInt()}", !rootView.findViewById<AppCompatCheckBox>(ViewIds.banner_remind).isChecked)
        removeOverlay()
        GeekGamer.instance.floatViewService.floatMenuManager.scheduleStatusRefresh(0)
        // BLE and USB are checked separately, so when both are connected, both receive the config
        // write.
        if (AppConfig.bleConnected) GeekGamer.instance.blueToothService.writeUseConfig(GeekGamer.instance.floatViewService, 0)
        if (AppConfig.usbConnected) GeekGamer.instance.usbService.writeUseConfig(GeekGamer.instance.floatViewService, 0)
    }

    /**
     * Performs the same steps as onBootClick; break is offered on the earlier steps and boot on
     * the last step or in single-image mode.
     */
    private fun onBreakClick(view: View) {
        val editor = SettingsStore.getInstance("ini", service)
        editor.putBoolean("banner_first_boot${AppConfig.playMode.toInt()}", !rootView.findViewById<AppCompatCheckBox>(ViewIds.banner_remind).isChecked)
        removeOverlay()
        GeekGamer.instance.floatViewService.floatMenuManager.scheduleStatusRefresh(0)
        if (AppConfig.bleConnected) GeekGamer.instance.blueToothService.writeUseConfig(GeekGamer.instance.floatViewService, 0)
        if (AppConfig.usbConnected) GeekGamer.instance.usbService.writeUseConfig(GeekGamer.instance.floatViewService, 0)
    }

    /**
     * Any exception from addView, such as the view already being attached, is only printed, so
     * showing the overlay can fail silently.
     */
    private fun addViewSafely() {
        try {
            windowManager.addView(rootView, layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Public so the owner can dismiss the overlay; the boot and break handlers also call it.
     */
    fun removeOverlay() {
        try {
            windowManager.removeView(rootView)
        } catch (e: Exception) {
            // the view may not be attached; nothing to remove
        }
    }

    /**
     * Modes 0, 1 and 2 show the paged Banner starting at step one. Any other mode, for example 3,
     * shows only the single step-four image with the boot button.
     */
    fun showBanner() {
        when (AppConfig.playMode.toInt()) {
            0, 1, 2 -> {
                // Page 1 matches the step-one numbering that the arrow handlers rely on.
                rootView.findViewById<Banner>(ViewIds.banner).viewPager.currentItem = 1
                rootView.findViewById<ImageView>(ViewIds.banner_image_single).visibility = View.GONE
                rootView.findViewById<ImageView>(ViewIds.banner_left).visibility = View.GONE
                rootView.findViewById<Button>(ViewIds.banner_boot).visibility = View.GONE
                rootView.findViewById<ImageView>(ViewIds.banner_right).visibility = View.VISIBLE
                rootView.findViewById<TextView>(ViewIds.banner_break).visibility = View.VISIBLE
                rootView.findViewById<TextView>(ViewIds.banner_title).text = service.getString(R.string.banner_step_one)
                rootView.findViewById<Banner>(ViewIds.banner).apply {
                    visibility = View.VISIBLE
                    setBannerTitles(bannerTitles)
                    // Swipe paging is turned off so only the arrows change the page, keeping the
                    // title and buttons in step with it.
                    setViewPagerIsScroll(false)
                    setImages(bannerImages).setImageLoader(BannerImageLoader()).start()
                    // Called after start so the pages do not advance on their own.
                    stopAutoPlay()
                }
            }
            else -> {
                rootView.findViewById<Banner>(ViewIds.banner).visibility = View.GONE
                rootView.findViewById<ImageView>(ViewIds.banner_image_single).visibility = View.VISIBLE
                rootView.findViewById<Button>(ViewIds.banner_boot).visibility = View.VISIBLE
                rootView.findViewById<TextView>(ViewIds.banner_break).visibility = View.GONE
                rootView.findViewById<ImageView>(ViewIds.banner_left).visibility = View.GONE
                rootView.findViewById<ImageView>(ViewIds.banner_right).visibility = View.GONE
                rootView.findViewById<TextView>(ViewIds.banner_title).text = service.getString(R.string.banner_step_four)
                rootView.findViewById<ImageView>(ViewIds.banner_image_single).setImageDrawable(ContextCompat.getDrawable(service, R.mipmap.banner_step_four))
            }
        }
    }

    /**
     * Called from init; calling it again only replaces the same four listeners.
     */
    fun setupListeners() {
        rootView.findViewById<ImageView>(ViewIds.banner_left).setOnClickListener { onLeftClick(it) }
        rootView.findViewById<ImageView>(ViewIds.banner_right).setOnClickListener { onRightClick(it) }
        rootView.findViewById<Button>(ViewIds.banner_boot).setOnClickListener { onBootClick(it) }
        rootView.findViewById<TextView>(ViewIds.banner_break).setOnClickListener { onBreakClick(it) }
    }

    /**
     * The posted add is not kept or cancelled, so a removeOverlay call made within the second does
     * not stop the window from appearing afterwards.
     */
    fun showWithDelay() {
        Handler(Looper.getMainLooper()).postDelayed({
            addViewSafely()
        }, 1000)
    }
}
