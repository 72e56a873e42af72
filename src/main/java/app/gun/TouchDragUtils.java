/*
 * Lets views be dragged with a finger inside the screen bounds and keeps the two registered weapon
 * views from sliding over each other. The drag start and the view to avoid are kept in static
 * fields that ACTION_DOWN sets and ACTION_MOVE reads, so only one drag is tracked at a time across
 * all views.
 */
package app.gun;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import c3.Logger;
import config.AppConfig;

public class TouchDragUtils {
    /**
     * Position of the view and raw touch point at the last ACTION_DOWN; each move is measured from
     * these.
     */
    private static float viewStartX;
    private static float viewStartY;
    private static float touchDownX;
    private static float touchDownY;
    private static View weapon1View;
    private static View weapon2View;
    /**
     * The other weapon view while a weapon is being dragged, or null for any other view.
     */
    private static View overlapView;

    /**
     * Both rectangles are given the same width and height. Example: view at x 0 with width 100 and
     * x = 50 gives l1 0 < l2 50, and 50 is not past r1 100, so the horizontal test passes; shared
     * edges also count as overlap.
     */
    public static boolean overlaps(View view, int x, int y, int width, int height){
        int l1 = (int) view.getX();
        int t1 = (int) view.getY();
        int l2 = x;
        int t2 = y;
        int r1 = l1 + width;
        int b1 = t1 + height;
        int r2 = l2 + width;
        int b2 = t2 + height;
        if(l1 < l2) {
            //只需判断(l2,t2)是否在矩形1(实际最大不会超过(r1,b1))内,不需要判断象限,其他象限的情况同理.

            if(l2 > r1) return false;
        } else {
            if(l1 > r2) return false;
        }
        if(t1 < t2) {
            if(t2 > b1) return false;
        } else {
            if(t1 > b2) return false;
        }

        return true;
    }

    private static boolean onTouchDrag(View v, MotionEvent event){
        return handleTouchDrag(v, event, AppConfig.screenWidth, AppConfig.screenHeight);
    }

    /**
     * 设置触摸拖动事件
     * @param view
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setTouchDrag(View view){
        // handleTouchDrag always returns true, so the view consumes every touch event, and clicks
        // on it won't fire.
        view.setOnTouchListener((v, event)->TouchDragUtils.onTouchDrag(v, event));
    }

    public static void setWeaponView(View view, int player){
        // Player 0 sets the first weapon view; any other value sets the second.
        if(player == 0){
            weapon1View = view;
        }else{
            weapon2View = view;
        }
    }

    /**
     * 处理darg事件
     * @param view 被操作的view
     * @param event MotionEvent
     * @param screenWidth 屏幕宽
     * @param screenHeight 屏幕高
     * @return
     */
    public static Boolean handleTouchDrag(View view, MotionEvent event, int screenWidth, int screenHeight){
        // A null view or event is reported as handled without any change.
        if(view == null){
            return true;
        }
        if(event == null){
            return true;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Moving right: if the new spot would overlap the other weapon and the dragged
                // view starts on its left, it is moved to sit flush against that weapon's left
                // edge.
                if(event.getRawX() > touchDownX){
                    int _left = (int) (viewStartX + (event.getRawX() - touchDownX));
                    if(TouchDragUtils.overlapView != null){
                        if(TouchDragUtils.overlaps(TouchDragUtils.overlapView, _left,(int) view.getY(),
                            view.getWidth(), view.getHeight()
                        )){
                            Logger.debug("TouchDragUtils", "touchDrag: Overlap, just break.");
                            if(view.getX() < TouchDragUtils.overlapView.getX()) {
                                _left = (int) TouchDragUtils.overlapView.getX() - view.getWidth();
                            }
                        }
                    }
                    // A move that would push the right edge to or past screenWidth is skipped, so
                    // the view stays where it was.
                    if ( _left + view.getWidth() < screenWidth) {
                        view.setX(_left);
                    }
                }else {
                    int _left = (int) (viewStartX - (touchDownX - event.getRawX()));
                    if(TouchDragUtils.overlapView != null){
                        if(TouchDragUtils.overlaps(TouchDragUtils.overlapView, _left, (int) view.getY(),
                            view.getWidth(), view.getHeight()
                        )){
                            Logger.debug("TouchDragUtils", "touchDrag: Overlap, just break.");
                            // Moving left: from the right side of the other weapon, the view stops
                            // at that weapon's x plus the dragged view's own width.
                            if(view.getX() > TouchDragUtils.overlapView.getX()) {
                                _left = (int) TouchDragUtils.overlapView.getX() + view.getWidth();
                            }
                        }
                    }
                    // Left and up moves are applied only to a positive coordinate, so the view
                    // never reaches x or y 0 through a move.
                    if (_left > 0) {
                        view.setX(_left);
                    }
                }
                if(event.getRawY() > touchDownY){
                    int _top = (int) (viewStartY + (event.getRawY() - touchDownY));
                    if ( _top + view.getHeight() < screenHeight) {
                        view.setY(_top);
                    }
                }else {
                    int _top = (int) (viewStartY - (touchDownY - event.getRawY()));
                    if (_top > 0) {
                        view.setY(_top);
                    }
                }
            // ACTION_MOVE has no break and falls into this case, so the nudge off 0 also runs
            // after each move, not just on release.
            case MotionEvent.ACTION_UP:
                if (view.getX() <= 0) {
                    view.setX(1);
                }

                if (view.getY() <= 0) {
                    view.setY(1);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                viewStartX = view.getX();
                viewStartY = view.getY();
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                // Both weapon views must be registered through setWeaponView before the first
                // touch-down, since their ids are read here.
                if(view.getId() == weapon1View.getId()) {
                    Logger.debug("TouchDragUtils", "touchDrag: Weapon1 touchDrag.");
                    TouchDragUtils.overlapView = weapon2View;
                }else if(view.getId() == weapon2View.getId()){
                    Logger.debug("TouchDragUtils", "touchDrag: Weapon2 touchDrag.");
                    TouchDragUtils.overlapView = weapon1View;
                }else{
                    TouchDragUtils.overlapView = null;
                }
                break;
            default:
                break;
        }
        return true;
    }


}
