/*
 * Contract for acting on a typed target: onAction receives each input event with its state, and
 * onComplete receives the typed result.
 */
package app.callback;

import app.input.InputEvent;
import app.input.InputState;
import app.action.ActionResult;
import app.action.ActionTarget;

public interface ActionCallback<TTarget extends ActionTarget, TResult extends ActionResult> {
    void onAction(TTarget target, InputEvent event, InputState actionState);

    void onComplete(TTarget target, TResult actionResult);
}
