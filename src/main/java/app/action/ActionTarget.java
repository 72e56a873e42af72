/*
 * Declares no members; it only marks a type.
 */
package app.action;

public interface ActionTarget {
}
