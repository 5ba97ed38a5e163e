/*
 * Callback that receives a single string result through onResult.
 */
package app.db;

public interface ResultListener {
	void onResult(String returnValue);
}
