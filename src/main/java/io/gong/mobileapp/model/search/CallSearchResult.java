/*
 * Gson target for one page of call search results, along with the total hit count and the name of
 * the query that produced them.
 */
package io.gong.mobileapp.model.search;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import zalreto.CallItem;

public class CallSearchResult
{
    @SerializedName ("pageOfCalls")
    private List <CallItem> pageOfCalls;
    /**
     * Boxed Integer, so it stays null when the response omits "totalHits".
     */
    @SerializedName ("totalHits")
    private Integer totalHits;
    @SerializedName ("queryName")
    private String queryName;

    public List <CallItem> getPageOfCalls ()
    {
        return pageOfCalls;
    }

    public String getQueryName ()
    {
        return queryName;
    }

    public Integer getTotalHits ()
    {
        return totalHits;
    }
}
