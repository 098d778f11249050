/*
 * Shows an available update, described by a ServerInfo passed in the launch intent, and lets the
 * user install it or download it. initView reads the views set in findView and the mServerInfo set
 * in initData, so it needs both to have run first. initView also checks whether the app file
 * already exists in Constants.DOC_PATH and stores the answer in isFileExists. onClick then uses
 * that flag to either open the stored file with a view intent or start DownloadService. Cancel
 * closes the screen, and if the checkbox is ticked it first records this version through
 * BelneNexUpdate.ignoreUpdate.
 */
package com.belnenex.update;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belnenex.update.bean.ServerInfo;
import com.belnenex.update.util.Constants;
import com.belnenex.update.util.SystemUtils;

import java.io.File;

public class UpdateActivity extends BaseActivity {
	/**
	 * Key for the Parcelable ServerInfo that the caller must put in the launch intent; initData
	 * reads it back.
	 */
	public static final String EXTRA_SERVER_INFO = "EXTRA_SERVER_INFO";

	private TextView tvVersionInfo, tvInfo, tvCancel, tvOk;
	private CheckBox cbIgnore;
	private ServerInfo mServerInfo;
	/**
	 * Set only in initView, when the target file is already in DOC_PATH; onClick then opens that
	 * file instead of downloading it.
	 */
	private boolean isFileExists;

	@Override
	protected int getContent() {
		return R.layout.activity_belnenex_update;
	}

	@Override
	protected void findView() {
		tvVersionInfo = (TextView) findViewById(R.id.tv_update_version_info);
		tvInfo = (TextView) findViewById(R.id.tv_update_info);
		cbIgnore = (CheckBox) findViewById(R.id.cb_update_ignore);
		tvCancel = (TextView) findViewById(R.id.tv_update_cancel);
		tvOk = (TextView) findViewById(R.id.tv_update_ok);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void initData() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setFinishOnTouchOutside exists from Honeycomb on; it stops an outside tap from
			// closing the screen, so the user must press a button.
			setFinishOnTouchOutside(false);
		}
		mServerInfo = getIntent().getParcelableExtra(EXTRA_SERVER_INFO);
	}

	@Override
	protected void initView() {
		tvCancel.setOnClickListener(this);
		tvOk.setOnClickListener(this);
		if (mServerInfo != null) {
			// The file name comes from the server's app name, so an earlier download saved under
			// the same name is reused.
			File file = new File(Constants.DOC_PATH, mServerInfo.getAppName());
			if (file.exists()) {
				isFileExists = true;
				tvOk.setText(R.string.belnenex_update_install);
			}
			tvVersionInfo.setText(getString(R.string.belnenex_update_version_info, mServerInfo.getVersionName(), mServerInfo.getAppSize(), mServerInfo.getUpdateTime()));
			String updateInfo = mServerInfo.getUpdateInfo();
			tvInfo.setText(getString(R.string.belnenex_update_info, updateInfo));
			// Hides the info line when the server sent no notes, so no empty formatted text shows.
			if (TextUtils.isEmpty(updateInfo)) {
				tvInfo.setVisibility(View.GONE);
			} else {
				tvInfo.setVisibility(View.VISIBLE);
			}
			// A forced update hides both the ignore checkbox and cancel, which leaves OK as the
			// only way out.
			if (mServerInfo.isForceUpdate()) {
				cbIgnore.setVisibility(View.GONE);
				tvCancel.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_update_cancel) {
			// The version code is stored only when the box is ticked; a plain cancel just closes.
			if (cbIgnore.isChecked()) {
				BelneNexUpdate.ignoreUpdate(this, mServerInfo.getVersionCode());
			}
			finish();
		} else if (id == R.id.tv_update_ok) {
			Intent intent;
			String appName = mServerInfo.getAppName();
			if (isFileExists) {
				File file = new File(Constants.DOC_PATH, appName);
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), SystemUtils.getMimeType(file));
				startActivity(intent);
			} else {
				// DownloadService gets the URL and the file name under these two string keys, so
				// it must read the same keys.
				intent = new Intent(this, DownloadService.class);
				intent.putExtra("EXTRA_APP_URL", mServerInfo.getAppUrl());
				intent.putExtra("EXTRA_APP_NAME", appName);
				startService(intent);
			}
			// Both branches close the screen at once, without waiting for the install or the
			// download.
			finish();
		}
	}
}
