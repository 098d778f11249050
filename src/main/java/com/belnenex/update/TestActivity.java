/*
 * Test screen for the update flow. On create, it runs a throttled update check whose callback only
 * logs the result. Its click handler logs screen metrics and opens UpdateActivity with an empty
 * ServerInfo, so the dialog can be seen without a server reply.
 */
package com.belnenex.update;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import com.belnenex.update.bean.ServerInfo;
import com.belnenex.update.util.LogHelper;

/**
 * 测试主页面
 */
public class TestActivity extends BaseActivity {

	@Override
	protected int getContent() {
		return R.layout.activity_belnenex_test;
	}

	@Override
	protected void findView() {

	}

	@Override
	protected void initData() {
		// Runs during onCreate through BaseActivity; except for the throttle message, the
		// callbacks arrive on a worker thread.
		BelneNexUpdate.update(this, new UpdateCallback() {

			@Override
			public void onReturned(boolean needUpdate, ServerInfo serverInfo) {
				LogHelper.D("onReturned", needUpdate, serverInfo);
			}

			@Override
			public void onError(String error) {
				LogHelper.D("onError", error);
			}
		});
	}

	@Override
	protected void initView() {

	}

	/**
	 * screenWidthDp and screenHeightDp need a newer API level; the annotation only silences lint
	 * for them.
	 */
	@SuppressLint("NewApi")
	public void click(View view) {
		LogHelper.E("screen", getResources().getDisplayMetrics().density, getResources()
				.getConfiguration().screenWidthDp, getResources().getConfiguration().screenHeightDp,
				getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK);
		Intent intent = new Intent(this, UpdateActivity.class);
		// An empty ServerInfo under the key BelneNexUpdate also uses, so UpdateActivity opens with
		// blank data.
		intent.putExtra("EXTRA_SERVER_INFO", new ServerInfo());
		startActivity(intent);
	}
}
