/*
 * Instrumentation test that runs BelneNexUpdate.update with the test context and a null callback.
 */
package com.belnenex.update.util;

import android.test.AndroidTestCase;

import com.belnenex.update.BelneNexUpdate;

public class AndroidTest extends AndroidTestCase {
	public void test1() throws Exception {
		BelneNexUpdate.update(mContext, null);
	}
}
