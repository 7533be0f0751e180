/*
 * Hosts a sign-in page and extracts a SAML assertion from its result. startImsLoginSession clears
 * cookies and loads the sign-in URL; after every finished page, until a token is found, injected
 * script reads the first element named wresult, URL-decodes its value and passes it to the
 * FindTokenObject bridge. The bridge keeps the assertion only when its audience equals the
 * relying-party URI set through the proxy. onTokenFound then clears cookies again and sends the
 * assertion to the UI as a message. Load errors are reported to JavaScript through a boolean
 * object interface created on first use.
 */
package com.obtenix.util.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.http.SslError;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtenix.android.dgn.DgnClientFx;
import com.obtenix.android.dgn.IPortableUiView;
import com.obtenix.android.dgn.PortableUiViewProxy;
import com.eclipsesource.json.JsonObject;

public class FieldAppsUiImsSignInWebView extends WebView implements IPortableUiView {
    /**
     * Proxy through which the JavaScript side drives this view; created once in the constructor.
     */
    private FieldAppsUiImsSignInWebViewProxy m_viewProxy = null;
    private Boolean m_javascriptViewDestroyed = false;
    /**
     * Audience an assertion must match exactly; set through View_SetAppRelyingPartyUri and reset
     * to an empty string after a token is found.
     */
    private String m_appRelyingPartyUri = "";
    /**
     * Stops script injection once a token is found; startImsLoginSession resets it for a new
     * session.
     */
    private Boolean m_tokenFound = false;
    static class FieldAppsUiImsSignInWebViewProxy extends PortableUiViewProxy {
        public FieldAppsUiImsSignInWebViewProxy(IPortableUiView view) { super(view); }

        @Override
        public FieldAppsUiImsSignInWebView getViewAsWebView() {
            return ((FieldAppsUiImsSignInWebView) getView());
        }

        public void View_SetAppRelyingPartyUri(String appRPUri) {
            getViewAsWebView().m_appRelyingPartyUri = appRPUri;
        }

        public void View_StartImsLoginSession(String signInUrl) {
            getViewAsWebView().startImsLoginSession(signInUrl);
        }

        public void View_StopImsLoginSession() {
        }

        public void View_LoadHTMLString(String htmlString) {
            // loadData would read '#' and '%' as URL encoding, so the markup is loaded as it is.
            getViewAsWebView().loadDataWithBaseURL(null, htmlString, "text/html", null, null);
        }
    }
    
