// Stand-in of androidx.paging:paging-guava's ListenableFuturePagingSource, which no registry here
// serves: a PagingSource whose pages come from a Guava ListenableFuture, awaited with
// kotlinx-coroutines-guava. Only the members the app uses.
package androidx.paging

import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.guava.await

abstract class ListenableFuturePagingSource<Key : Any, Value : Any> : PagingSource<Key, Value>() {

    /** Loads the page [params] asks for; the future's result is the page or a LoadResult.Error. */
    abstract fun loadFuture(params: LoadParams<Key>): ListenableFuture<LoadResult<Key, Value>>

    override suspend fun load(params: LoadParams<Key>): LoadResult<Key, Value> =
        loadFuture(params).await()
}
