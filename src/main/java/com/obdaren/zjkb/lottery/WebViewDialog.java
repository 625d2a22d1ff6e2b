/*
 * Shows a full-screen dialog that hosts a WebView page with a bottom exit bar, or only a text
 * message when NetStateManager reports the device offline at construction. QMWebViewClient
 * intercepts page links that start with "exchange" and, after a confirmation or code-entry
 * AlertDialog, routes them to one of three exchange methods. Each exchange method shows a spinner,
 * posts its parameters with ApiClient.http_post on a new thread, then returns to the main looper
 * to read the reply, call JniTestHelper.sendActivity with fixed amounts and close the dialog when
 * a reply grants something. The constructor, the key handler and the page client share mWebView
 * and mProgressBar.
 */
package com.obdaren.zjkb.lottery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lxd.xcmzcldz.tengxun.R;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.ApiClient;
import org.cocos2dx.cpp.JniTestHelper;
import org.cocos2dx.cpp.TelephoneUtils;
import org.json.JSONObject;

public class WebViewDialog extends Dialog
{
	/**
	 * Created only in the online branch of the constructor. QMWebViewClient shows it when a page
	 * starts loading and hides it when the page finishes.
	 */
	private ProgressBar mProgressBar;
	private String mUrl;
	private String urp="";
	/**
	 * Stays null when the device was offline at construction, so onKeyDown checks it before asking
	 * for page history.
	 */
	WebView mWebView = null;
	/**
	 * The constructor casts its context to Activity, so passing any other kind of Context throws
	 * ClassCastException. The exchange threads pass this Activity to TelephoneUtils.getChannelID.
	 */
	private Activity activity=null;
	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param url
	 */
	public WebViewDialog(Context context,String url)
	{
		super(context);
		activity=(Activity) context;
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mUrl = url;

		// Root container for both branches. The bottom tool bar is added to it last so that it is
		// drawn above the earlier children.
		RelativeLayout rview = new RelativeLayout(getContext());

		// 没有网络的情况处理
		if (!NetStateManager.isOnline(getContext()))
		{
			// 给个提示标签。
			TextView mTextView = new TextView(getContext());
			// Offline branch: no WebView is built, so mWebView stays null and only a centred
			// message and the tool bar are shown.
			mTextView.setText("连接失败,请检查网络或返回重试");
			RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp1.addRule(RelativeLayout.CENTER_IN_PARENT);
			rview.addView(mTextView, rp1);
			// White background, because no WebView covers the layout in this branch.
			rview.setBackgroundColor(Color.WHITE);
			rview.addView(getBottomToolsBar());
			setContentView(rview);

		} else
		{

			mWebView = new WebView(getContext());
			// QMWebViewClient controls the spinner, swaps in an error view on load failure and
			// intercepts exchange links. The default chrome client below only gives the page the
			// standard browser-chrome hooks.
			mWebView.setWebViewClient(new QMWebViewClient());
			mWebView.setWebChromeClient(new WebChromeClient());
			mWebView.setVerticalScrollBarEnabled(false); // 无滚动条
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true); // js插件开启
			// LOAD_DEFAULT lets the WebView decide from the HTTP cache headers whether a cached
			// copy may be used.
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

			// 设置动画
			mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
			// Visible from the start, so the spinner already shows before the first onPageStarted
			// callback.
			mProgressBar.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mProgressBar.setLayoutParams(rp);

			// 设置窗口填充父空间
			rview.addView(mWebView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

			// 加入进度条
			rview.addView(mProgressBar);

			// 加入工具条
			rview.addView(getBottomToolsBar());
			// Children are added in the order WebView, spinner, tool bar. In a RelativeLayout
			// later children draw on top, so the spinner and the bar overlay the page.
			setContentView(rview);

			// Loading starts only after mProgressBar has been assigned, because the client's
			// callbacks use that field.
			mWebView.loadUrl(mUrl); // 加载页面
		}
		// Applied after setContentView in both branches so that the dialog window spans the whole
		// screen instead of wrapping its content.
		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	}

