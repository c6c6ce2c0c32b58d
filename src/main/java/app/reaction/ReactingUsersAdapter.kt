/*
 * Lists the users who gave a reaction, resolving each id through AppModel's user lookup to show
 * full name, title and initials.
 */
package app.reaction

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.binding.ReactionItemBinding
import io.gong.mobileapp.AppModel

class ReactingUsersAdapter(private var users: List<ReactingUser>?) : RecyclerView.Adapter<ReactingUsersAdapter.UserViewHolder>() {

    class UserViewHolder(binding: ReactionItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val nameView: TextView = binding.userName
        val titleView: TextView = binding.userTitle
        val avatarView: TextView = binding.userAvatar
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {

        // Only the id is used; what is shown comes from AppModel, not from the stored name.
        val reactingUserId = users?.get(position)?.id
        val userDetails = AppModel.getInstance().findUser(reactingUserId)

        holder.nameView.text = userDetails.fullName
        holder.titleView.text = userDetails.title
        holder.avatarView.text = userDetails.initials
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {

        val binding = ReactionItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        return UserViewHolder(binding)
    }

    override fun getItemCount(): Int {
        // A null list shows as empty.
        return users?.size ?: 0
    }

    fun setUsers(users: List<ReactingUser>?) {
        // Only replaces the list; nothing here notifies the RecyclerView, so a redraw is up to the
        // caller.
        this.users = users
    }
}
