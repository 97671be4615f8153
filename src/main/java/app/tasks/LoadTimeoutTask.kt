/*
 * Checks the page every 10 s, up to checks times, until readyState is set. It reloads only if no
 * reload started since the previous check.
 */
package app.tasks

import android.view.View
import app.state.PendingState

class LoadTimeoutTask(
    private val view: View,
    private val readyState: PendingState,
    private val reloadStarted: PendingState,
    private val urlLoadAction: Runnable,
    private var checks: Int
) : Runnable {

    override fun run() {
        if (readyState.done) return
        if (!reloadStarted.done) urlLoadAction.run()
        // Clearing the flag makes the next check reload, unless UrlLoadAction runs again in
        // between.
        reloadStarted.done = false
        if (--checks > 0) view.postDelayed(this, 10000L)
    }
}
