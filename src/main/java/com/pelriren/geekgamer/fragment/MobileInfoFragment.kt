/*
 * Shows a non-cancelable, untitled prompt dialog with two controls. The enter button starts
 * MobileInfoActivity and then dismisses the dialog, and the exit image only dismisses it. onCreate
 * sets the style, and onCreateView adjusts the dialog and inflates the layout.
 */
package com.pelriren.geekgamer.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.pelriren.geekgamer.activity.MobileInfoActivity
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.global.R.id as ViewIds

class MobileInfoFragment : DialogFragment() {

    private val DEFAULT_DIM = 0.2f

    private val layoutRes: Int
        get() = R.layout.fragment_request_permission

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CenterDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The local named window holds the Dialog. All setup inside is skipped if the fragment has
        // no dialog.
        val window = dialog
        if (window != null) {
            if (dialog!!.window != null) {
                dialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
            }
            dialog!!.setCanceledOnTouchOutside(false)
            // Together with the line above, this stops both outside touches and the back key from
            // closing the dialog, leaving the two buttons as its way out.
            isCancelable = false
        }
        val view = inflater.inflate(layoutRes, container, false)
        val enter: Button = view.findViewById(ViewIds.mobile_permission_enter)
        // The activity is started before the dismiss call, using the fragment's host activity as
        // the Intent context.
        enter.setOnClickListener { _ ->
            startActivity(Intent(activity, MobileInfoActivity::class.java))
            dialog?.dismiss()
        }
        val exit: ImageView = view.findViewById(ViewIds.mobile_permission_exit)
        exit.setOnClickListener { _ ->
            dialog?.dismiss()
        }
        return view
    }
}
