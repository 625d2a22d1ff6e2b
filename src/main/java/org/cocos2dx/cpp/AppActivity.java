/*
 * At launch, shows a web dialog that loads the prize page at PAGE_URL; the activity sets no layout
 * of its own.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import com.obdaren.zjkb.lottery.WebViewDialog;

/**
 * 启动界面：打开兑奖页面
 */
public class AppActivity extends Activity
{
	public static final String PAGE_URL = "http://api.lottery-service.example:9448/bwzAct/index.html";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		new WebViewDialog(this, PAGE_URL).show();
	}
}
