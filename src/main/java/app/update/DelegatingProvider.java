package app.update;

/**
 * Provider that forwards to a delegate assigned later.
 */
public final class DelegatingProvider<T> implements Provider<T>
{
    public Provider<T> delegate;

	@Override
	public final T get()
	{
		Provider<T> delegate = this.delegate;
		// Calling get before delegate is assigned throws IllegalStateException.
		if (delegate == null)
			throw new IllegalStateException();
		return delegate.get();
	}
}
