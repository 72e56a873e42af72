/*
 * Shows a list of question and answer rows whose text and row count depend on the device maker
 * reported by the platform. onCreateView inflates one shared layout and stores it in rootView.
 * onActivityCreated then calls initData and initEvent, which both find their views through
 * rootView, so neither may run before the view is inflated. initData picks a branch from the
 * lowercased maker name, hides the rows that branch does not use and fills the rest from that
 * maker's string resources. initEvent wires each row so that a click shows or hides its answer
 * according to the row's MyShowView, and clicks on the row's container are routed to that
 * MyShowView.
 */
package com.pelriren.geekgamer.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.widget.MyShowView
import com.pelriren.geekgamer.global.R.id as ViewIds
import java.util.Locale

/**
 * The fragment keeps no state of its own except the inflated root view. Everything it shows comes
 * from Build.MANUFACTURER and string resources, so rebuilding the view always gives the same
 * result on the same device.
 */
class HandleFragment : Fragment(){

    companion object {
        /**
         * The first read of instance builds the fragment under a lock. Every later read, from any
         * thread, returns that same object. Callers that go through instance therefore share one
         * fragment, and its rootView always points to whichever view it inflated last.
         */
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { HandleFragment() }
    }

    /**
     * Set only in onCreateView. Reading it earlier throws UninitializedPropertyAccessException,
     * and every lookup in initData and initEvent goes through it.
     */
    private lateinit var rootView: View

