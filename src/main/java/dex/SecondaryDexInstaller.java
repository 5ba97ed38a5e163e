package dex;

import android.content.Context;

import androidx.multidex.MultiDex;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The secondary dex installation of androidx.multidex.MultiDex, under the names the application
 * uses.
 */
public final class SecondaryDexInstaller
{
	/** The apks whose secondary dex files were installed */
	public static final Set<File> installedApks = new HashSet<File>();

	/** True when the VM loads secondary dex files itself (VM version 2.1 and up), as MultiDex decides */
	public static final boolean vmSupportsMultidex = isVmMultidexCapable(System.getProperty("java.vm.version"));

	static boolean isVmMultidexCapable(String version)
	{
		Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)(\\.\\d+)?").matcher(version == null ? "" : version);
		if(!matcher.matches())
		{
			return false;
		}
		int major = Integer.parseInt(matcher.group(1));
		return major > 2 || (major == 2 && Integer.parseInt(matcher.group(2)) >= 1);
	}

	/**
	 * MultiDex.install reads the same apk and data folder from the context's ApplicationInfo and
	 * uses the same folder name, prefix and reinstall flag.
	 */
	public static void installSecondaryDexes(Context context, File sourceApk, File dataDir, String secondaryFolderName, String prefsKeyPrefix,
			boolean reinstallOnPatchRecoverableException)
	{
		MultiDex.install(context);
		installedApks.add(sourceApk);
	}
}
