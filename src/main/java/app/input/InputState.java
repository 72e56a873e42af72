/*
 * Declares no members; it only marks a type.
 */
package app.input;

public interface InputState {
}
