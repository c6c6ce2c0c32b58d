/*
 * Pairs a navigation id with a destination and arguments that can be filled in later.
 */
package app.nav

import android.os.Bundle
import androidx.navigation.NavDestination

class NavigationEntry(
        val id: Int,
        var destination: NavDestination? = null,
        var arguments: Bundle? = null
)
