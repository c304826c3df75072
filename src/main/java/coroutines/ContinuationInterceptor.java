/*
 * Context element that can wrap continuations and later release the wrapped ones. Its single
 * Companion instance serves as the key for finding it through CoroutineContext.get.
 */
package coroutines;

public interface ContinuationInterceptor extends CoroutineContext.Element {
    public static final Companion Key = Companion.INSTANCE;

    void releaseInterceptedContinuation(Continuation<?> continuation);

    <T> Continuation<T> interceptContinuation(Continuation<? super T> continuation);

    public static final class Companion implements CoroutineContext.Key<ContinuationInterceptor> {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }
}
