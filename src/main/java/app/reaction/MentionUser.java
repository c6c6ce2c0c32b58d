package app.reaction;

import java.io.Serializable;
import java.util.Objects;

import io.gong.mobileapp.model.user.UserDetails;

/**
 * Someone a comment or a share can name: a user, or the team of a manager (same id, isTeam set).
 * In comment text a mention is written "@[displayName](id)".
 */
public class MentionUser implements Serializable {

    public static final Factory factory = new Factory();

    private final String id;
    private final String name;
    private final boolean isTeam;
    private final String subtitle;

    public MentionUser(String id, String name, boolean isTeam) {
        this(id, name, isTeam, null);
    }

    public MentionUser(String id, String name, boolean isTeam, String subtitle) {
        this.id = id;
        this.name = name;
        this.isTeam = isTeam;
        this.subtitle = subtitle;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name written into the mention markup.
     */
    public String getDisplayName() {
        return name;
    }

    public boolean isTeam() {
        return isTeam;
    }

    public String getTitle() {
        return name;
    }

    /**
     * A user's job title, or "Team" for a team.
     */
    public String getSubtitle() {
        return isTeam ? "Team" : subtitle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MentionUser that = (MentionUser) o;
        return isTeam == that.isTeam && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, isTeam);
    }

    @Override
    public String toString() {
        return "MentionUser{id='" + id + "', name='" + name + "', team=" + isTeam + '}';
    }

    public static final class Factory {

        private Factory() {
        }

        public MentionUser createUser(UserDetails user) {
            return new MentionUser(user.getId(), user.getFullName(), false, user.getTitle());
        }

        /**
         * The team a manager leads, named after the manager.
         */
        public MentionUser createTeam(UserDetails manager) {
            return new MentionUser(manager.getId(), manager.getFullName() + "'s team", true);
        }
    }
}