	/**
	 * Back steps through the WebView history and closes the dialog when there is no earlier page.
	 * Any other key closes the dialog at once. Returning true consumes every key, so none reaches
	 * the default Dialog handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			if (mWebView != null && mWebView.canGoBack())
			{
				mWebView.goBack();
			} else
			{
				dismiss();
			}
		} else
		{
			dismiss();
		}
		return true;
	}

	final Runnable mnewtoast = new Runnable()
	{
		public void run()
		{
			Toast.makeText(getContext(), "使用三分钟即可获得积分", Toast.LENGTH_LONG).show();
		}
	};
	final Runnable mMakeNotice = new Runnable()
	{
		public void run()
		{
			Toast.makeText(getContext(), "应用已经开始下载", Toast.LENGTH_LONG).show();
		}
	};

	final Runnable mDuplicateDownload = new Runnable()
	{
		public void run()
		{
			Toast.makeText(getContext(), "该应用已经在下载中，不需重复下载", Toast.LENGTH_LONG).show();
		}
	};

	final Runnable mInstalledApp = new Runnable()
	{
		public void run()
		{
			Toast.makeText(getContext(), "该应用已经安装过", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * 处理网页载入
	 */
	private class QMWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// bringToFront makes the spinner the last child, so it draws above the WebView and the
			// tool bar while a page loads.
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.bringToFront();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{			
			// Replaces the whole content view, so neither the WebView nor the bottom tool bar is
			// shown afterwards. The dialog can then be closed through onKeyDown.
			RelativeLayout errorLayout = new RelativeLayout(getContext());
			TextView mTextView = new TextView(getContext());
			mTextView.setText("***连接失败,请检查网络或返回重试***");
			RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp1.addRule(RelativeLayout.CENTER_IN_PARENT);
			errorLayout.addView(mTextView, rp1);
			errorLayout.setBackgroundColor(Color.WHITE);
			setContentView(errorLayout);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Hidden with GONE when any page finishes, including pages loaded through
			// shouldOverrideUrlLoading.
			mProgressBar.setVisibility(View.GONE);
		}

		/**
		 * Returns true for every URL, so the WebView never navigates on its own. Non-exchange URLs
		 * are loaded into the same view explicitly, and exchange URLs are never loaded at all.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// 以 exchange 开头的链接由本地处理，其余在页面内打开
			if (url.startsWith("exchange"))
			{	
				if(url.length()<=11)return true;
				final String key=url.substring(11);
				// Only the keys "1", "2" and "4" open a dialog. Any other key is consumed
				// silently.
				if ("1".equals(key))
				{
					// No request is sent until the user presses the positive button. The negative
					// button has a null listener, so it only closes the AlertDialog.
					Dialog alertDialog = new AlertDialog.Builder(getContext()).setTitle("温馨提示")
							.setMessage("确认兑换奖品？").setPositiveButton("确定", new DialogInterface.OnClickListener()
							{// 确定
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									exchange_zajindan(key);
								}
							}).setNegativeButton("取消", null).create();
					alertDialog.show();
				} else if ("2".equals(key))
				{
					// The click listener captures this EditText and reads it only when the
					// positive button is pressed.
					final EditText edit=new EditText(getContext());
					Dialog alertDialog = new AlertDialog.Builder(getContext()).setTitle("兑换码兑换")
							.setView(edit)
							.setPositiveButton("确定", new DialogInterface.OnClickListener()
							{// 确定
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Concatenating with an empty string turns the Editable into a
									// String. Only an exactly empty entry is rejected before the
									// request, so spaces are sent as typed.
									String awardCode=edit.getText()+"";
									if(awardCode.equals("")){
										Toast.makeText(getContext(), "兑奖码不能为空", Toast.LENGTH_SHORT).show();
									}else{
										exchange_duihuan(awardCode);									
									}
								}
							}).setNegativeButton("取消", null).create();
					alertDialog.show();
				} else if ("4".equals(key))
				{
					// Same confirmation flow as key "1", but the confirmed key goes to
					// exchange_zhuanpan and its endpoint.
					Dialog alertDialog = new AlertDialog.Builder(getContext()).setTitle("温馨提示")
							.setMessage("确认兑换奖品？").setPositiveButton("确定", new DialogInterface.OnClickListener()
							{// 确定
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									exchange_zhuanpan(key);
								}
							}).setNegativeButton("取消", null).create();
					alertDialog.show();
				}

			} else
			{
				// Keeps ordinary links inside this dialog's WebView instead of handing them
				// elsewhere.
				view.loadUrl(url);
			}
			return true;
		}
	}

	/**
	 * 工具条
	 * 
	 * @return
	 */
	private View getBottomToolsBar()
	{
		RelativeLayout bottomlayout = new RelativeLayout(getContext());
		// Full width, with the height that DensityUtil.DipToPixels returns for 44. Pinned to the
		// parent's bottom, so it overlays the lower edge of the WebView.
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				DensityUtil.DipToPixels(getContext(), 44));
		rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomlayout.setBackgroundResource(R.drawable.lcwx_banner);