    // Fills in the FAQ texts that match the device maker
    private fun initData(){
        // The maker name comes from the build properties of the device, not from anything the user
        // can change. The same branch is therefore taken every time the view is built on a given
        // device.
        val manufacturer = Build.MANUFACTURER
        // Lowercasing lets the exact-match branches accept any casing. For example, "HUAWEI"
        // becomes "huawei" and takes the first branch. The match is for the whole string, so a
        // value with extra words, or an empty string, matches no literal and goes to else.
        when (manufacturer.lowercase(Locale.getDefault())) {
            "huawei","honor" -> {
                // Huawei and Honor devices keep twelve rows. Rows thirteen and fourteen are set to
                // GONE, which means they take no space in the layout. Their text views are never
                // filled here, so they keep whatever the layout gives them, but they are not
                // shown.
                rootView.findViewById<RelativeLayout>(ViewIds.handle_container_fourteen).visibility = View.GONE
                rootView.findViewById<RelativeLayout>(ViewIds.handle_container_thirteen).visibility = View.GONE

                // Each hidden row has a separator view of its own that must be hidden with it. If
                // it were left visible, its line would stay in the layout after its row is gone.
                rootView.findViewById<View>(ViewIds.handle_line_fourteen).visibility = View.GONE
                rootView.findViewById<View>(ViewIds.handle_line_thirteen).visibility = View.GONE


                // Questions one to twelve are filled from the huawei_ strings. getString resolves
                // each one against the current configuration, so the text follows the device's
                // language resources with no extra code.
                rootView.findViewById<TextView>(ViewIds.handle_question_one).text = getString(R.string.huawei_handle_question_one)
                rootView.findViewById<TextView>(ViewIds.handle_question_two).text = getString(R.string.huawei_handle_question_two)
                rootView.findViewById<TextView>(ViewIds.handle_question_three).text = getString(R.string.huawei_handle_question_three)
                rootView.findViewById<TextView>(ViewIds.handle_question_four).text = getString(R.string.huawei_handle_question_four)
                rootView.findViewById<TextView>(ViewIds.handle_question_five).text = getString(R.string.huawei_handle_question_five)
                rootView.findViewById<TextView>(ViewIds.handle_question_six).text = getString(R.string.huawei_handle_question_six)
                rootView.findViewById<TextView>(ViewIds.handle_question_seven).text = getString(R.string.huawei_handle_question_seven)
                rootView.findViewById<TextView>(ViewIds.handle_question_eight).text = getString(R.string.huawei_handle_question_eight)
                rootView.findViewById<TextView>(ViewIds.handle_question_nine).text = getString(R.string.huawei_handle_question_nine)
                rootView.findViewById<TextView>(ViewIds.handle_question_ten).text = getString(R.string.huawei_handle_question_ten)
                rootView.findViewById<TextView>(ViewIds.handle_question_eleven).text = getString(R.string.huawei_handle_question_eleven)
                rootView.findViewById<TextView>(ViewIds.handle_question_twelve).text = getString(R.string.huawei_handle_question_twelve)

                // The eighth answer uses the view id handle_answer_eigth, while the string is
                // named ..._answer_eight. Both names must be used exactly as spelled here and in
                // the other branches, or the lookup will not resolve.
                rootView.findViewById<TextView>(ViewIds.handle_answer_one).text = getString(R.string.huawei_handle_answer_one)
                rootView.findViewById<TextView>(ViewIds.handle_answer_two).text = getString(R.string.huawei_handle_answer_two)
                rootView.findViewById<TextView>(ViewIds.handle_answer_three).text = getString(R.string.huawei_handle_answer_three)
                rootView.findViewById<TextView>(ViewIds.handle_answer_four).text = getString(R.string.huawei_handle_answer_four)
                rootView.findViewById<TextView>(ViewIds.handle_answer_five).text = getString(R.string.huawei_handle_answer_five)
                rootView.findViewById<TextView>(ViewIds.handle_answer_six).text = getString(R.string.huawei_handle_answer_six)
                rootView.findViewById<TextView>(ViewIds.handle_answer_seven).text = getString(R.string.huawei_handle_answer_seven)
                rootView.findViewById<TextView>(ViewIds.handle_answer_eigth).text = getString(R.string.huawei_handle_answer_eight)
                rootView.findViewById<TextView>(ViewIds.handle_answer_nine).text = getString(R.string.huawei_handle_answer_nine)
                rootView.findViewById<TextView>(ViewIds.handle_answer_ten).text = getString(R.string.huawei_handle_answer_ten)
                rootView.findViewById<TextView>(ViewIds.handle_answer_eleven).text = getString(R.string.huawei_handle_answer_eleven)
                rootView.findViewById<TextView>(ViewIds.handle_answer_twelve).text = getString(R.string.huawei_handle_answer_twelve)
            }
            "realme","oppo" -> {
                // Realme and Oppo share the oppo_ strings and have the same twelve-row shape as
                // the Huawei branch. For example, a maker value of "realme" lands here and shows
                // the Oppo text.
                rootView.findViewById<RelativeLayout>(ViewIds.handle_container_fourteen).visibility = View.GONE
                rootView.findViewById<RelativeLayout>(ViewIds.handle_container_thirteen).visibility = View.GONE

                // The separators for the two hidden rows are hidden as well, for the same reason
                // as in the Huawei branch.
                rootView.findViewById<View>(ViewIds.handle_line_fourteen).visibility = View.GONE
                rootView.findViewById<View>(ViewIds.handle_line_thirteen).visibility = View.GONE

                // This sets questions one to twelve. As in every branch, the question and answer
                // for a row are looked up by matching number suffixes, so row n shows question n
                // over answer n.
                rootView.findViewById<TextView>(ViewIds.handle_question_one).text = getString(R.string.oppo_handle_question_one)
                rootView.findViewById<TextView>(ViewIds.handle_question_two).text = getString(R.string.oppo_handle_question_two)
                rootView.findViewById<TextView>(ViewIds.handle_question_three).text = getString(R.string.oppo_handle_question_three)
                rootView.findViewById<TextView>(ViewIds.handle_question_four).text = getString(R.string.oppo_handle_question_four)
                rootView.findViewById<TextView>(ViewIds.handle_question_five).text = getString(R.string.oppo_handle_question_five)
                rootView.findViewById<TextView>(ViewIds.handle_question_six).text = getString(R.string.oppo_handle_question_six)
                rootView.findViewById<TextView>(ViewIds.handle_question_seven).text = getString(R.string.oppo_handle_question_seven)
                rootView.findViewById<TextView>(ViewIds.handle_question_eight).text = getString(R.string.oppo_handle_question_eight)
                rootView.findViewById<TextView>(ViewIds.handle_question_nine).text = getString(R.string.oppo_handle_question_nine)
                rootView.findViewById<TextView>(ViewIds.handle_question_ten).text = getString(R.string.oppo_handle_question_ten)
                rootView.findViewById<TextView>(ViewIds.handle_question_eleven).text = getString(R.string.oppo_handle_question_eleven)
                rootView.findViewById<TextView>(ViewIds.handle_question_twelve).text = getString(R.string.oppo_handle_question_twelve)

                // These are the Oppo answers for rows one to twelve. They are only shown once the
                // matching row is expanded through the listeners set in initEvent.
                rootView.findViewById<TextView>(ViewIds.handle_answer_one).text = getString(R.string.oppo_handle_answer_one)
                rootView.findViewById<TextView>(ViewIds.handle_answer_two).text = getString(R.string.oppo_handle_answer_two)
                rootView.findViewById<TextView>(ViewIds.handle_answer_three).text = getString(R.string.oppo_handle_answer_three)
                rootView.findViewById<TextView>(ViewIds.handle_answer_four).text = getString(R.string.oppo_handle_answer_four)
                rootView.findViewById<TextView>(ViewIds.handle_answer_five).text = getString(R.string.oppo_handle_answer_five)
                rootView.findViewById<TextView>(ViewIds.handle_answer_six).text = getString(R.string.oppo_handle_answer_six)
                rootView.findViewById<TextView>(ViewIds.handle_answer_seven).text = getString(R.string.oppo_handle_answer_seven)
                rootView.findViewById<TextView>(ViewIds.handle_answer_eigth).text = getString(R.string.oppo_handle_answer_eight)
                rootView.findViewById<TextView>(ViewIds.handle_answer_nine).text = getString(R.string.oppo_handle_answer_nine)
                rootView.findViewById<TextView>(ViewIds.handle_answer_ten).text = getString(R.string.oppo_handle_answer_ten)
                rootView.findViewById<TextView>(ViewIds.handle_answer_eleven).text = getString(R.string.oppo_handle_answer_eleven)
                rootView.findViewById<TextView>(ViewIds.handle_answer_twelve).text = getString(R.string.oppo_handle_answer_twelve)
            }
            "iqoo","vivo" -> {
                // iQOO and vivo share the vivo_ strings. Like the Huawei and Oppo branches, this
                // branch keeps twelve rows and hides rows thirteen and fourteen together with
                // their separators.
                rootView.findViewById<RelativeLayout>(ViewIds.handle_container_fourteen).visibility = View.GONE
                rootView.findViewById<RelativeLayout>(ViewIds.handle_container_thirteen).visibility = View.GONE

                rootView.findViewById<View>(ViewIds.handle_line_fourteen).visibility = View.GONE
                rootView.findViewById<View>(ViewIds.handle_line_thirteen).visibility = View.GONE

                // Vivo questions one to twelve go into the same view ids used by every other
                // branch. Only the string prefix changes between makers.
                rootView.findViewById<TextView>(ViewIds.handle_question_one).text = getString(R.string.vivo_handle_question_one)
                rootView.findViewById<TextView>(ViewIds.handle_question_two).text = getString(R.string.vivo_handle_question_two)
                rootView.findViewById<TextView>(ViewIds.handle_question_three).text = getString(R.string.vivo_handle_question_three)
                rootView.findViewById<TextView>(ViewIds.handle_question_four).text = getString(R.string.vivo_handle_question_four)
                rootView.findViewById<TextView>(ViewIds.handle_question_five).text = getString(R.string.vivo_handle_question_five)
                rootView.findViewById<TextView>(ViewIds.handle_question_six).text = getString(R.string.vivo_handle_question_six)
                rootView.findViewById<TextView>(ViewIds.handle_question_seven).text = getString(R.string.vivo_handle_question_seven)
                rootView.findViewById<TextView>(ViewIds.handle_question_eight).text = getString(R.string.vivo_handle_question_eight)
                rootView.findViewById<TextView>(ViewIds.handle_question_nine).text = getString(R.string.vivo_handle_question_nine)
                rootView.findViewById<TextView>(ViewIds.handle_question_ten).text = getString(R.string.vivo_handle_question_ten)
                rootView.findViewById<TextView>(ViewIds.handle_question_eleven).text = getString(R.string.vivo_handle_question_eleven)
                rootView.findViewById<TextView>(ViewIds.handle_question_twelve).text = getString(R.string.vivo_handle_question_twelve)

                // These are the Vivo answers for rows one to twelve. The eighth again goes into
                // handle_answer_eigth.
                rootView.findViewById<TextView>(ViewIds.handle_answer_one).text = getString(R.string.vivo_handle_answer_one)
                rootView.findViewById<TextView>(ViewIds.handle_answer_two).text = getString(R.string.vivo_handle_answer_two)
                rootView.findViewById<TextView>(ViewIds.handle_answer_three).text = getString(R.string.vivo_handle_answer_three)
                rootView.findViewById<TextView>(ViewIds.handle_answer_four).text = getString(R.string.vivo_handle_answer_four)
                rootView.findViewById<TextView>(ViewIds.handle_answer_five).text = getString(R.string.vivo_handle_answer_five)
                rootView.findViewById<TextView>(ViewIds.handle_answer_six).text = getString(R.string.vivo_handle_answer_six)
                rootView.findViewById<TextView>(ViewIds.handle_answer_seven).text = getString(R.string.vivo_handle_answer_seven)
                rootView.findViewById<TextView>(ViewIds.handle_answer_eigth).text = getString(R.string.vivo_handle_answer_eight)
                rootView.findViewById<TextView>(ViewIds.handle_answer_nine).text = getString(R.string.vivo_handle_answer_nine)
                rootView.findViewById<TextView>(ViewIds.handle_answer_ten).text = getString(R.string.vivo_handle_answer_ten)
                rootView.findViewById<TextView>(ViewIds.handle_answer_eleven).text = getString(R.string.vivo_handle_answer_eleven)
                rootView.findViewById<TextView>(ViewIds.handle_answer_twelve).text = getString(R.string.vivo_handle_answer_twelve)
            }
            "blackshark", "xiaomi","redmi" -> {
                // Black Shark, Xiaomi and Redmi form the only branch that hides nothing. All
                // fourteen rows stay visible, and this is the only branch that sets text on rows
                // thirteen and fourteen.
                rootView.findViewById<TextView>(ViewIds.handle_question_one).text = getString(R.string.xiaomi_handle_question_one)
                rootView.findViewById<TextView>(ViewIds.handle_question_two).text = getString(R.string.xiaomi_handle_question_two)
                rootView.findViewById<TextView>(ViewIds.handle_question_three).text = getString(R.string.xiaomi_handle_question_three)
                rootView.findViewById<TextView>(ViewIds.handle_question_four).text = getString(R.string.xiaomi_handle_question_four)
                rootView.findViewById<TextView>(ViewIds.handle_question_five).text = getString(R.string.xiaomi_handle_question_five)
                rootView.findViewById<TextView>(ViewIds.handle_question_six).text = getString(R.string.xiaomi_handle_question_six)
                rootView.findViewById<TextView>(ViewIds.handle_question_seven).text = getString(R.string.xiaomi_handle_question_seven)
                rootView.findViewById<TextView>(ViewIds.handle_question_eight).text = getString(R.string.xiaomi_handle_question_eight)
                rootView.findViewById<TextView>(ViewIds.handle_question_nine).text = getString(R.string.xiaomi_handle_question_nine)
                rootView.findViewById<TextView>(ViewIds.handle_question_ten).text = getString(R.string.xiaomi_handle_question_ten)
                rootView.findViewById<TextView>(ViewIds.handle_question_eleven).text = getString(R.string.xiaomi_handle_question_eleven)
                rootView.findViewById<TextView>(ViewIds.handle_question_twelve).text = getString(R.string.xiaomi_handle_question_twelve)
                rootView.findViewById<TextView>(ViewIds.handle_question_thirteen).text = getString(R.string.xiaomi_handle_question_three)
                // Row fourteen is filled here and nowhere else. In every other branch its
                // container is GONE.
                rootView.findViewById<TextView>(ViewIds.handle_question_fourteen).text = getString(R.string.xiaomi_handle_question_fourteen)

                // The answers follow the same order as the questions, one to fourteen, all from
                // the xiaomi_ strings.
                rootView.findViewById<TextView>(ViewIds.handle_answer_one).text = getString(R.string.xiaomi_handle_answer_one)
                rootView.findViewById<TextView>(ViewIds.handle_answer_two).text = getString(R.string.xiaomi_handle_answer_two)
                rootView.findViewById<TextView>(ViewIds.handle_answer_three).text = getString(R.string.xiaomi_handle_answer_three)
                rootView.findViewById<TextView>(ViewIds.handle_answer_four).text = getString(R.string.xiaomi_handle_answer_four)
                rootView.findViewById<TextView>(ViewIds.handle_answer_five).text = getString(R.string.xiaomi_handle_answer_five)
                rootView.findViewById<TextView>(ViewIds.handle_answer_six).text = getString(R.string.xiaomi_handle_answer_six)
                rootView.findViewById<TextView>(ViewIds.handle_answer_seven).text = getString(R.string.xiaomi_handle_answer_seven)
                rootView.findViewById<TextView>(ViewIds.handle_answer_eigth).text = getString(R.string.xiaomi_handle_answer_eight)
                rootView.findViewById<TextView>(ViewIds.handle_answer_nine).text = getString(R.string.xiaomi_handle_answer_nine)
                rootView.findViewById<TextView>(ViewIds.handle_answer_ten).text = getString(R.string.xiaomi_handle_answer_ten)
                rootView.findViewById<TextView>(ViewIds.handle_answer_eleven).text = getString(R.string.xiaomi_handle_answer_eleven)
                rootView.findViewById<TextView>(ViewIds.handle_answer_twelve).text = getString(R.string.xiaomi_handle_answer_twelve)
                // Answers thirteen and fourteen are set only in this branch. Elsewhere these views
                // keep the text they have in the layout.
                rootView.findViewById<TextView>(ViewIds.handle_answer_thirteen).text = getString(R.string.xiaomi_handle_answer_thirteen)
                rootView.findViewById<TextView>(ViewIds.handle_answer_fourteen).text = getString(R.string.xiaomi_handle_answer_fourteen)
            }
            else -> {
                // Any other maker, including an empty or unknown value, falls back to the common_
                // strings. This branch has the fewest rows: rows twelve to fourteen are hidden, so
                // eleven remain.
                rootView.findViewById<RelativeLayout>(ViewIds.handle_container_fourteen).visibility = View.GONE
                rootView.findViewById<RelativeLayout>(ViewIds.handle_container_thirteen).visibility = View.GONE
                rootView.findViewById<RelativeLayout>(ViewIds.handle_container_twelve).visibility = View.GONE

                rootView.findViewById<View>(ViewIds.handle_line_fourteen).visibility = View.GONE
                rootView.findViewById<View>(ViewIds.handle_line_thirteen).visibility = View.GONE
                // Line twelve is hidden here too, because row twelve is dropped only in this
                // branch.
                rootView.findViewById<View>(ViewIds.handle_line_twelve).visibility = View.GONE


                // This sets common questions one to eleven. Row twelve's views are left untouched,
                // because their container was just set to GONE.
                rootView.findViewById<TextView>(ViewIds.handle_question_one).text = getString(R.string.common_handle_question_one)
                rootView.findViewById<TextView>(ViewIds.handle_question_two).text = getString(R.string.common_handle_question_two)
                rootView.findViewById<TextView>(ViewIds.handle_question_three).text = getString(R.string.common_handle_question_three)
                rootView.findViewById<TextView>(ViewIds.handle_question_four).text = getString(R.string.common_handle_question_four)
                rootView.findViewById<TextView>(ViewIds.handle_question_five).text = getString(R.string.common_handle_question_five)
                rootView.findViewById<TextView>(ViewIds.handle_question_six).text = getString(R.string.common_handle_question_six)
                rootView.findViewById<TextView>(ViewIds.handle_question_seven).text = getString(R.string.common_handle_question_seven)
                rootView.findViewById<TextView>(ViewIds.handle_question_eight).text = getString(R.string.common_handle_question_eight)
                rootView.findViewById<TextView>(ViewIds.handle_question_nine).text = getString(R.string.common_handle_question_nine)
                rootView.findViewById<TextView>(ViewIds.handle_question_ten).text = getString(R.string.common_handle_question_ten)
                rootView.findViewById<TextView>(ViewIds.handle_question_eleven).text = getString(R.string.common_handle_question_eleven)

                // These are common answers one to eleven, matching the eleven visible questions.
                rootView.findViewById<TextView>(ViewIds.handle_answer_one).text = getString(R.string.common_handle_answer_one)
                rootView.findViewById<TextView>(ViewIds.handle_answer_two).text = getString(R.string.common_handle_answer_two)
                rootView.findViewById<TextView>(ViewIds.handle_answer_three).text = getString(R.string.common_handle_answer_three)
                rootView.findViewById<TextView>(ViewIds.handle_answer_four).text = getString(R.string.common_handle_answer_four)
                rootView.findViewById<TextView>(ViewIds.handle_answer_five).text = getString(R.string.common_handle_answer_five)
                rootView.findViewById<TextView>(ViewIds.handle_answer_six).text = getString(R.string.common_handle_answer_six)
                rootView.findViewById<TextView>(ViewIds.handle_answer_seven).text = getString(R.string.common_handle_answer_seven)
                rootView.findViewById<TextView>(ViewIds.handle_answer_eigth).text = getString(R.string.common_handle_answer_eight)
                rootView.findViewById<TextView>(ViewIds.handle_answer_nine).text = getString(R.string.common_handle_answer_nine)
                rootView.findViewById<TextView>(ViewIds.handle_answer_ten).text = getString(R.string.common_handle_answer_ten)
                rootView.findViewById<TextView>(ViewIds.handle_answer_eleven).text = getString(R.string.common_handle_answer_eleven)
            }
        }
    }

