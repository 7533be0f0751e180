package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

import org.json.JSONObject;

public class PortableUiWebView extends WebView implements IPortableUiView {
    private Boolean m_javascriptViewDestroyed = false;
    /**
     * Initialised before the constructor body, so the anonymous clients built there can already
     * reach the proxy.
     */
    protected PortableUiWebViewProxy m_portableUiViewProxy = new PortableUiWebViewProxy(this);
    public PortableUiWebView(Context context) {
        super(context);

        //
        // Configure super-class to support executing JavaScript from Java
        //
        WebSettings webSettings = super.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A fixed 100% text zoom stops the system font-size setting from scaling page text.
            webSettings.setTextZoom(100);
        }

        //
        // Override super-class 'overrideUrlLoading' handler to allow calling from JavaScript to Java without
        // the need to create and use a Java interface.
        //
        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // e.g. dgnclientfx://sendjson?data=.....
                URI uri;
                try {
                    uri = new URI(url);
                } catch (Exception e) {
                    // Report errors as 'not handled'
                    return false;
                }
                // Only dgnclientfx://sendjson URLs are handled here
                if (!uri.getScheme().equals("dgnclientfx") || !uri.getHost().equals("sendjson")) {
                    return false;
                }
                String qs = uri.getQuery();
                if (qs != null) {
                    String token = "data=";
                    // Everything after "data=" is taken as the JSON, so a query of data={"a":1}
                    // yields {"a":1}.
                    final String json = qs.substring(qs.indexOf(token) + token.length());
                    if (JavaScriptUiContext.getActiveActivity() != null && !m_javascriptViewDestroyed) {
                        JavaScriptUiContext.getActiveActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JavaScriptUiContext.getActiveContext().getJavaScriptBooleanObjectValue(m_portableUiViewProxy.getId(), json);
                            }
                        });
                    }
                }
                // Matching URLs are always reported as handled, even when the query is missing or
                // the message is dropped, so the WebView never navigates to them.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!m_javascriptViewDestroyed) {
                    m_portableUiViewProxy.getContext().getJavaScriptStringObjectValue(m_portableUiViewProxy.m_onPageLoadStartedInterface);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!m_javascriptViewDestroyed) {
                    m_portableUiViewProxy.getContext().getJavaScriptStringObjectValue(m_portableUiViewProxy.m_onPageLoadFinishedInterface);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String translatedString, String requestUrl) {
                if (!m_javascriptViewDestroyed) {
                    try {
                        WebViewError error = WebViewError.Unknown;
                        // Any failure with no active network is reported as NoInternetConnection,
                        // so a failure with the device offline sends
                        // {"url":…,"navigationError":1}.
                        if (!IsNetworkAvailable()) {
                            error = WebViewError.NoInternetConnection;
                        }

                        JSONObject json = new JSONObject();
                        json.put("url", requestUrl).put("navigationError", error.getErrorCode());

                        String data = json.toString();
                        m_portableUiViewProxy.getContext().getJavaScriptBooleanObjectValue(m_portableUiViewProxy.m_onErrorInterface, data);
                    } catch (Exception e) {
                        // Errors while reporting a load error are ignored
                    }
                }
            }
        });
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Page console output is sent to the debug log; returning true marks the message
                // as handled.
                DgnClientFx.logD(cm.message() + " -- line " + cm.lineNumber() + " in " + cm.sourceId());
                return true;
            }
        });
    }

    private boolean IsNetworkAvailable() {
       ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

       // A connection that is still being set up counts as available.
       return activeNetwork != null &&
                             activeNetwork.isConnectedOrConnecting();
    }

    // Loads a file saved in the assets directory
    public void loadFile(String assetFileName){
        super.loadUrl("file:///android_asset/" + assetFileName);
    }

    // Executes the given JavaScript text in this view
    public void executeJs(String jsText){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Backslashes are doubled before quotes are escaped, so "%22" becomes "%5C%22"; in the
            // reverse order the added %5C would be doubled again, giving "%5C%5C%22".
            jsText = jsText.replace("%5C", "%5C%5C"); // %5C = \, replacing with double
            jsText = jsText.replace("%22", "%5C%22"); // %22 = ", replacing with escape quote (\")
        }
        // The script runs by loading a javascript: URL in the current page.
        super.loadUrl("javascript:" + jsText);
    }

    @Override
    public boolean onTouchEvent (MotionEvent ev)
    {
        boolean ret = m_portableUiViewProxy.onViewTouchEvent (ev);
        ret = (super.onTouchEvent (ev)) || ret;
        return ret;
    }

    @Override
    public PortableUiViewProxy getPortableUiViewProxy ()
    {
        return m_portableUiViewProxy;
    }

    @Override
    public View getView ()
    {
        return this;
    }

    @Override
    public void onJavaScriptViewDestroyed()
    {
        // The flag is set before memory is freed, so later WebView callbacks stop reaching the
        // JavaScript context.
        m_javascriptViewDestroyed = true;
        freeMemory();
    }

    @Override
    public void onViewProxyMeasurement (int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension (widthMeasureSpec, heightMeasureSpec);
    }

    public static IPortableUiView createPortableUiView (Context context)
    {
        return new PortableUiWebView (context);
    }

    // === BEGIN IMPLEMENTATION ===
    static class PortableUiWebViewProxy extends PortableUiViewProxy
    {
        public PortableUiWebViewProxy (IPortableUiView view)
        {
            super (view);
        }

        @Override
        public WebView getViewAsWebView()
        {
            return (WebView)getView();
        }

        public void View_LoadHtmlString (String html)
        {
            // loadData would read '#' and '%' as URL encoding, so the markup is loaded as it is.
            getViewAsWebView().loadDataWithBaseURL (null, html, "text/html; charset=utf-8", "UTF-8", null);
        }

        public void View_LoadWebPage (String url)
        {
            getViewAsWebView().loadUrl (url);
        }

        /**
         * Created when the proxy is constructed, so each web view registers its own handles for
         * the page-load and error callbacks.
         */
        int m_onPageLoadStartedInterface = createJavaScriptIntegerObjectInterface ("_OnPageLoadStarted");
        int m_onPageLoadFinishedInterface = createJavaScriptIntegerObjectInterface ("_OnPageLoadFinished");
        int m_onErrorInterface = createJavaScriptBooleanObjectInterface("_OnErrorJson");
    }
    // === END IMPLEMENTATION ===
}
