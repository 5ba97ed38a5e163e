/*
 * ContextWrapper that hands out a FormatFixResources built from the wrapped context's resources.
 * That instance is created lazily and reused.
 */
package app.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public class ResourcesWrapperContext extends ContextWrapper
{

  public Resources cachedResources;

  public ResourcesWrapperContext(Context base)
  {
    super(base);
  }

  @Override
  public Resources getResources()
  {
    // The instance is built on the first call from the base assets, metrics and configuration of
    // that moment, and every later call returns the same object.
    if (cachedResources == null)
    {
      Resources superResources = super.getResources();
      cachedResources = new FormatFixResources(this,
          superResources.getAssets(), superResources.getDisplayMetrics(), superResources.getConfiguration());
    }
    return cachedResources;
  }
}