    /**
     * initEvent wires fourteen rows on two layers. Each MyShowView gets a listener that sets its
     * answer's visibility, and each row container passes its own clicks on to that MyShowView.
     * Listeners are set for all fourteen rows whatever branch initData took.
     */
    private fun initEvent(){
        // The listener reads isExpanded at the moment it runs and shows the answer only when that
        // value is true, otherwise it sets the answer to GONE. Whether MyShowView changes
        // isExpanded before this listener runs is up to that class. Both views are looked up again
        // on each click instead of being kept in fields.
        rootView.findViewById<MyShowView>(ViewIds.show_one).setOnClickListener { rootView.findViewById<TextView>(ViewIds.handle_answer_one).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_one).isExpanded) View.VISIBLE else View.GONE }

        rootView.findViewById<MyShowView>(ViewIds.show_two).setOnClickListener { rootView.findViewById<TextView>(ViewIds.handle_answer_two).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_two).isExpanded) View.VISIBLE else View.GONE }

        rootView.findViewById<MyShowView>(ViewIds.show_three).setOnClickListener { rootView.findViewById<TextView>(ViewIds.handle_answer_three).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_three).isExpanded) View.VISIBLE else View.GONE }

        rootView.findViewById<MyShowView>(ViewIds.show_four).setOnClickListener { rootView.findViewById<TextView>(ViewIds.handle_answer_four).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_four).isExpanded) View.VISIBLE else View.GONE }

        rootView.findViewById<MyShowView>(ViewIds.show_five).setOnClickListener { rootView.findViewById<TextView>(ViewIds.handle_answer_five).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_five).isExpanded) View.VISIBLE else View.GONE }

        rootView.findViewById<MyShowView>(ViewIds.show_six).setOnClickListener { rootView.findViewById<TextView>(ViewIds.handle_answer_six).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_six).isExpanded) View.VISIBLE else View.GONE }

        rootView.findViewById<MyShowView>(ViewIds.show_seven).setOnClickListener { rootView.findViewById<TextView>(ViewIds.handle_answer_seven).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_seven).isExpanded) View.VISIBLE else View.GONE }

        // The eighth toggle and answer use the ids show_eigth and handle_answer_eigth. Any rename
        // has to change the layout ids too.
        rootView.findViewById<MyShowView>(ViewIds.show_eigth).setOnClickListener { rootView.findViewById<TextView>(ViewIds.handle_answer_eigth).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_eigth).isExpanded) View.VISIBLE else View.GONE }

        rootView.findViewById<MyShowView>(ViewIds.show_nine).setOnClickListener { rootView.findViewById<TextView>(ViewIds.handle_answer_nine).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_nine).isExpanded) View.VISIBLE else View.GONE }

        rootView.findViewById<MyShowView>(ViewIds.show_ten).setOnClickListener { rootView.findViewById<TextView>(ViewIds.handle_answer_ten).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_ten).isExpanded) View.VISIBLE else View.GONE }

        rootView.findViewById<MyShowView>(ViewIds.show_eleven).setOnClickListener { rootView.findViewById<TextView>(ViewIds.handle_answer_eleven).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_eleven).isExpanded) View.VISIBLE else View.GONE }

        rootView.findViewById<MyShowView>(ViewIds.show_twelve).setOnClickListener {  rootView.findViewById<TextView>(ViewIds.handle_answer_twelve).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_twelve).isExpanded) View.VISIBLE else View.GONE }

        // Rows thirteen and fourteen get listeners for every maker. When initData has made their
        // containers GONE, those views receive no touches, so these listeners do nothing on
        // screen.
        rootView.findViewById<MyShowView>(ViewIds.show_thirteen).setOnClickListener {  rootView.findViewById<TextView>(ViewIds.handle_answer_thirteen).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_thirteen).isExpanded) View.VISIBLE else View.GONE }

        rootView.findViewById<MyShowView>(ViewIds.show_fourteen).setOnClickListener {  rootView.findViewById<TextView>(ViewIds.handle_answer_fourteen).visibility = if(rootView.findViewById<MyShowView>(ViewIds.show_fourteen).isExpanded) View.VISIBLE else View.GONE }

        // A tap anywhere on a row container calls performClick on that row's MyShowView. This runs
        // the click listener set above, so tapping the row and tapping the toggle give the same
        // result.
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_one).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_one).performClick() }
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_two).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_two).performClick() }
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_three).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_three).performClick() }
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_four).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_four).performClick() }
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_five).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_five).performClick() }
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_six).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_six).performClick() }
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_seven).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_seven).performClick() }
        // Container eight is mapped to show_eigth. Each container must point to the MyShowView
        // with the same number, or one row would open another row's answer.
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_eight).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_eigth).performClick() }
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_nine).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_nine).performClick() }
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_ten).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_ten).performClick() }
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_eleven).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_eleven).performClick() }
        // In the fallback branch, container twelve is GONE, so this listener can only run on
        // devices that keep twelve or more rows.
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_twelve).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_twelve).performClick() }
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_thirteen).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_thirteen).performClick() }
        rootView.findViewById<RelativeLayout>(ViewIds.handle_container_fourteen).setOnClickListener {rootView.findViewById<MyShowView>(ViewIds.show_fourteen).performClick() }
    }
    /**
     * onActivityCreated runs after onCreateView has returned, which is why rootView is set by the
     * time the two setup calls below use it. Both calls run again each time the view is recreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initData touches only text and visibility, while initEvent touches only click listeners,
        // so neither call depends on the other having run first. Both depend only on rootView
        // being inflated.
        initData()
        initEvent()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every maker uses the same layout, and per-maker differences come only from initData.
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself. Attaching it here as well would give the view a parent twice and
        // throw.
        rootView = inflater.inflate(R.layout.fragment_devices_handle_common, container, false)
        // The inflated view is stored before it is returned, so later lifecycle calls can reach it
        // through rootView. A non-null view is always returned.
        return rootView
    }
}
