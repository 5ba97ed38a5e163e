package base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

import com.service.common.security.AuthenticationActivity;

/**
 * Screen base of the app: asks for the PIN when the lock time has passed, handles the PIN
 * screen's result, and starts, restarts and stops the screen's loaders.
 */
public class BaseActivity extends AppCompatActivity
{
	/** Request code of the PIN screen opened by AuthenticationActivity.requireAuthentication */
	public static final int REQUEST_SECURITY = 7667;

	/**
	 * Handles the result of the PIN screen and returns true when it was that result. Without a
	 * PIN the screen closes; after a data reset the screen starts again with its own intent.
	 */
	public static boolean onActivityResultSecurity(Activity activity, int requestCode, int resultCode, Intent data)
	{
		if(requestCode != REQUEST_SECURITY)
		{
			return false;
		}
		if(resultCode != RESULT_OK)
		{
			activity.finish();
		}
		else if(data != null && data.getBooleanExtra("DataReset", false))
		{
			Intent intent = activity.getIntent();
			activity.finish();
			activity.startActivity(intent);
		}
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The lock check
		AuthenticationActivity.requireAuthentication(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		onActivityResultSecurity(this, requestCode, resultCode, data);
	}

	/** The "_id" a child screen returns */
	public long getReturnExtraId(Intent intent)
	{
		return intent.getLongExtra("_id", 0L);
	}

	/** Starts the loader, or reuses it when it exists, and loads */
	public <D> void initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks)
	{
		getSupportLoaderManager().initLoader(id, args, callbacks).forceLoad();
	}

	/** Starts the loader again and loads */
	public <D> void restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks)
	{
		getSupportLoaderManager().restartLoader(id, args, callbacks).forceLoad();
	}

	public void destroyLoader(int id)
	{
		getSupportLoaderManager().destroyLoader(id);
	}
}
