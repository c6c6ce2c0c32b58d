/*
 * Builds a single-thread executor from UploadResult's thread factory, passes it to z_2.a, and
 * returns it from zza.
 */
package app.io.filechain;

import e8.a0_2;
import e8.z_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final public class SingleThreadExecutorFactory implements a0_2 {
    @Override
    final public Object zza() {
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(UploadResult.THREAD_FACTORY);
        z_2.a(singleThreadExecutor);
        return singleThreadExecutor;
    }
}
