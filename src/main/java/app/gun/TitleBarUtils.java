/*
 * Fills the shared title bar of an activity whose layout contains the common title and back views:
 * it sets the title text and either makes the back arrow finish the activity or removes the arrow.
 */
package app.gun;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriren.geekgamer.global.R;

public class TitleBarUtils {

    public static void setupTitleBar(Activity activity, String title, boolean visible) {
        TextView titleView = (TextView) activity.findViewById(R.id.tv_common_titlebar_title);
        titleView.setText(title);
        ImageView backView = (ImageView) activity.findViewById(R.id.iv_common_titlebar_back);
        // When hidden, the arrow is set to GONE and gets no listener, so it takes no layout space.
        if (visible) {
            backView.setOnClickListener(v -> finishActivity(activity, v));
        } else {
            backView.setVisibility(View.GONE);
        }

    }

    private static void finishActivity(Activity activity, View v) {
        activity.finish();
    }

}
