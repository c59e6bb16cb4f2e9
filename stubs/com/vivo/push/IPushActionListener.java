/*
 * Stand-in for the callback of vivo's push SDK (not served by any registry).
 */
package com.vivo.push;

public interface IPushActionListener {
    /** state is 0 when the action succeeded. */
    void onStateChanged(int state);
}
