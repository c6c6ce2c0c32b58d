/*
 * Loads search results as numbered pages for the Paging library. Each load builds a server request
 * from either the suggestion's category or the saved query id, enqueues it, and then, on a private
 * thread pool, turns the response into a page, or into an error result when the request fails with
 * a VolleyError. Page 0 gets an extra leading header item with the total hit count, and the next
 * key stops once the hit count is used up.
 */
package app.search.results;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import app.network.CachedResult;
import app.network.ErrorUtils;
import app.network.RequestManager;

import app.server.api.ServerApi;

import app.util.AppLog;

import zalreto.CallItem;

import androidx.paging.ListenableFuturePagingSource;
import androidx.paging.PagingSource;
import androidx.paging.PagingState;

import io.gong.mobileapp.model.search.CallSearchResult;
import io.gong.mobileapp.model.search.CompoundSearchSuggestion;

import java.util.List;
import java.util.concurrent.Executors;

import com.android.volley.toolbox.RequestFuture;

/**
 * Keys are zero-based page numbers and no previous key is ever produced, so paging only runs
 * forward from page 0.
 */
class SearchResultPageSource extends ListenableFuturePagingSource<Integer, CallItem> {
  private final ListeningExecutorService scheduler;
  private final Context appContext;
  private final CompoundSearchSuggestion query;
  private final long savedQueryId;

  SearchResultPageSource(Context context,
                         CompoundSearchSuggestion query,
                         long savedQueryId) {
    this.appContext = context.getApplicationContext();
    this.query = query;
    this.savedQueryId = savedQueryId;
    // A savedQueryId of -1 means no saved query, so at least one source must be given; logPage
    // relies on this to read query's name when the id is -1.
    if (query == null && savedQueryId == -1) {
      throw new IllegalArgumentException("Suggestion and SavedQuery cannot be both empty!");
    }
    // The transform and the error mapping both run on this pool, whose idle threads end on their own.
    scheduler = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
  }

  private com.android.volley.Request<CachedResult<CallSearchResult>> createRequest(
          Integer pageNum,
          int pageSize,
          RequestFuture<CachedResult<CallSearchResult>> listener) {
    // A suggestion takes precedence over a saved query id when both are set. The listener is
    // passed as both success and error callback, so either outcome completes the same future.
    if (query != null) {
      switch (query.getCategory()) {
        case TRANSCRIPT:
          return ServerApi.getInstance().searchByPhrase(
              query.getName(), pageSize, pageNum, listener, listener);
        case CUSTOMER:
        case CALL_OWNER:
          return ServerApi.getInstance().searchByCompoundSuggestion(
              query, pageSize, pageNum, listener, listener);
        default:
          return ServerApi.getInstance().searchByTitle(
              query.getName(), pageSize, pageNum, listener, listener);
      }
    } else {
      return ServerApi.getInstance().searchByQueryId(
          savedQueryId, pageSize, pageNum, listener, listener);
    }
  }

  private void logPage(List<CallItem> data, int page, int pageSize, int totalHits) {
    // Ordinals are 1-based and count server items only, since this runs before the header is
    // inserted: page 1 of size 20 with 20 items logs 21 -> 40.
    int firstOrdinal = 1 + page * pageSize;
    int lastOrdinal = data.size() - 1 + firstOrdinal;
    String queryId;
    if (savedQueryId != -1) {
      queryId = "persistentQueryId = " + savedQueryId;
    } else {
      queryId = "'" + query.getName() + "'";
    }
    AppLog.debug("Loaded page " + page + " of call results with items "
        + firstOrdinal + " -> " + lastOrdinal + " out of " + totalHits + " for query " + queryId);
  }

  private PagingSource.LoadResult<Integer, CallItem> toPage(CachedResult<CallSearchResult> resp, int pageNum, int pageSize) {
      List<CallItem> data = resp.getValue().getPageOfCalls();
      int totalHits = resp.getValue().getTotalHits();

    logPage(data, pageNum, pageSize, totalHits);

    // The first non-empty page starts with a header item carrying the hit count
    if (pageNum == 0 && !data.isEmpty()) {
      data.add(0, new CallItem(totalHits, resp.getValue().getQueryName()));
    }

    // Rounds up: 45 hits at page size 20 gives 2 full pages plus a remainder, so 3 pages, and page
    // 2 gets no next key because 3 >= 3.
    int totalPages = totalHits / pageSize;
    if (totalHits % pageSize != 0) {
      totalPages++;
    }

      // Integer.MIN_VALUE marks the item counts before and after this page as undefined.
      return new PagingSource.LoadResult.Page<>(data,
        null /* no prev key */,
        pageNum + 1 >= totalPages ? null : pageNum + 1,
        Integer.MIN_VALUE,
        Integer.MIN_VALUE);
  }

  @Override
  public ListenableFuture<PagingSource.LoadResult<Integer, CallItem>> loadFuture(PagingSource.LoadParams<Integer> params) {
    // A null key means the first load or a refresh, which starts at page 0.
    Integer pageNum = params.getKey() != null ? params.getKey() : 0;
    int pageSize = params.getLoadSize();
    RequestFuture<CachedResult<CallSearchResult>> listener = RequestFuture.newFuture();
    com.android.volley.Request<CachedResult<CallSearchResult>> resultCall =
        this.createRequest(pageNum, pageSize, listener);

    RequestManager.INSTANCE.enqueueRequest(appContext, resultCall);
    ListenableFuture<CachedResult<CallSearchResult>>
        result = ErrorUtils.executeWithListener(listener, resultCall, scheduler);
    // A VolleyError becomes a LoadResult.Error result instead of failing the future. Other failures
    // pass through.
    return Futures.catching(
            Futures.transform(result, (CachedResult<CallSearchResult> res) -> toPage(res, pageNum, pageSize), scheduler),
            VolleyError.class, PagingSource.LoadResult.Error::new, scheduler);
  }

  /**
   * Returning null makes every refresh reload from page 0.
   */
  @Override
  public Integer getRefreshKey(PagingState<Integer, CallItem> state) {
    return null;
  }
}
