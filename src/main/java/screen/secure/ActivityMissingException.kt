/*
 * An IllegalStateException whose message says no activity is attached to the plugin.
 */
package screen.secure

class ActivityMissingException : IllegalStateException("No activity is attached to the plugin")
