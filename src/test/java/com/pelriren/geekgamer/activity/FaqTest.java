/*
 * Opens the FAQ screen and checks that its content frame first holds the gamepad page, with a
 * built view. After the keyboard tab is tapped, it checks that the frame holds the
 * keyboard-and-mouse page instead.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.fragment.HandleFragment;
import com.pelriren.geekgamer.fragment.KeyboardAndMouseFragment;
import com.pelriren.geekgamer.global.R;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {
    @Test
    public void faqShowsTheGamepadPageThenTheKeyboardPage() throws Exception {
        GeekGamer.counter = 1;
        FragmentActivity faq = Robolectric.buildActivity(CommonQuestionActivity.class).setup().get();
        // The condition is never true, so this just runs the loop for 200 ms to let pending
        // fragment work finish; the false result is ignored.
        AppHost.runUntil(() -> false, 200);
        Fragment page = faq.getSupportFragmentManager().findFragmentById(R.id.fl_question_content);
        assertTrue(page instanceof HandleFragment && page.getView() != null);
        faq.findViewById(R.id.tv_question_keyboard).performClick();
        AppHost.runUntil(() -> false, 200);
        page = faq.getSupportFragmentManager().findFragmentById(R.id.fl_question_content);
        // Having a view shows the new page was really attached, not only created.
        assertTrue(page instanceof KeyboardAndMouseFragment && page.getView() != null);
    }
}
