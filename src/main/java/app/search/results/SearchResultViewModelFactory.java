/*
 * Builds SearchResultViewModel instances for a search started either from a suggestion or from a
 * saved query id. The two public constructors feed one private constructor, which keeps the
 * application context rather than the caller's Context, and create passes the stored values on
 * whatever class is requested.
 */
package app.search.results;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.Lifecycle;

import io.gong.mobileapp.model.search.CompoundSearchSuggestion;

public class SearchResultViewModelFactory implements ViewModelProvider.Factory {
  private final Context appContext;
  private final Lifecycle lifecycleOwner;
  // Only one of the following is set, depending on which constructor is invoked; savedQueryId is -1 when unset
  private final CompoundSearchSuggestion searchQuery;
  private final long savedQueryId;

  public SearchResultViewModelFactory(Context context, Lifecycle lifecycleOwner,
      long savedQueryId) {
    this(context, lifecycleOwner, null /* compoundSearchSuggestion */, savedQueryId);
  }

  public SearchResultViewModelFactory(Context context, Lifecycle lifecycleOwner,
      CompoundSearchSuggestion searchQuery) {
    // -1 is the value SearchResultPageSource reads as no saved query, so the suggestion is then
    // required.
    this(context, lifecycleOwner, searchQuery, -1);
  }

  private SearchResultViewModelFactory(Context context, Lifecycle lifecycleOwner,
      CompoundSearchSuggestion searchQuery, long savedQueryId) {
    this.appContext = context.getApplicationContext();
    this.lifecycleOwner = lifecycleOwner;
    this.searchQuery = searchQuery;
    this.savedQueryId = savedQueryId;
  }

  @Override
  public <T extends ViewModel> T create(Class<T> modelClass) {
    return (T) new SearchResultViewModel(appContext, lifecycleOwner, searchQuery, savedQueryId);
  }
}
