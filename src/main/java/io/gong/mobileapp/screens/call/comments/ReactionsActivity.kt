/*
 * Hosts the reactions screen. launch packs a map from reaction to users, plus the selected
 * reaction, into intent extras. onCreate builds the activity-scoped ReactionsViewModel from those
 * extras and adds ReactionsMainFragment, which reads the same view model.
 */
package io.gong.mobileapp.screens.call.comments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import io.gong.mobileapp.R
import app.reaction.ReactingUser
import app.reaction.ReactionsViewModel
import app.reaction.ReactionsViewModelFactory

class ReactionsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.reactions_activity)
        val viewModel: ReactionsViewModel by viewModels {
            // launch always stores a HashMap, so this cast matches what was written.
            val reactionsData = intent.getSerializableExtra("reactionsData") as HashMap<String, List<ReactingUser>>
            // A missing extra becomes the string "null" through toString instead of null.
            val selectedReaction = intent.getStringExtra("selectedReaction").toString()

            // Create and provide the ViewModelFactory with the required data.
            ReactionsViewModelFactory(reactionsData, selectedReaction)
        }
        Log.d("viewModel", viewModel.reactions.toString())
        // Runs only on first creation. After recreation the fragment manager restores the existing
        // fragment, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            val fragment = ReactionsMainFragment.newInstance()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .commit()
        }
    }

    companion object {
        fun launch(context: Context, reactions: Map<String, List<ReactingUser>>, selectedReaction: String) {
            val intent = Intent(context, ReactionsActivity::class.java)

            // Copies into a HashMap so the map can be put as a Serializable extra.
            val serializableMap = HashMap<String, List<ReactingUser>>()
            for ((key, value) in reactions) {
                serializableMap[key] = value
            }
            intent.putExtra("reactionsData", serializableMap)
            intent.putExtra("selectedReaction", selectedReaction)
            context.startActivity(intent)
        }
    }
}
