package com.BrimeVio.music;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the subclass's layout and makes the layout's toolbar the
 * action bar. Subclasses override the hooks they need.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);

				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int resId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
		else
			setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showHome)
	{
		return super.onCreateOptionsMenu(menu);
	}

	protected boolean isToolbarEnabled()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	public void onDelayedAdLoad()
	{
	}

	protected void onToolbarSwatchReady(int lightColor, int darkColor)
	{
	}

	/**
	 * Tells whether a parent screen can be gone up to: one of the activity list's other screens
	 * is part of this package.
	 */
	public static class ParentChecker
	{
		public boolean isReachable(Activity activity, String parentKind)
		{
			if (!(activity instanceof AndromoActivity))
				return false;

			String prefix = activity.getPackageName() + ".";
			for (String className : ((AndromoActivity) activity).getParentClassNamesArray())
			{
				if (activity.getClass().getName().equals(prefix + className))
					continue;

				try
				{
					Class.forName(prefix + className);
					return true;
				}
				catch (ClassNotFoundException e)
				{
					// not a screen of this app
				}
			}

			return false;
		}
	}
}
