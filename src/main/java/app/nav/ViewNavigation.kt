package app.nav

import android.view.View

fun View.findNavController(): NavigationController {
    // Lookup starts from this view and is done by NavigationLookup.
    return NavigationLookup.findController(this)
}
