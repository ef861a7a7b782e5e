package com.maizhuogame.kdmm.iw;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity; it keeps itself in mSelf, the Context that PushService's static calls use.
 */
public class MainActivity extends Activity {

	public static MainActivity mSelf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSelf = this;
	}
}
