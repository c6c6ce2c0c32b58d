package app.nav

import android.view.View
import androidx.navigation.NavController
import androidx.navigation.Navigation

fun View.findNavController(): NavController {
    // Lookup starts from this view and is done by Navigation.
    return Navigation.findNavController(this)
}
