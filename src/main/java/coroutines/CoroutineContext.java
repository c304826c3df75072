/*
 * Context whose elements are found by typed keys; each element is itself a context.
 */
package coroutines;

public interface CoroutineContext {

    public interface Element extends CoroutineContext {
    }

    public interface Key<E extends Element> {
    }

    <E extends Element> E get(Key<E> key);
}
