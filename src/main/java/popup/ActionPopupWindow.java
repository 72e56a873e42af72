package popup;

import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup of action buttons: the views of the given ids report their clicks to one listener.
 */
public class ActionPopupWindow extends PopupWindow {
    private final View content;
    private final int[] ids;

    public ActionPopupWindow(View content, int[] ids, int width, int height, boolean focusable) {
        super(content, width, height, focusable);
        this.content = content;
        this.ids = ids;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        for (int id : ids) {
            content.findViewById(id).setOnClickListener(listener);
        }
    }
}
