/*
 * Names the owner whose deals a board shows by an id and a team flag, with value equality so two
 * owners built from the same values match.
 */
package deals;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * Whose deals a board shows: one user, or the team of a manager.
 */
public class DealOwner implements Serializable {

    @SerializedName("ownerId")
    private String ownerId;
    @SerializedName("isTeam")
    private boolean isTeam;

    public DealOwner(String ownerId, boolean isTeam) {
        this.ownerId = ownerId;
        this.isTeam = isTeam;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public boolean isTeam() {
        return isTeam;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance can equal a DealOwner.
        if (!(o instanceof DealOwner)) return false;
        DealOwner that = (DealOwner) o;
        // Equal only when both the id and the team flag match, so a user and that user's team are
        // different owners; two null ids count as equal.
        return isTeam == that.isTeam && Objects.equals(ownerId, that.ownerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ownerId, isTeam);
    }
}
