/*
 * Works like SingleThreadExecutorFactory, except that the executor's threads come from
 * WorkerThreadFactory's thread factory; the executor is likewise passed to z_2.a before being
 * returned.
 */
package app.io.filechain;

import e8.a0_2;
import e8.z_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final public class SingleThreadExecutorFactory2 implements a0_2 {
    @Override
    final public Object zza() {
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(WorkerThreadFactory.THREAD_FACTORY);
        z_2.a(singleThreadExecutor);
        return singleThreadExecutor;
    }
}
