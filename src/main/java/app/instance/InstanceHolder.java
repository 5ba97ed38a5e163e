/*
 * Keeps a shared lock object and a volatile static field that can hold one InstanceHolder.
 */
package app.instance;

import java.util.Collections;
import java.util.List;

public class InstanceHolder {
	public static final Object lock = new Object();

	public static volatile InstanceHolder instance;

	public InstanceHolder() {
		List<String> appList = Collections.<String>emptyList();
	}
}
