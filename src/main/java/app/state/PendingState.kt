/*
 * Mutable flag shared by reference between the loader, the timeout task and the web client.
 */
package app.state

class PendingState {
    var done = false
}
