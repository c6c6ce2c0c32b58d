package app.nav

import android.os.Bundle

/**
 * Destination and arguments are mutable and may stay null after creation.
 */
class NavigationEntry(
        val id: Int,
        var destination: NavigationDestination? = null,
        var arguments: Bundle? = null
)
