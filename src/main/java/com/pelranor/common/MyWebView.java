/*
 * Hosts a web page inside a dialog, either full-screen or sized to a scaled fraction of the
 * screen, and connects that page to the rest of the app. Callers must set the static configuration
 * with one of the InitInfo overloads before they construct the dialog, because the constructor
 * reads iWndStyle and onCreate reads strUrl, strNeedRotate, needWidth and needHeight. onCreate
 * sizes the window, sets up the WebView and its clients, and creates a main-looper Handler that
 * turns messages 1, 2 and 3 into showing the progress bar, hiding it, and showing an alert. The
 * page reaches Java through the "wst" bridge, and WebSocket events are pushed back into the page
 * as chatWebSocket JavaScript calls. Pop-up windows open in one child WebView laid over the main
 * one.
 */
package com.pelranor.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelranor.lobby.AndroidBug5497Workaround;
import com.pelranor.lobby.lobby;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.ExScreenAdapt;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWebView extends  Dialog{

    /**
     * Static so that the constructor can pass it to the super call. The InitInfo overloads switch
     * it between the full-screen theme and the RTools "dialog" style, and the value carries over
     * to every later instance.
     */
    private static int iWndStyle = android.R.style.Theme_NoTitleBar_Fullscreen;
    /**
     * Single-Uri callback stored by the openFileChooser variants. onActivityResult fills it only
     * when uploadMessageAboveL is null.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Multi-Uri callback from onShowFileChooser. It takes precedence in onActivityResult and is
     * cleared after onActivityResultAboveL delivers its result.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    public ProgressBar proBar = null;
    /**
     * Set once by quitWebView. startFunction and CallbackByJS check it so that a second quit
     * request does not call dismiss again.
     */
    public boolean bQuitReqIsSend = false;
    /**
     * Cleared in onPageStarted and set in onPageFinished of the main WebView only; the child
     * window does not touch it.
     */
    public boolean bPageIsLoaded = false;
    //只有游戏自己的页面(与strUrl同一主机)才能调用wst
    private volatile boolean bPageIsGame = true;
    /**
     * Starts as the real display size. In sized mode it is replaced by the dialog's target size,
     * and it is compared against iDisHeight when the frame layout is sized.
     */
    private int iDisWidth = 0;
    private int iDisHeight = 0;
    /**
     * Button size and offset, derived in onCreate from the iBtnIni* values scaled to the screen.
     */
    private int iBtnWidth = 0;
    private int iBtnHeight = 0;
    private int iBtnX = 0;
    private int iBtnY = 0;
    /**
     * Button metrics in reference-frame units, 640 wide and iFrameHeight tall. Sized mode
     * overwrites all of these before scaling.
     */
    private int iBtnIniWidth =134;
    private int iBtnIniHeight = 70;
    private int iBtnIniGapX = 11;
    private int iBtnIniGapY = 10;
    private int iIniTop = 75;
   /**
    * Reference height used as the divisor for vertical scaling. In full-screen mode it is raised
    * to 1136 on screens taller than 1.65 times their width.
    */
   private int iFrameHeight = 960;
    /**
     * Base font size in reference units; it is set to 30 in sized mode and scaled to the screen in
     * onCreate.
     */
    private float fFontSize = 50;
    private WebView webView;
    /**
     * The single pop-up child window, or null when none is open. onCreateWindow, the home button
     * and the back key all depend on this null check.
     */
    private WebView newWebView;
    public Handler handlerMsg = null;
    private lobby mainActivity = null;
    FrameLayout layout_webview;
    ValueCallback<Uri> mUploadMessage = null;

    /**
     * Static configuration shared by every instance and overwritten by each InitInfo call.
     */
    protected static String strUrl = "";
    protected static String strTitle = "";
    protected static String strNeedRotate = "";
    protected static int needWidth = 0;
    protected static int needHeight = 0;
    /**
     * Set to 1 when the title is "Toko", which turns on gojek: URL hand-off. It becomes 2 once a
     * completion page finishes loading, and it is still above 0 then, so the hand-off stays on.
     */
    protected static int iRechargeState = 0;

    /**
     * The context must be the lobby activity; any other Context fails the cast with
     * ClassCastException.
     */
    public MyWebView(Context context) {
        super(context, iWndStyle);
        this.mainActivity = (lobby)context;
    }

    /**
     * Full-screen setup. needWidth and needHeight are reset to 0 so that onCreate takes the
     * full-screen branch, and the window style returns to the full-screen theme.
     */
    public static void InitInfo(String url, String title,String isNeedRotate){
        strUrl  = url;
        strTitle = title;
        strNeedRotate = isNeedRotate;
        needWidth = 0;
        needHeight = 0;
        iRechargeState = 0;
        iWndStyle = android.R.style.Theme_NoTitleBar_Fullscreen;
        System.out.println("MyWebView InitInfo:strUrl="+strUrl+",strTitle="+strTitle+",strNeedRotate="+strNeedRotate );
        if(strTitle!=null && strTitle.equalsIgnoreCase("Toko")){
            iRechargeState = 1;
        }
    }

    /**
     * Sized setup. width and height are parsed with Integer.valueOf, so text that is not numeric
     * throws NumberFormatException. strNeedRotate is forced to "0", and a positive width and
     * height select the sized branch in onCreate.
     */
    public static void InitInfo(String url, String title,String width,String height){
        strUrl  = url;
        strTitle = title;
        strNeedRotate = "0";
        needWidth = Integer.valueOf(width);
        needHeight = Integer.valueOf(height);
        iRechargeState = 0;
        iWndStyle = RTools.getStyle("dialog");
        System.out.println("MyWebView InitInfo2:strUrl="+strUrl+",strTitle="+strTitle+",strWidth="+needWidth+",StrHeight="+needHeight );
        if(strTitle!=null && strTitle.equalsIgnoreCase("Toko")){
            iRechargeState = 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("MyWebView onCreate,strNeedRotate"+strNeedRotate);
        // requestWindowFeature must run before setContentView; Android rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);
        this.setContentView(RTools.getLayout("webview"));
        proBar = findViewById(RTools.getID("loadingbar"));
        proBar.setVisibility(View.GONE);
        ExScreenAdapt.hideBottomMenuWithWindow(this.getWindow());
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the whole display, system bars included, so the scaling below
        // works from the physical pixel size.
        mainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        iDisWidth = dm.widthPixels;
        iDisHeight = dm.heightPixels;
        if(strNeedRotate.equalsIgnoreCase("1")){
            //按钮尺寸计算==
            float fRate = 0 / 70.0f;
            iBtnWidth = (int)(iBtnIniWidth*fRate);
            iBtnHeight = (int)(iBtnIniHeight *fRate);
            iBtnX =  (int)(iBtnIniGapX*fRate);
            iBtnY =(int)(iBtnIniGapY*fRate);
        }
        else{
            //非旋转
            if(needWidth>0&&needHeight>0) {
                //自动计算适合的尺寸，==
                iIniTop = 70;
                iBtnIniWidth = 60;
                iBtnIniHeight = 60;
                iBtnIniGapX = 535;
                iBtnIniGapY = 1;
                iDisWidth = (int)((float)needWidth/640*dm.widthPixels);
                iDisHeight = (int)((float)needHeight/960*dm.heightPixels);
                Window dialogWindow = this.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER);
                lp.width = iDisWidth;
                lp.height = iDisHeight;
                dialogWindow.setAttributes(lp);
                fFontSize = 30;
                //按钮尺寸计算==
                iBtnWidth = (int)((float)iBtnIniWidth/960* dm.heightPixels);
                iBtnHeight = (int)((float)iBtnIniHeight/960* dm.heightPixels);
                iBtnX =  iBtnIniGapX*dm.widthPixels/640;
                iBtnY =iBtnIniGapY*dm.heightPixels/iFrameHeight;
                System.out.println("iBtnWidth="+iBtnWidth+",iBtnHeight="+iBtnHeight+",iTopHeight0,iDisWidth="+iDisWidth);
            }
            else {
               //自动计算尺寸
                if(dm.heightPixels/(float)dm.widthPixels>1.65) iFrameHeight = 1136;
                //按钮尺寸计算==
                iBtnWidth = iBtnIniWidth*dm.widthPixels/640;
                iBtnHeight = iBtnIniHeight*dm.heightPixels/iFrameHeight;
                iBtnX =  iBtnIniGapX*dm.widthPixels/640;
                iBtnY =iBtnIniGapY*dm.heightPixels/iFrameHeight;
            }
        }
        // Float scaling by screen height over the reference height. On the 1080x1920 example,
        // full-screen gives 50*1920/1136 = 84.5 and sized mode gives 30*1920/960 = 60.
        fFontSize = fFontSize * dm.heightPixels/iFrameHeight;

        layout_webview = findViewById(RTools.getID("webViewFrameLayout"));
        if(iDisWidth>iDisHeight) {
            float fRate = (float)iDisWidth / iDisHeight;
            if (fRate > 2.1666667f) {
                layout_webview.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            else if (fRate == 2.1666667f) {
                layout_webview.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            else{
                layout_webview.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
        }
        else{
            layout_webview.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        layout_webview.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        AndroidBug5497Workaround.assistActivity(this,0,strNeedRotate.equalsIgnoreCase("0"));
        // Bound to the main looper so that callbacks on any thread can show or hide the progress
        // bar (1 and 2) or show an AlertDialog whose message is the String in msg.obj (3).
        handlerMsg = new Handler(mainActivity.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1)
                {
                    proBar.setVisibility(View.VISIBLE);
                }else if (msg.what == 2) {
                    proBar.setVisibility(View.GONE);
                } else if (msg.what == 3) {
                    new AlertDialog.Builder(mainActivity).setTitle("Warning").setMessage((String)msg.obj)
                            .setPositiveButton("OK", null).create().show();
                }
            }
        };
        webView = findViewById(RTools.getID("webView"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//允许WebView使用JavaScript
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        webView.clearHistory();
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);//插件按需加载
        webSettings.setSupportZoom(true);//WebView支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        // Exposes this dialog to page script as "wst". Page script can call only the methods
        // marked @JavascriptInterface: CallbackByJS and CallbackByJSForWXEnjoy.
        webView.addJavascriptInterface(this, "wst");//js调用java函数
        //允许js自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //是否允许访问文件
        webSettings.setAllowFileAccess(true);
        //内容布局方式
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //多窗口
        webSettings.setSupportMultipleWindows(true);
        webSettings.setGeolocationEnabled(false);
        //默认缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        String strUserAgent = webSettings.getUserAgentString();
        String appName = AndroidApi.GetSelfPackageName();//获取apk name
        String versionCode = AndroidApi.GetSelfVersion();//获取apk version
        // Appends "; myappwebview/<package>/<version>/my_end" to the default user agent so that
        // pages can tell they run inside this app.
        String strAddStr = "; myappwebview/" + appName + "/" + versionCode+"/my_end"; //在原来的基础上添加
        strUserAgent += strAddStr;
        webSettings.setUserAgentString(strUserAgent);

        FrameLayout.LayoutParams  vlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(vlp);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Every navigation in the main view passes through here, and it always returns true, so
        // the WebView never navigates on its own. Either the URL is reloaded explicitly or it is
        // handed out.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url != null) {
                    System.out.println("MyWebView:shouldOverrideUrlLoading url=" + url);
                }
               // While recharge is active, gojek: URLs go to an external app through ACTION_VIEW.
               // If no app can take them, the failure is only logged and the current page stays.
               if(iRechargeState>0&&url.startsWith("gojek:")){
                    //交给外部应用处理
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        System.out.println("MyWebView shouldOverrideUrlLoading Exception:"+anfe.getMessage());
                    }
                    catch (Exception ex){
                        System.out.println("MyWebView shouldOverrideUrlLoading Exception:"+ex.getMessage());
                    }
                }
                else {
                    view.loadUrl(url);
                }
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                bPageIsLoaded = false;
                // Recomputed on every page start. A page on the same host as strUrl sets it true;
                // a different host or a null url sets it false. TextUtils.equals treats two null
                // hosts as equal.
                bPageIsGame = url != null && TextUtils.equals(Uri.parse(strUrl).getHost(), Uri.parse(url).getHost());
                handlerMsg.sendEmptyMessage(1);
                if (url != null) {
                    System.out.println("MyWebView:onPageStarted url=" + url);
                }
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url)
            {
                bPageIsLoaded = true;
                handlerMsg.sendEmptyMessage(2);
                // A finishing about:blank load does not reveal the WebView; any other finished
                // page makes it visible.
                if(!url.equalsIgnoreCase("about:blank")) {
                    webView.setVisibility(View.VISIBLE);
                }
                if(iRechargeState>0) {
                    // A recharge flow is marked complete (state 2) when the finished URL contains
                    // "airtime/complete" or "unibox/result".
                    if(url.indexOf("airtime/complete")!=-1||url.indexOf("unibox/result")!=-1) iRechargeState = 2;
                    if (url != null) {
                        System.out.println("MyWebView onPageFinished url="+url);
                      }
                }

                if (url != null) {
                    System.out.println("MyWebView:onPageFinished url=" + url);
                }
                super.onPageFinished(view, url);
                if(webView!=null){
                    System.out.println("MyWebView:height="+webView.getHeight()+",con="+webView.getContentHeight()+",sclae="+webView.getScale());
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog,
                                          boolean userGesture, android.os.Message resultMsg) {
                // Only one pop-up exists at a time. The first request builds the child, hands it
                // to WebView through the transport and returns true. Later requests, while a child
                // is open, create no window and send no resultMsg. If the main view's hit test is
                // on a link, that link opens in the external browser through
                // AndroidApi.OpenBrowser and the method returns false; otherwise it returns true.
                String url = null;
                System.out.println("newWebView:onCreateWindow dialog=" + dialog + " userGesture=" + userGesture);
                if (newWebView == null) {
                    newWebView = new WebView(view.getContext());
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    // The child is added inside the main WebView, which is a ViewGroup, with
                    // MATCH_PARENT, so it covers the main page entirely.
                    view.addView(newWebView, params);
                    //配置
                    newWebView.getSettings().setSupportZoom(true);
                    newWebView.getSettings().setUseWideViewPort(true); //将图片调整到适合webview的大小
                    newWebView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
                    newWebView.getSettings().setAllowFileAccess(true);
                    // Multiple windows are off in the child, so window.open there loads into the
                    // child itself instead of calling onCreateWindow again. The child also gets no
                    // "wst" bridge.
                    newWebView.getSettings().setSupportMultipleWindows(false);
                    newWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    newWebView.getSettings().setJavaScriptEnabled(true);//允许WebView使用JavaScript
                    newWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    newWebView.getSettings().setDomStorageEnabled(true);
                    String strUserAgent = newWebView.getSettings().getUserAgentString();
                    String appName = AndroidApi.GetSelfPackageName();//获取apk name
                    String versionCode = AndroidApi.GetSelfVersion();//获取apk version
                    String strAddStr = "; myappwebview/" + appName + "/" + versionCode+"/my_end"; //添加自己想要添加的标识
                    strUserAgent += strAddStr;
                    newWebView.getSettings().setUserAgentString(strUserAgent);
                    newWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    // Set web view client
                    newWebView.setWebViewClient(new WebViewClient(){
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            if (url != null) {
                                System.out.println("newWebView:shouldOverrideUrlLoading url=" + url);
                            }
                            if (url != null && url.contains("://") && !url.startsWith("http")) {
                                try {
                                    System.out.println("newWebView:try start app --> " + url);
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW, Uri.parse(url));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    mainActivity.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                view.loadUrl(url);
                                return true;
                            }
                            return true;
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon)
                        {
                            handlerMsg.sendEmptyMessage(1);
                            if (url != null) {
                                System.out.println("newWebView:onPageStarted url=" + url);
                            }
                            super.onPageStarted(view, url, favicon);
                        }
                        @Override
                        public void onPageFinished(WebView view, String url)
                        {
                            handlerMsg.sendEmptyMessage(2);
                            if (url != null) {
                                System.out.println("newWebView:onPageFinished url=" + url);
                            }
                            super.onPageFinished(view, url);
                            if(newWebView!=null){
                                System.out.println("newWebView:height="+newWebView.getHeight()+",con="+newWebView.getContentHeight()+",sclae="+newWebView.getScale());
                            }
                        }
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                        {
                            System.out.println("newWebView:onReceivedError errorCode=" + errorCode);
                            System.out.println("newWebView:onReceivedError description=" + description);
                            System.out.println("newWebView:onReceivedError failingUrl=" + failingUrl);
                        }
                    });
                    // Reuses the same chrome client, so alerts and file choosers raised in the
                    // child take the same paths as in the main view.
                    newWebView.setWebChromeClient(this);

                    // The home button closes the child and clears newWebView, so the next
                    // onCreateWindow builds a fresh one.
                    final ImageButton btnHome = new ImageButton(newWebView.getContext());
                    btnHome.setBackgroundColor(Color.TRANSPARENT);
                    btnHome.setBackgroundResource(RTools.getDrawable("web_home"));
                    btnHome.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (newWebView != null) {
                                removeSelfFromParent(newWebView);
                                newWebView = null;
                            }
                        }
                    });
                    newWebView.addView(btnHome);

                    // The new window shows its content only after the child is put into the
                    // transport and resultMsg is sent back to its target.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                } else {
                    if (view.getHitTestResult().getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || view.getHitTestResult().getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        url = view.getHitTestResult().getExtra();
                    }
                    if (url != null) {
                        AndroidApi.OpenBrowser(url);
                        return false;
                    }
                }
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Shows the alert natively through handler message 3 and confirms the JsResult at
                // once, so page script continues without waiting for OK to be tapped.
                android.os.Message msg = new android.os.Message();
                msg.what = 3;
                msg.obj = message;
                MyWebView.this.handlerMsg.sendMessage(msg);
                result.confirm();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true commits to calling filePathCallback later. The result must arrive
                // through onActivityResult with request code 6, the only code that method handles.
                uploadMessageAboveL = filePathCallback;
                mainActivity.openImageChooserActivity();
                return true;
            }

            // All three openFileChooser forms store the single-Uri callback and open the same
            // image chooser through lobby.
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                mainActivity.openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                mainActivity.openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                        String capture) {
                uploadMessage = uploadMsg;
                mainActivity.openImageChooserActivity();
            }

        });
        // Downloads are not saved here; the URL is handed to whatever activity handles
        // ACTION_VIEW.
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        // Clearing the cache and history before the first load means content is fetched fresh and
        // back navigation cannot reach pages from an earlier session.
        webView.clearCache(true);
        webView.clearHistory();
        webView.loadUrl(strUrl);
    }

    /**
     * Does nothing for a null view or a view that has no ViewGroup parent.
     */
    public static void removeSelfFromParent(View child) {
        if (child != null) {
            ViewParent parent = child.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(child);
            }
        }
    }

    /**
     * 处理作为<input type=file>标签情况
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        System.out.println("onActivityResult requestCode = " + requestCode +"data =" + data);
        if (requestCode == 6) {
            if (null == uploadMessage && null == uploadMessageAboveL)
                return;
            // Null when the user cancelled or when no Intent came back.
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null
                    : data.getData();
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                if (data == null)
                {
                    uploadMessage.onReceiveValue(null);
                    return;
                }
                String path = "file://"+ getRealPathFromUri(lobby.getContext(), result);
                Uri finalUri = Uri.parse(path);
                System.out.println("onActivityResult uri = " + finalUri + "   sourcePath =" + path );
                uploadMessage.onReceiveValue(finalUri);
                uploadMessage = null;
            } else
                uploadMessage.onReceiveValue(null);
        }
    }

    /**
     * 处理作为<input type=file>标签情况(多选回调)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode,
                                        Intent data)
    {
        // Exits on any other request code or when there is no pending callback.
        if (requestCode != 6
                || uploadMessageAboveL == null)
            return;
        if (data == null)
        {
            uploadMessageAboveL.onReceiveValue(null);
            return;
        }
        System.out.println("onActivityResult onActivityResultAboveL = " + requestCode);
        Uri[] results = null;
        // Multi-select fills results from clipData, but a non-null dataString then replaces them
        // with a single Uri. Picking three items with a null dataString yields three Uris;
        // cancelling yields null. Either way the callback is invoked and cleared, so the page's
        // file input is released.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            if (clipData != null)
            {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++)
                {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null)
                results = new Uri[] { Uri.parse(dataString) };
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Delegates to the variant that resolves paths through the document id.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri)
    {
            return getRealPathFromUri_AboveApi19(context, contentUri);
    }

    /**
     * 针对api19以上的
     *
     * @return 如果Uri对应的文件为null，就返回null
     */
    @SuppressLint("NewApi")
    private static String getRealPathFromUri_AboveApi19(Context context, Uri contentUri) {
        System.out.println("getRealPathFromUri_AboveApi19 uri =" + contentUri);
        String filePath = null;
        // The document id has the form "image:42". The part after ':' is used as the MediaStore
        // _ID, and the DATA column of the first matching row is the path, or null when no row
        // matches.
        String wholeID = DocumentsContract.getDocumentId(contentUri);
        // 使用':'分割
        String id = wholeID.split(":")[1];
        String[] projection = {MediaStore.Images.Media.DATA};
        String selection = MediaStore.Images.Media._ID + "=?";
        String[] selectionArgs = {id};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        int columnIndex = cursor.getColumnIndex(projection[0]);
        if (cursor.moveToFirst())
            filePath = cursor.getString(columnIndex);
        cursor.close();
        return filePath;
    }

    /**
     * 针对api11与api18之间的
     *
     * @return 如果Uri对应的文件为null，就返回null
     */
    @SuppressLint("NewApi")
    private static String getRealPathFromUri_Api11To18(Context context, Uri contentUri) {
        // Queries DATA directly on the given Uri; CursorLoader.loadInBackground runs synchronously
        // on the calling thread.
        System.out.println("getRealPathFromUri 0");
        String[] projection = {MediaStore.Images.Media.DATA};

        String result = null;
        System.out.println("getRealPathFromUri 1");

        CursorLoader cursorLoader = new CursorLoader(context, contentUri, projection, null, null, null);
        System.out.println("getRealPathFromUri 2");

        Cursor cursor = cursorLoader.loadInBackground();
        System.out.println("getRealPathFromUri 3");

        if (null != cursor) {
            cursor.moveToFirst();
            System.out.println("getRealPathFromUri 4");

            int column_index = cursor.getColumnIndex(projection[0]);
            result = cursor.getString(column_index);
            System.out.println("getRealPathFromUri 5");

            cursor.close();
            System.out.println("getRealPathFromUri 6");

        }
        return result;
    }

    /**
     * 针对api11以下的
     *
     * @return 如果Uri对应的文件为null，就返回null
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static String getRealPathFromUri_BelowApi11(Context context, Uri contentUri) {
        // Same DATA lookup through a direct ContentResolver query; null when the query returns no
        // cursor.
        String[] projection = {MediaStore.Images.Media.DATA};

        String result = null;

        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        if (null != cursor) {
            cursor.moveToFirst();

            int column_index = cursor.getColumnIndex(projection[0]);

            result = cursor.getString(column_index);
            cursor.close();
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        // Back closes the pop-up child first and then steps back in the main history. Otherwise it
        // falls to the default handling, which does not close the dialog because onCreate called
        // setCancelable(false).
        if(iKeyCode == KeyEvent.KEYCODE_BACK) {
            if(newWebView!=null){
                removeSelfFromParent(newWebView);
                newWebView = null;
                return false;
            }
            if(webView.canGoBack()){
                webView.goBack();
                return false;
            }
        }
        return super.onKeyDown(iKeyCode, event);
    }

    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d("cocos mywebview","onWindowFocusChanged() hasFocus="+hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // The bottom menu is hidden again every time the dialog regains focus.
        if (hasFocus)
        {
            ExScreenAdapt.hideBottomMenuWithWindow(getWindow());
        }
    }


    private void quitWebView()
    {
        // The flag is set before dismiss so that quit requests arriving afterwards are ignored.
        bQuitReqIsSend = true;
        dismiss();
    }

    protected void startActivityForResult(Intent intent, int requestCode)
    {
    }

    /**
     * Closes the dialog only when the main page has no back history and no quit is already under
     * way.
     */
    public void startFunction()
    {
        System.out.println("js调用了java函数startFunction");
        if (!this.bQuitReqIsSend)
        {
            if (!webView.canGoBack()) {
                quitWebView();
            }
        }
    }

    @JavascriptInterface
    public void CallbackByJS(String strParam,String strIfQuit)
    {
        System.out.println("js调用了java函数CallbackByJS,strParam="+strParam+",strIfQuit="+strIfQuit);
        // Calls are ignored unless the current page is on strUrl's host. Commands are chosen by
        // prefix: wsurl_wsprotocol_ (reconnect), wssend_ (send) and wx_share_ (parse). Any
        // non-empty parameter is then forwarded as message 178, "true" in strIfQuit closes the
        // dialog, and "quit_app" exits the game.
        if (!bPageIsGame) return;
        if (strParam.startsWith( "wsurl_wsprotocol_" ) ){ //判断字符串 是否以wsurl_wsprotocol_开头。
            // 格式: wsurl_wsprotocol_<地址>_<协议>，地址取到前缀后第一个'_'为止
            String tep_address = "null",tep_protocol = "null";
            int  short_offset = 0;
            //循环扫描
            for ( int i = "wsurl_wsprotocol_".length() ;  i < strParam.length(); i++ ) {
                if ( strParam.charAt(i) == '_' && short_offset == 0)
                {
                    short_offset = i;
                }
            }
            tep_address  =  strParam.substring( "wsurl_wsprotocol_".length() , short_offset );
            tep_protocol =  strParam.substring( (short_offset + 1 ), ( strParam.length() ) );

            System.out.print( short_offset );
            System.out.print( "wsurl_wsprotocol_".length() );
            System.out.print("wsurl_wsprotocol_   "+ tep_address + "\n"   );
            System.out.print("wsurl_wsprotocol_   "+ tep_protocol + "\n"   );
            boolean bWebSocketDisconnect = false;
            // Any existing client is disconnected, and the flag always ends up true, so every
            // wsurl command builds and connects a brand-new client.
            if (gWebSocketClient == null) {
                bWebSocketDisconnect = true;
            } else if (gWebSocketClient != null) {
                if (gWebSocketClient.GetSocket() == null) {
                    bWebSocketDisconnect = true;
                } else {
                    gWebSocketClient.disconnect();
                    bWebSocketDisconnect = true;
                }
            }
            if ( bWebSocketDisconnect  ) {
                URI uri = URI.create(tep_address);
                gWebSocketClient = new WebSocketClient(uri, tep_protocol, new WebSocketListener(), null);
                gWebSocketClient.connect();
            }
        }
        if (strParam.startsWith( "wssend_" ) )
        {
            // Everything after "wssend_" is sent as text; the command is dropped when no client
            // exists.
            String tepname = strParam.substring("wssend_".length(), strParam.length());
            System.out.println( tepname + "\n" );
            if( gWebSocketClient != null)
            {
                gWebSocketClient.send( tepname   );
            }
        }
        if ( strParam.startsWith( "wx_share_" ) )
        {//=======
            String strTemp = strParam.substring("wx_share_".length(),strParam.length());
            System.out.println( strTemp + "\n" );
            // Exactly three '_'-separated parts are required, and each is parsed with
            // Integer.valueOf.
            String[] parts = strTemp.split("_");
            if(parts.length==3){
                // 格式: shareKey_couponID_subChannel
                Integer.valueOf(parts[0]).intValue();
                Integer.valueOf(parts[1]).intValue();
                Integer.valueOf(parts[2]).intValue();
            }
        }
        // Every non-empty parameter, websocket commands included, goes to AndroidApi.handlerMsg as
        // message 178 with the full string in obj.
        if(strParam.length()>0){
            android.os.Message msg = new android.os.Message();
            msg.what = 178;
            msg.obj = strParam;
            AndroidApi.handlerMsg.sendMessage(msg);
        }
        if (strIfQuit.equalsIgnoreCase("true")&&!this.bQuitReqIsSend)
        {
            quitWebView();
        }
        if (strParam.equalsIgnoreCase("quit_app")) {
            AndroidApi.GameExit("");
        }
    }
    public WebView GetWebView()
    {
        return webView;
    }
    @JavascriptInterface
    public void CallbackByJSForWXEnjoy(String strParam,String strContent,String strUrl0,String strShareType)
    {
        System.out.println("js调用了java函数CallbackByJSForWXEnjoy,strParam="+strParam+",strContent="+strContent+",strUrl="+strUrl0+",strShareType="+strShareType);
        if (!bPageIsGame) return;
        // Sharing runs only for the two listed package names and for share types "2" or "4". The
        // page's title, text and URL are passed along with an empty image and target "1".
        if((AndroidApi.GetSelfPackageName().equalsIgnoreCase("com.pelranor.lobby")||AndroidApi.GetSelfPackageName().equalsIgnoreCase("com.pelranor.lobby.baidu")) &&( strShareType.equalsIgnoreCase("2") || strShareType.equalsIgnoreCase("4"))){
            String strImageUrl = "";
            String strSiteName = "", strShareTarget = "1", strCallback = "", strValue = "";
            String strTitle = strParam, strSummary = strContent, strSiteUrl = strUrl0, strAppID = AndroidShare.strAppID;
            AndroidShare.GameShare(strShareType,strImageUrl,strTitle,strSummary,strSiteUrl,strAppID,strSiteName,strCallback,strShareTarget,strValue);
        }
    }

    /**
     * A blocking network read on the calling thread, so it must not run on the main thread. Lines
     * are joined without newlines, and a bad URL or an I/O error returns whatever was read so far,
     * possibly "".
     */
    public String getHtmlSource(String url)
    {
        StringBuffer stringBuffer = new StringBuffer();//定义变量内容为可变
        URL getUrl;
        try {
            getUrl = new URL(url);//设定要获取源代码的目标URL
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(getUrl.openStream(), "UTF-8"))) {
                String lines = null;
                while((lines=reader.readLine())!=null){
                    stringBuffer.append(lines);//逐行读取目标URL的源代码
                }
            }   //释放BufferedReader读取数据的实例
        } catch (MalformedURLException e) {
            System.out.println("你输入的URL格式有问题！请仔细输入");//处理URL转换异常
        } catch (IOException e) {
            e.printStackTrace();//处理IO异常
        }
        return stringBuffer.toString();
    }

    public String getTitle(String html)
    {
        List <String> list=new ArrayList<String>();
        // The non-greedy pattern matches each <title>…</title> pair on a single line; the text
        // from getHtmlSource already has no newlines. Matches are concatenated and their tags
        // stripped, so "<title>A</title>…<title>B</title>" gives "AB".
        String reg = "<title>.*?</title>";
        Pattern pattern = Pattern.compile(reg);//使用Pattern来编译正则表达式
        Matcher matcher = pattern.matcher(html);//查找到正则表达式所要截取的字符串
        while(matcher.find()){
            list.add(matcher.group());//获取表达式的字符串
        }
        String tag="";
        for(int i=0;i<list.size();i++){
            tag=tag+list.get(i);
        }
        return outTag(tag);
    }

    public String outTag(String tag)
    {
        // Removes every <…> tag non-greedily and keeps the text between tags.
        return tag.replaceAll("<.*?>", "");//用空替换所获取到的字符
    }

    public void ChangeTitle(String title)
    {
        // Requires the layout to contain a view with the id "title"; setText must run on the UI
        // thread.
        TextView textView = findViewById(RTools.getID("title"));
        textView.setText(title);
    }

    private class MyWebViewDownLoadListener implements DownloadListener
    {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mainActivity.startActivity(intent);
        }
    }

    /**
     * Static, so one client is shared by all dialog instances and outlives dismiss. Its listener
     * still refers to the MyWebView that created it.
     */
    public static  WebSocketClient gWebSocketClient = null;
    /**
     * Each socket event becomes a javascript: URL calling a chatWebSocket method in the main
     * WebView, so the page must define chatWebSocket.
     */
    public class WebSocketListener implements WebSocketClient.Listener
    {
        @Override
        public void onConnect()
        {
            MyWebView.this.webView.loadUrl("javascript:chatWebSocket.onopen()");
            Log.d("Listener", "Connected!");
        }

        @Override
        public void onMessage(String data)
        {
            // JSONObject.quote escapes the text into a valid JavaScript string literal.
            MyWebView.this.webView.loadUrl("javascript:chatWebSocket.onmessage(" + JSONObject.quote(data) + ")");
            Log.d("Listener", String.format("Got string message! %s", data));
        }

        @Override
        public void onMessage(byte[] data)
        {
            // Arrays.toString renders the bytes as "[1, 2, 3]", which the page receives as an
            // array literal.
            MyWebView.this.webView.loadUrl("javascript:chatWebSocket.onmessage(" + Arrays.toString(data) + ")");
            Log.d("Listener",  String.format("Got binary message! %s",   data)  );
        }

        @Override
        public void onDisconnect(int code, String reason)
        {
            // The code and reason are wrapped in JSON and then quoted, so the page gets a string.
            // Code 1000 with reason "bye" calls onclose("{\"code\":1000,\"data\":\"bye\"}").
            JSONObject j = new JSONObject();
            try
            {
                j.put("code", code);
                j.put("data", reason);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            //关闭链接
            MyWebView.this.webView.loadUrl("javascript:chatWebSocket.onclose("
                    + JSONObject.quote(j.toString()) + ")");
            Log.d("Listener",String.format("Disconnected! Code: %d Reason: %s", code, reason));
        }


        //错误处理
        @Override
        public void onError(Exception e)
        {
            // Errors use the code "E" and the exception message, quoted the same way as
            // onDisconnect.
            JSONObject error = new JSONObject();
            try
            {
                error.put("code", "E");
                error.put("data", e.getMessage());
            }
            catch (JSONException e2)
            {
                e2.printStackTrace();
            }
            MyWebView.this.webView.loadUrl("javascript:chatWebSocket.onerror("
                    + JSONObject.quote(error.toString()) + ")");
            Log.e("Listener", e.getMessage());
        }
    }
}
