/*
 * Starts a firmware update on a Stage built for a different controller model. It waits until a
 * showing dialog has a progress text ending in "%", then checks that the controller received
 * command 0x81.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Nordic DFU model: asked to update, the controller restarts as "DfuTarg" and DFU starts. */
@RunWith(RobolectricTestRunner.class)
public class DfuUpdateTest {
    @Test
    public void dfuStartsOnTheUpdateTargetAndShowsItsProgress() throws Exception {
        Stage stage = new Stage("ZN-MC");
        stage.startUpdate();
        assertTrue(AppHost.runUntil(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // A missing or hidden dialog yields null, so the poll keeps going instead of failing
            // on a dialog from an earlier step.
            TextView progress = d == null || !d.isShowing() ? null : d.findViewById(R.id.tv_progress);
            return progress != null && progress.getText().toString().endsWith("%");
        }, 20000));
        assertTrue(stage.controller.got(0x81));
    }
}
