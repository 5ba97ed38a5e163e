/*
 * Memoizing Provider: the wrapped provider runs at most once, under a lock, and its result is
 * cached for all later get calls. ensureScoped wraps a provider once and returns an existing
 * DoubleCheck unchanged.
 */
package app.update;

/**
 * Provider that does double-checked locking.
 */
public final class DoubleCheck<T> implements Provider<T>
{

    /**
     * Sentinel that marks "not yet computed", so a null result from the provider still counts as
     * computed.
     */
    public static final Object UNINITIALIZED = new Object();

    public volatile Provider<T> provider;
    /**
     * Volatile so a thread that sees a computed value on the unlocked fast path also sees it fully
     * published.
     */
    public volatile Object instance = UNINITIALIZED;

    public DoubleCheck(Provider<T> provider)
    {
        this.provider = provider;
    }

    /** Wraps the given provider in a DoubleCheck if necessary. */
    @SuppressWarnings("unchecked")
    public static <P extends Provider<T>, T> DoubleCheck<T> ensureScoped(P provider)
    {
        // Returning an existing DoubleCheck as is prevents double wrapping.
        if (provider instanceof DoubleCheck)
            return (DoubleCheck<T>) provider;
        if (provider == null)
            throw new NullPointerException();
        return new DoubleCheck<T>(provider);
    }

    /**
     * Returns the current value of this scoped type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T get()
    {
        Object proxiedInstance = instance;
        if (proxiedInstance == UNINITIALIZED)
        {
            synchronized (this)
            {
                // Re-read under the lock, because another thread may have computed the value
                // between the first check and entering the block.
                proxiedInstance = instance;
                if (proxiedInstance == UNINITIALIZED)
                {
                    T provided = provider.get();
                    // The lock is reentrant, so provider.get can call back into this get on the
                    // same thread and store a value first. An identical result is accepted and a
                    // different one throws.
                    Object initializedInstance = instance;
                    if (initializedInstance != UNINITIALIZED && initializedInstance != provided)
                    {
                        throw new IllegalStateException(
                                new StringBuilder(String.valueOf(initializedInstance).length() + 118
                                        + String.valueOf(provided).length())
                                .append("Scoped provider was invoked recursively returning different results: ")
                                .append(String.valueOf(initializedInstance)).append(" & ")
                                .append(String.valueOf(provided))
                                .append(". This is likely due to a circular dependency.").toString());
                    }
                    instance = proxiedInstance = provided;
                    // Dropping the provider after success lets whatever it references be garbage
                    // collected, and marks that it will not run again.
                    provider = null;
                }
            }
        }
        return (T) proxiedInstance;
    }

}
