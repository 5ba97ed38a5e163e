package com.service.secretary;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The numeric string ids written in the code resolve to the values pinned in res/values/public.xml. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdTest
{
  @Test
  public void numericStringIdReadsPinnedValue()
  { Context context = RuntimeEnvironment.getApplication();
    assertEquals("Import", context.getString(2131624225));
    assertEquals("prefs_import_title", context.getResources().getResourceEntryName(2131624225));
  }
}
