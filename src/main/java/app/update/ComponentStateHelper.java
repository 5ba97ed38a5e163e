/*
 * Ensures an app component ends up enabled without killing its process. The component's current
 * enabled setting is read first. If the setting is already enabled, nothing happens, and if it is
 * disabled, the component is enabled. Otherwise the manifest is consulted before the setting is
 * forced to enabled.
 */
package app.update;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class ComponentStateHelper
{

	public static void resetComponentState(PackageManager packageManager, ComponentName component, int flags)
	{
        int state = packageManager.getComponentEnabledSetting(component);
        if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            // In any state other than explicitly disabled, the component is left alone if its manifest already enables it.
            if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                String packageName;
                String className;
                packageName = component.getPackageName();
                className = component.getClassName();
                try {
                    // Requests package info with disabled components included, so a component that
                    // the manifest disables is still found and can be checked.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);
                    ComponentInfo[][] componentsArray = new ComponentInfo[][]{packageInfo.activities, packageInfo.services, packageInfo.providers};
                    ComponentInfo componentInfo = null;
                    // Searches activities, then services, then providers, and stops at the first
                    // component whose name equals the class name; a null group is skipped.
                    for (int i = 0; i < 3 && componentInfo == null; i++) {
                        ComponentInfo[] array = componentsArray[i];
                        if (array != null) {
                            int size = array.length;
                            for (int j = 0; j < size; j++) {
                                ComponentInfo candidateComponentInfo = array[j];
                                if (candidateComponentInfo.name.equals(className)) {
                                    componentInfo = candidateComponentInfo;
                                    break;
                                }
                            }
                        }
                    }
                    // ComponentInfo.isEnabled is true only when both the component and its
                    // application are enabled. If it is true, the default setting already yields
                    // an enabled component and no write is needed.
                    if (componentInfo != null && componentInfo.isEnabled()) {
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            // Also reached when the component is missing from the package info or the package
            // lookup throws, so those cases fall back to an explicit enable.
            packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
	}
}
