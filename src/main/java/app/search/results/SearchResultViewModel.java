package app.search.results;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.m_2;

import i1.n0_2;
import i1.o0_2;
import i1.p0_2;
import i1.s0_2;
import i1.t0_2;

import zalreto.CallItem;

import io.gong.mobileapp.model.search.CompoundSearchSuggestion;

public class SearchResultViewModel extends ViewModel {
  private LiveData<p0_2<CallItem>> pagedList;

  public SearchResultViewModel(Context context,
                               m_2 lifecycleOwner,
                               CompoundSearchSuggestion query,
                               long savedQueryId) {
    o0_2 config = new o0_2(
        20,
        50,
        true,
        20,
        Integer.MAX_VALUE,
        Integer.MIN_VALUE);
    // The factory builds a new SearchResultPageSource on every call rather than reusing one.
    n0_2<Integer, CallItem> dataSrc =
        new n0_2<>(
            config,
            () -> createDataSource(context, query, savedQueryId));
    pagedList = s0_2.a(s0_2.b(dataSrc), lifecycleOwner);
  }

  private static t0_2<Integer, CallItem> createDataSource(
      Context context,
      CompoundSearchSuggestion query,
      long savedQueryId) {
    // Throws IllegalArgumentException when query is null and savedQueryId is -1. The factory above
    // would pass that on.
    return new SearchResultPageSource(context, query, savedQueryId);
  }

  public LiveData<p0_2<CallItem>> getPagedList() {
    return pagedList;
  }
}
