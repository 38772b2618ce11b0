package com.talvilin.library;

import android.app.Activity;
import android.os.Bundle;

/**
 *	Dummy Activity to return results to payment gateway activities 
 */
public class DummyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// This finishes at once with RESULT_OK and no data, so whatever launched it gets an
		// immediate OK result.
		setResult(Activity.RESULT_OK);
		finish();
	}

}
