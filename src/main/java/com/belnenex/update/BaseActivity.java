/*
 * Tracks the activity lifecycle in public flags and fixes the setup order for subclasses: onCreate
 * sets the layout from getContent(), then calls findView(), initData() and initView() in that
 * order. Each lifecycle callback also logs its name when isDebug is set.
 */
package com.belnenex.update;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belnenex.update.util.LogHelper;

/**
 * Activity基类方便封装一些自己常用的方法
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {
	/**
	 * Gates the lifecycle logging in log(); nothing in this class sets it.
	 */
	public boolean isDebug;
	/**
	 * True between onStart or onRestart and onStop.
	 */
	public boolean isStarted;
	/**
	 * True between onResume and onPause.
	 */
	public boolean isResumed;
	public boolean isCreated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isCreated = true;
		setContentView(getContent());

		// Runs after setContentView, so findView can already look up views in the inflated layout,
		// and initData and initView can use them.
		findView();
		initData();
		initView();
		log("onCreate");
	}

	@Override
	public void onStart() {
		super.onStart();
		isStarted = true;
		log("onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		log("onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
		log("onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		isStarted = false;
		log("onStop");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		isStarted = true;
		log("onRestart");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isCreated = false;
		log("onDestory");
	}

	protected abstract int getContent();

	protected abstract void findView();

	protected abstract void initData();

	protected abstract void initView();

	@Override
	public void onClick(View v) {
	};

	private void log(String msg) {
		if (isDebug) {
			LogHelper.E(this, msg);
		}
	}
}
