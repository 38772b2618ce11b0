package com.talvilin.library.classes;

import android.app.Activity;
import android.content.Intent;

import com.talvilin.library.AppSettings;
import com.talvilin.library.Pin_Activity;

/**
 * This is the class that all activities that are protected by the manager pin extends from.
 * These classes must override 1 function allowing the user to selectively unlock individual
 * sections of an app and the class will handle the requesting and storing the state.
 * 
 * Use this Activity when restricting access only in it's entirety.
 */
public abstract class RestrictedActivity extends Activity
{
	/** Whether the manager pin is unlocked or not. */
	private boolean mIsUnlocked;

	/** The onActivityResult() function should determine whether this pin request was made or not. */
	private boolean mIsManagerPinRequested;

	@Override
	protected void onResume()
	{
		// onActivityResult runs before onResume, so a successful pin entry sets mIsUnlocked before
		// this check. That stops the prompt from reopening.
		super.onResume(); // make sure to call this if a subclass implements onResume()

		// An empty managerPin setting means no prompt is shown.
		String managerPin = ((AppSettings) getApplication()).getDBWrapper().getSetting("managerPin");

		// ask for the manager pin if it's set and activity is restricted
		if (isActivityRestricted() && !mIsUnlocked && managerPin.length() != 0)
			requestManagerPin();
	}

	/**
	 * This function should return true for all activities that extend this class unless 
	 * you want certain menu items to be accessible without manager pin input.
	 * 
	 * @return true if this entire activity needs to be restricted, false for not
	 */
	protected abstract boolean isActivityRestricted();

	/** Request manager pin identification. */
	private void requestManagerPin()
	{
		mIsManagerPinRequested = true;
		Intent intent = new Intent(this, Pin_Activity.class);
		intent.putExtra("type", 1); // 1 is the value for manager pin
		// The result is matched by mIsManagerPinRequested, not by this request code. A subclass
		// overriding onActivityResult must call super.
		startActivityForResult(intent, Integer.MAX_VALUE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// if we were just unlocking the manager, proceed with the action
		if (mIsManagerPinRequested)
		{
			// Any other result, including backing out of the pin screen, closes this activity.
			// Once unlocked, this instance is never prompted again.
			if (resultCode == RESULT_OK)
			{
				mIsUnlocked = true;
				mIsManagerPinRequested = false;
			}
			else finish(); // close this activity
		}
	}
}
