/*
 * Activity that only inflates the after-call layout and adds no behaviour of its own.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;

import com.orbit.telecom.app.R;

public class AfterCall extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aftercall);
	}
}
