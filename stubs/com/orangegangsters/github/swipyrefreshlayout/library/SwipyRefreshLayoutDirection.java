// Stand-in for SwipyRefreshLayoutDirection of the SwipyRefreshLayout library (not served by any registry).
package com.orangegangsters.github.swipyrefreshlayout.library;

/** The edge a refresh was pulled from. */
public enum SwipyRefreshLayoutDirection {
    /**
     * Lacks the library's BOTH.
     */
    TOP,
    BOTTOM
}