		bottomlayout.setLayoutParams(rllp);

		LinearLayout llayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		llayout.setOrientation(LinearLayout.HORIZONTAL);
		bottomlayout.addView(llayout, lllp);

		// 退出按钮
		final ImageButton exit = new ImageButton(getContext());
		exit.setBackgroundResource(android.R.color.transparent);
		exit.setImageResource(R.drawable.lcwx_exit);
		LinearLayout.LayoutParams lllpback = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the only child of the horizontal layout all of its spare width.
		lllpback.weight = 1;
		llayout.addView(exit, lllpback);
		exit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}

		});
		// Swaps between the pressed and normal images on touch down and up, but only while the
		// button is enabled.
		exit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				ImageButton button = (ImageButton) v;
				if (button.isEnabled())
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						button.setImageResource(R.drawable.lcwx_exit_on);
					} else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						button.setImageResource(R.drawable.lcwx_exit);
					}
				}

				// Returning false leaves the event unconsumed, so the button still receives its
				// click and the onClick above can dismiss the dialog.
				return false;
			}
		});

		return bottomlayout;
	}
	/**
	 * Runs the request on a new thread because Android refuses network calls on the main thread.
	 * Only the reply string decides the outcome; no JSON is parsed here.
	 */
	public void exchange_zajindan(final String key)
	{		
		final ProgressDialog loadingDialog = new ProgressDialog(getContext());
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage("处理中...");
		// Touches outside the spinner do not close it; the main-thread callback below dismisses it
		// once the reply is handled.
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
		new Thread()
		{
			@Override
			public void run()
			{
				String res = null;
				Map<String, Object> params;
				try
				{
					params = new HashMap<String, Object>();
					params.put("aid", key);
					params.put("ProID", "1");
					params.put("imsi", TelephoneUtils.getIMSI(getContext()));
					params.put("ChannelID",TelephoneUtils.getChannelID(activity, "channelId"));
					// Any exception while building or sending the request leaves res null, which
					// falls through to the retry toast below.
					res = ApiClient.http_post("http://api.lottery-service.example:9448/bwzAct/eggs/isExchange.php", params, null);
				} catch (Exception e)
				{
					
				}
				
				// Copied to a final local so the anonymous Runnable can capture it.
				final String result = res;
				// Posted to the main looper because toasts, dialogs and dismiss must run on the UI
				// thread.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						loadingDialog.dismiss();
						// Replies "3", "4" and "5" each grant a fixed bundle through sendActivity,
						// list the same amounts in an AlertDialog and then close this dialog. "0"
						// reports that nothing can be exchanged. Any other reply, including null,
						// asks the user to retry and keeps the dialog open. Calling equals on the
						// literal keeps a null result from throwing.
						if ("3".equals(result))
						{
							JniTestHelper.sendActivity(0, 300);
							JniTestHelper.sendActivity(1, 2);
							JniTestHelper.sendActivity(2, 5);
							JniTestHelper.sendActivity(3, 2);
							JniTestHelper.sendActivity(4, 1);
							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							// The AlertDialog is its own window, so it stays visible after
							// dismiss() closes this dialog on the next line.
							new AlertDialog.Builder(getContext()).setMessage("您成功兑换了砖石×300,加血×2,护盾×5,磁铁×2,大招×1").show();
							dismiss();
						} else if ("4".equals(result))
						{
							JniTestHelper.sendActivity(0, 100);
							JniTestHelper.sendActivity(1, 1);
							JniTestHelper.sendActivity(2, 2);
							JniTestHelper.sendActivity(3, 1);							
							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							new AlertDialog.Builder(getContext()).setMessage("您成功兑换了砖石×100,加血×1,护盾×2,磁铁×1").show();
							dismiss();
						} else if ("5".equals(result))
						{
							JniTestHelper.sendActivity(0, 20);
							JniTestHelper.sendActivity(1, 1);
							JniTestHelper.sendActivity(2, 1);							
							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							new AlertDialog.Builder(getContext()).setMessage("您成功兑换了砖石×20,加血×1,护盾×1").show();
							dismiss();
						} else if ("0".equals(result))
						{
							Toast.makeText(getContext(), "兑换失败,暂无奖品可以兑换", Toast.LENGTH_SHORT).show();
						} else
						{
							Toast.makeText(getContext(), "兑换失败,请稍后重试", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}	
	/**
	 * Sends the typed code together with ProID and the TelephoneUtils values. It then parses a
	 * JSON reply with the fields status, type, number and note and reacts to them on the main
	 * thread.
	 */
	public void exchange_duihuan(final String awardCode)
	{
		final ProgressDialog loadingDialog = new ProgressDialog(getContext());
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage("处理中...");
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Map<String, Object> params = new HashMap<String, Object>();
					String imsi=TelephoneUtils.getIMSI(getContext());
					String ChannelID=TelephoneUtils.getChannelID(activity, "channelId");
					params.put("imsi", imsi);
					params.put("ProID", "1");
					params.put("ChannelID", ChannelID);
					params.put("awardCode", awardCode);
					String res = ApiClient.http_post("http://api.lottery-service.example:9448/bwzAct/Exchange/isExchange.php", params, null);
					Log.i("保卫家园活动", "res = " + res);
					// -99 is kept when the reply is null or empty. That value lands in the
					// switch's default branch and shows the retry toast.
					int status=-99;
					int type=0;
					int number=0;
					String note="";
					if(res!=null&&!"".equals(res)){
						JSONObject jsonObj = new JSONObject(res); 
						// optInt returns 0 for a missing field, so a JSON object without status is
						// handled as status 0, the code-already-used toast.
						status=jsonObj.optInt("status");
						type=jsonObj.optInt("type");
						number=jsonObj.optInt("number");
						note=jsonObj.optString("note");
					}									
					Log.i("保卫家园活动", "status = " + status+"\ntype = " + type+"\nnumber = " + number+"\nnote = " + note);
					// Final copies so the main-thread Runnable can capture the parsed values.
					final int fStatus=status;
					final int fType=type;
					final int fNumber=number;
					final String fNote=note;										
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							loadingDialog.dismiss();
							// Status -1 and 0 report an invalid or already-used code, 1 grants a
							// bundle chosen by type, 2 shows nothing from the switch, and any
							// other value shows the retry toast.
							switch (fStatus) {
							case -1:
								Toast.makeText(getContext(), "抱歉，无效兑换码", Toast.LENGTH_SHORT).show();
								break;
							case 0:
								Toast.makeText(getContext(), "该兑换码已使用", Toast.LENGTH_SHORT).show();
								break;
							case 1:
								// Each type from 1 to 12 has its own fixed set of sendActivity
								// calls, and each applies only when number is above 0. For
								// example, status 1, type 7 and number 1 make the single call
								// sendActivity(0, 300), show the success toast and close the
								// dialog. The break inside each branch leaves the switch at once.
								if(fType == 1 && fNumber > 0)
								{
									JniTestHelper.sendActivity(0, 300);
									JniTestHelper.sendActivity(1, 5);	
									JniTestHelper.sendActivity(2, 5);
									JniTestHelper.sendActivity(3, 5);
									JniTestHelper.sendActivity(4, 5);								
									Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									dismiss();
									break;
								}
								else if(fType == 2 && fNumber > 0)
								{
									JniTestHelper.sendActivity(0, 300);
									JniTestHelper.sendActivity(1, 5);	
									JniTestHelper.sendActivity(2, 3);
									JniTestHelper.sendActivity(3, 3);
									JniTestHelper.sendActivity(4, 3);								
									Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									dismiss();
									break;
								}
								else if(fType == 3 && fNumber > 0)
								{
									JniTestHelper.sendActivity(0, 200);
									JniTestHelper.sendActivity(1, 5);	
									JniTestHelper.sendActivity(2, 5);
									JniTestHelper.sendActivity(3, 3);
									JniTestHelper.sendActivity(4, 3);								
									Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									dismiss();
									break;
								}
								else if(fType == 4 && fNumber > 0)
								{
									JniTestHelper.sendActivity(0, 300);
									JniTestHelper.sendActivity(1, 5);	
									JniTestHelper.sendActivity(2, 5);
									JniTestHelper.sendActivity(3, 3);
									JniTestHelper.sendActivity(4, 3);								
									Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									dismiss();
									break;
								}
								else if(fType == 5 && fNumber > 0)
								{
									JniTestHelper.sendActivity(0, 200);
									JniTestHelper.sendActivity(1, 3);	
									JniTestHelper.sendActivity(2, 3);
									JniTestHelper.sendActivity(3, 1);
									JniTestHelper.sendActivity(4, 1);								
									Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									dismiss();
									break;
								}
								else if(fType == 6 && fNumber > 0)
								{
									JniTestHelper.sendActivity(0, 100);
									JniTestHelper.sendActivity(1, 3);	
									JniTestHelper.sendActivity(2, 3);
									JniTestHelper.sendActivity(3, 3);
									JniTestHelper.sendActivity(4, 3);								
									Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									dismiss();
									break;
								}
								else if(fType == 7 && fNumber > 0)
								{
									JniTestHelper.sendActivity(0, 300);					
									Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									dismiss();
									break;
								}
								else if(fType == 8 && fNumber > 0)
								{
									JniTestHelper.sendActivity(0, 200);	
									JniTestHelper.sendActivity(1, 5);														
									Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									dismiss();
									break;
								}
								else if(fType == 9 && fNumber > 0)
								{
									JniTestHelper.sendActivity(0, 200);	
									JniTestHelper.sendActivity(2, 5);														
									Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									dismiss();
									break;
								}
								else if(fType == 10 && fNumber > 0)
								{
									JniTestHelper.sendActivity(0, 100);	
									JniTestHelper.sendActivity(4, 5);														
									Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									dismiss();
									break;
								}
								else if(fType == 11 && fNumber > 0)
								{
									JniTestHelper.sendActivity(0, 100);	
									JniTestHelper.sendActivity(1, 1);	
									JniTestHelper.sendActivity(2, 1);
									JniTestHelper.sendActivity(3, 3);
									JniTestHelper.sendActivity(4, 3);								
									Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									dismiss();
									break;
								}
								else if(fType == 12 && fNumber > 0)
								{	
									JniTestHelper.sendActivity(1, 4);	
									JniTestHelper.sendActivity(2, 4);
									JniTestHelper.sendActivity(3, 3);
									JniTestHelper.sendActivity(4, 3);								
									Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									dismiss();
									break;
								}
								// Reached when type is outside 1 to 12 or number is 0 or less.
								// Nothing is granted, no toast appears and the dialog stays open.
								break;
							case 2:
								// Status 2 produces no toast; any message for it comes from the
								// note check after the switch.
								break;
							default:
								Toast.makeText(getContext(), "兑换失败,请稍后重试", Toast.LENGTH_SHORT).show();
							}								
							// Runs for every parsed status, so a non-blank note is shown even
							// after a successful grant has dismissed this dialog. optString
							// returns an empty string for a missing note, so no alert appears
							// then.
							if(!"".equals(fNote.trim()))
							{
								new AlertDialog.Builder(getContext()).setMessage(fNote.trim()).create().show();
							}
						}
					});
				} catch (Exception e)
				{
					// A JSON parse error or any exception from the request lands here. The spinner
					// still has to be closed on the main thread, and a retry toast is shown.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							loadingDialog.dismiss();
							Toast.makeText(getContext(), "兑换失败,请稍后重试", Toast.LENGTH_SHORT).show();
						}
					});
				}
		}
	}.start();
	}	
	/**
	 * Follows the same flow as exchange_zajindan, but against the award endpoint and with a longer
	 * reply table. Replies "3" to "9" grant fixed bundles, "0" reports that there is no prize, and
	 * anything else, including a failed request, asks the user to retry.
	 */
	public void exchange_zhuanpan(final String key)
{		
	final ProgressDialog loadingDialog = new ProgressDialog(getContext());
	loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	loadingDialog.setMessage("处理中...");
	loadingDialog.setCanceledOnTouchOutside(false);
	loadingDialog.show();
	new Thread()
	{
		@Override
		public void run()
		{
			String res = null;
			Map<String, Object> params;
			try
			{
				params = new HashMap<String, Object>();
				params.put("aid", key);
				params.put("ProID", "1");
				params.put("imsi", TelephoneUtils.getIMSI(getContext()));
				params.put("ChannelID",TelephoneUtils.getChannelID(activity, "channelId"));
				// Any exception here leaves res null, which reaches the final else branch and its
				// retry toast.
				res = ApiClient.http_post("http://api.lottery-service.example:9448/bwzAct/award/isExchange.php", params, null);
			} catch (Exception e)
			{
				
			}							
			final String result = res;	
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					loadingDialog.dismiss();
					// Each granting reply calls sendActivity first, then shows the toast and the
					// AlertDialog, and closes this dialog last.
					if ("3".equals(result))
					{
						JniTestHelper.sendActivity(0, 300);
						JniTestHelper.sendActivity(1, 1);
						JniTestHelper.sendActivity(2, 1);
						JniTestHelper.sendActivity(3, 3);
						JniTestHelper.sendActivity(4, 3);
						Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
						new AlertDialog.Builder(getContext()).setMessage("您成功兑换了砖石×300,加血×1,护盾×1,磁铁×3,大招×3").show();
						dismiss();
					} else if ("4".equals(result))
					{
						JniTestHelper.sendActivity(0, 200);
						JniTestHelper.sendActivity(1, 1);
						JniTestHelper.sendActivity(2, 1);
						JniTestHelper.sendActivity(3, 1);
						JniTestHelper.sendActivity(4, 2);
						Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
						new AlertDialog.Builder(getContext()).setMessage("您成功兑换了砖石×200,加血×1,护盾×1,磁铁×1,大招×2").show();
						dismiss();
					} else if ("5".equals(result))
					{
						JniTestHelper.sendActivity(0, 150);
						JniTestHelper.sendActivity(1, 1);
						JniTestHelper.sendActivity(2, 1);
						Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
						new AlertDialog.Builder(getContext()).setMessage("您成功兑换了砖石×150,加血×1,护盾×1").show();
						dismiss();
					} else if ("6".equals(result))
					{
						JniTestHelper.sendActivity(0, 100);
						JniTestHelper.sendActivity(1, 1);
						JniTestHelper.sendActivity(2, 1);
						Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
						new AlertDialog.Builder(getContext()).setMessage("您成功兑换了砖石×100,加血×1,护盾×1").show();
						dismiss();
					} else if ("7".equals(result))
					{
						JniTestHelper.sendActivity(0, 50);
						JniTestHelper.sendActivity(1, 1);
						Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
						new AlertDialog.Builder(getContext()).setMessage("您成功兑换了砖石×50,加血×1").show();
						dismiss();
					} else if ("8".equals(result))
					{
						// Replies "8" and "9" make the same single call, sendActivity(4, 3), and
						// show the same message.
						JniTestHelper.sendActivity(4, 3);
						Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
						new AlertDialog.Builder(getContext()).setMessage("您成功兑换了必杀×3").show();
						dismiss();
					} else if ("9".equals(result))
					{
						JniTestHelper.sendActivity(4, 3);
						Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
						new AlertDialog.Builder(getContext()).setMessage("您成功兑换了必杀×3").show();
						dismiss();
					} else if ("0".equals(result))
					{
						Toast.makeText(getContext(), "兑换失败,暂无奖品可以兑换", Toast.LENGTH_SHORT).show();
					} else
					{
						Toast.makeText(getContext(), "兑换失败,请稍后重试", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}.start();
}			
}
