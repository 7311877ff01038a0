/*
 * An Activity subclass with no members of its own.
 */
package com.example.cjrl.activity;

import android.app.Activity;

public class YuJingActivity extends Activity {
}
