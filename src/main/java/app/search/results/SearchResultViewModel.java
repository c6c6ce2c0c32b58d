/*
 * Exposes paged search results to the UI as LiveData, cached in this view model's scope so they
 * survive configuration changes. The Pager asks its factory for a fresh SearchResultPageSource
 * whenever the previous source is invalidated.
 */
package app.search.results;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.Lifecycle;

import androidx.paging.Pager;
import androidx.paging.PagingConfig;
import androidx.paging.PagingData;
import androidx.paging.PagingLiveData;
import androidx.paging.PagingSource;

import zalreto.CallItem;

import io.gong.mobileapp.model.search.CompoundSearchSuggestion;

public class SearchResultViewModel extends ViewModel {
  private LiveData<PagingData<CallItem>> pagedList;

  public SearchResultViewModel(Context context,
                               Lifecycle lifecycleOwner,
                               CompoundSearchSuggestion query,
                               long savedQueryId) {
    // Pages of 20 and an initial load of 20, so every load asks for the same size; prefetch 50
    // items ahead with placeholders; MAX_VALUE keeps all loaded pages and MIN_VALUE disables
    // jumping.
    PagingConfig config = new PagingConfig(
        20,
        50,
        true,
        20,
        Integer.MAX_VALUE,
        Integer.MIN_VALUE);
    Pager<Integer, CallItem> dataSrc =
        new Pager<>(
            config,
            () -> createDataSource(context, query, savedQueryId));
    pagedList = PagingLiveData.cachedIn(PagingLiveData.getLiveData(dataSrc), this);
  }

  private static PagingSource<Integer, CallItem> createDataSource(
      Context context,
      CompoundSearchSuggestion query,
      long savedQueryId) {
    return new SearchResultPageSource(context, query, savedQueryId);
  }

  public LiveData<PagingData<CallItem>> getPagedList() {
    return pagedList;
  }
}
