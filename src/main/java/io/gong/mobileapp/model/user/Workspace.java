/*
 * Serializable id and name pair for one workspace in the user's workspaces list; a missing id
 * parses as 0 and a missing name as null, and toString prints both.
 */
package io.gong.mobileapp.model.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Workspace implements Serializable
{
    @SerializedName("id")
    private long workspaceId;

    @SerializedName("name")
    private String workspaceName;

    public Workspace()
    {
    }

    public long getWorkspaceId()
    {
        return workspaceId;
    }

    public String getWorkspaceName()
    {
        return workspaceName;
    }

    @Override
    public String toString() {
        return "Workspace{" +
                "id=" + workspaceId +
                ", name='" + workspaceName + '\'' +
                '}';
    }
}