    public FieldAppsUiImsSignInWebView(Context context) {
        super(context);
        
        // Zero size at first; the real size comes from onViewProxyMeasurement.
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        
        m_viewProxy  = new FieldAppsUiImsSignInWebViewProxy(this);
        
        final WebSettings webSettings = super.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // The bridge name must match window.FindTokenObject in the script injected by
        // onPageFinished.
        addJavascriptInterface(new FindTokenInterface(context, this), "FindTokenObject");

        super.setWebViewClient(new WebViewClient() {
            // 0 means the OnError interface has not been created yet; it is created on the first
            // error and reused after that.
            private int m_onErrorInterface = 0;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                DgnClientFx.logD("ShouldOverrideUrlLoading: " + url);
                // Returning false lets the WebView itself load every URL, including the redirects
                // made during sign-in.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                DgnClientFx.logD("onPageFinished: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String urlStr) {
                DgnClientFx.logD("onPageFinished: " + urlStr);


                if (!m_tokenFound) {
                    String javascript = "var wresults = document.getElementsByName('wresult'); " +
                            "if(wresults.length>0){" +
                            "var str = decodeURIComponent(wresults[0].attributes.getNamedItem('value').nodeValue); " +
                            "window.FindTokenObject.findToken(str); }";
                    // The script runs inside the loaded page; pages without a wresult element make
                    // no bridge call.
                    view.loadUrl("javascript:" + javascript);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Only an invalid-date certificate is reported to JavaScript; every SSL error then
                // goes to the default handling, which cancels the load.
                if (SslError.SSL_DATE_INVALID == error.getPrimaryError() ) {
                    onError("");
                }

                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (WebViewClient.ERROR_UNSUPPORTED_SCHEME != errorCode) { // Report every error except an unsupported scheme
                    onError("");
                }
            }

            public void onError(String message)
            {
                if (0 == m_onErrorInterface)
                {
                    m_onErrorInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("OnError");
                }

                // The shown callers always pass an empty message.
                getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onErrorInterface, message);
            }
        });
        super.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                DgnClientFx.logD(
                        cm.message() + " -- line "
                                + cm.lineNumber() + " in "
                                + cm.sourceId() );
                // Returning true marks the message as handled once it is logged.
                return true;
            }
        });

    }

    public String getAppRelyingPartyUri() {
        return m_appRelyingPartyUri;
    }

    @Override
    public PortableUiViewProxy getPortableUiViewProxy() { return m_viewProxy; }
    @Override
    public View getView() { return this; }
    @Override
    public void onJavaScriptViewDestroyed() {
        m_javascriptViewDestroyed = true;
    }
    @Override
    public void onViewProxyMeasurement(int widthMeasurement, int heightMeasurement) {
        setMeasuredDimension(widthMeasurement, heightMeasurement);
    }
    public static IPortableUiView createPortableUiView(Context context) {
        return new FieldAppsUiImsSignInWebView(context);
    }

    private void clearSession() {
        // Cookies are removed between startSync and stopSync and then flushed with sync, so no
        // session from an earlier sign-in carries over.
        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getContext());
        cookieSyncMngr.startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        cookieSyncMngr.stopSync();
        cookieSyncMngr.sync();
    }

    public void startImsLoginSession(String signInUrl)
    {
        // Reset before loading so the next finished pages inject the token script again.
        m_tokenFound = false;

        clearSession();

        this.loadUrl(signInUrl);

    }

    public void onTokenFound(String token)
    {
        m_tokenFound = true;

        m_appRelyingPartyUri = "";

        // The session is cleared once the assertion is captured, so the next sign-in starts with
        // no cookies.
        clearSession();

        JsonObject tokenObject = new JsonObject();
        tokenObject.add("token", token);

        // The full assertion, tags included, goes to the UI as the "token" field.
        DgnClientFx.Messages().SendToUi("FieldApps.Message.OnTokenFound", tokenObject);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both handlers are evaluated before the OR, so the proxy and the WebView each see every
        // event even when one of them has handled it.
        boolean proxyHandled = m_viewProxy.onViewTouchEvent(event);
        boolean superHandled = super.onTouchEvent(event);

        return proxyHandled || superHandled;
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

        // Assumes the view was created with an Activity context; the window resizes for the
        // keyboard while this view has focus and pans otherwise.
        Activity host = (Activity)getContext();
        host.getWindow().setSoftInputMode(focused ?
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE :
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public class FindTokenInterface {

        Context m_context;
        FieldAppsUiImsSignInWebView m_webView;
        /** Instantiate the interface and set the context */
        FindTokenInterface(Context c, FieldAppsUiImsSignInWebView w) {
            m_context = c;
            m_webView = w;
        }

        /**
         * Returns the text between the first start marker and the first end marker, with or
         * without the markers, or "" unless both are found after index 0. Example: str "x<a>1</a>"
         * with "<a>" and "</a>" gives iStart 1 and iEnd 5, so "<a>1</a>" with markers and "1"
         * without.
         */
        private String findString(String str, String start, String end, Boolean includeStartEnd)
        {
            int iStart = str.indexOf(start);
            int iEnd = str.indexOf(end);
            if (0<iStart && 0<iEnd) {
                return includeStartEnd ?
                        str.substring(iStart, iEnd + end.length()) :
                        str.substring(iStart + start.length(), iEnd);
            }
            else
            {
                return "";
            }
        }

        /** Called from the page with the decoded sign-in result */
        @JavascriptInterface
        public void findToken(String str) {
            // The assertion keeps its tags, while the audience is taken from inside it without
            // tags and compared with equals, so any difference in case or whitespace rejects the
            // token.
            String token = findString(str, "<saml:Assertion ", "</saml:Assertion>", true);
            if (token.length()>0) {
                String audienceStr = findString(token, "<saml:Audience>", "</saml:Audience>", false);

                if (audienceStr.equals(m_webView.getAppRelyingPartyUri())) {

                    m_webView.onTokenFound(token);


                }

            }
        }



    }

}
