/*
 * Resumes a suspended computation with a result object and exposes its context.
 */
package coroutines;

public interface Continuation<T> {
    CoroutineContext getContext();

    void resumeWith(Object obj);
}
