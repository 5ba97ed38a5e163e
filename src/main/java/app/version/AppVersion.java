/*
 * Joins the version constants when the class loads; with these values the name is
 * "1.26.0-SNAPSHOT".
 */
package app.version;

public final class AppVersion {

	public static final Integer MAJOR = 1;
	public static final Integer MINOR = 26;
	public static final String VERSION_NAME;
	
	static {
		Integer PATCH = 0;
		VERSION_NAME = MAJOR + "." + MINOR + "." + PATCH + "-SNAPSHOT";
	}
}
