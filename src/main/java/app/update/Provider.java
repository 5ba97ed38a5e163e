package app.update;

/**
 * Supplies instances of T.
 */
public interface Provider<T>
{
	/**
	 * Returns an instance; whether it is new or shared is up to the implementation.
	 */
	public T get();
}
