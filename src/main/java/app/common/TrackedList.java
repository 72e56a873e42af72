package app.common;

import java.util.ArrayList;

/**
 * The recently launched games, oldest first, as RecentAppStore keeps them.
 */
public class TrackedList<E> extends ArrayList<E> {
}
