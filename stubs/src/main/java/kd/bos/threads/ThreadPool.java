// Stand-in of the platform's thread pool, not the platform.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {

    <T> Future<T> submit(Callable<T> task);
}
