/*
 * On creation, shows customer_notitfication_layout_one and at once starts YuJingActivity without
 * finishing itself, so pressing back returns here.
 */
package com.example.cjrl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.example.cjrl.R;

public class TestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_notitfication_layout_one);
		
		Intent intent = new Intent(TestActivity.this,YuJingActivity.class);
		startActivity(intent);
		
	}
}
