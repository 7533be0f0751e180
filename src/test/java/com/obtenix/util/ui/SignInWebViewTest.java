/*
 * Builds the sign-in web view as the engine would, with context and proxy, and checks two paths.
 * The first is tokens that the page reports through the "FindTokenObject" JavaScript interface.
 * The second is page load errors and HTML that the proxy loads. Results are read from the engine
 * record.
 */
package com.obtenix.util.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewClient;

import com.obtenix.android.EngineTest;
import com.obtenix.android.dgn.IPortableUiView;
import com.obtenix.android.dgn.JavaScriptUiContext;
import com.obtenix.android.navigator.NavigatorActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import enginestandin.Engine;

/**
 * Sign-in is a service that is not rebuilt: the test plays the sign-in page, calling the page
 * interface as the page's script does.
 */
public class SignInWebViewTest extends EngineTest
{
    /**
     * %s is the audience, which pageFinds sets and wraps in a RequestSecurityTokenResponse.
     */
    private static final String ASSERTION = "<saml:Assertion ID=\"a1\"><saml:Audience>%s</saml:Audience></saml:Assertion>";

    private FieldAppsUiImsSignInWebView m_view;
    private FieldAppsUiImsSignInWebView.FieldAppsUiImsSignInWebViewProxy m_proxy;

    @Before
    public void createAsTheEngineDoes()
    {
        NavigatorActivity activity = Robolectric.setupActivity(NavigatorActivity.class);
        // Done before createPortableUiView, so that the context and id 95 are in place when the
        // view is made. ReflectionHelpers reaches the method whatever its access.
        ReflectionHelpers.callStaticMethod(com.obtenix.android.dgn.PortableUiViewProxy.class, "setTmpValues",
                ClassParameter.from(JavaScriptUiContext.class, activity.getJavaScriptUiContext()), ClassParameter.from(int.class, 95));
        IPortableUiView view = FieldAppsUiImsSignInWebView.createPortableUiView(activity);
        m_view = (FieldAppsUiImsSignInWebView) view;
        m_proxy = (FieldAppsUiImsSignInWebView.FieldAppsUiImsSignInWebViewProxy) view.getPortableUiViewProxy();
        // The audience in a found token is compared with this URI, so it must be set before
        // pageFinds.
        m_proxy.View_SetAppRelyingPartyUri("https://app.example.org");
    }

    private void pageFinds(String audience)
    {
        FieldAppsUiImsSignInWebView.FindTokenInterface page = (FieldAppsUiImsSignInWebView.FindTokenInterface) shadowOf(m_view).getJavascriptInterface("FindTokenObject");
        page.findToken("<t:RequestSecurityTokenResponse>" + String.format(ASSERTION, audience) + "</t:RequestSecurityTokenResponse>");
        // Runs whatever findToken posted to the main looper before the test reads the record.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSignInResultForThisAppSendsItsAssertionAndForgetsTheUri()
    {
        pageFinds("https://other.example.org");
        // A token for another audience sends nothing.
        assertFalse(Engine.record().toString().contains("OnTokenFound"));

        pageFinds("https://app.example.org");
        // The two slash replacements cancel out, so the expected JSON escapes only the quotes, as
        // in ID=\"a1\".
        String assertion = String.format(ASSERTION, "https://app.example.org").replace("\"", "\\\"").replace("/", "\\/");
        assertTrue(Engine.record().contains("ui message FieldApps.Message.OnTokenFound {\"token\":\"" + assertion.replace("\\/", "/") + "\"}"));
        // The stored relying party is emptied once its token has been sent.
        assertEquals("", m_view.getAppRelyingPartyUri());
    }

    @Test
    public void failedPageLoadsReachJavaScriptAndHtmlIsShown()
    {
        WebViewClient client = shadowOf(m_view).getWebViewClient();
        // -10 is WebViewClient.ERROR_UNSUPPORTED_SCHEME and is not passed on; -2,
        // ERROR_HOST_LOOKUP, is.
        client.onReceivedError(m_view, -10, "unsupported scheme", "intent://x");
        assertFalse(Engine.record().toString().contains("OnError"));
        client.onReceivedError(m_view, -2, "host lookup", "https://ims.example.org");
        assertTrue(Engine.record().contains("js OnError()"));

        // '%' and '#' are the characters that loadData needs encoded, and the check shows they
        // reach loadDataWithBaseURL unchanged.
        m_proxy.View_LoadHTMLString("<p>Signed out: 100% #1</p>");
        assertEquals("<p>Signed out: 100% #1</p>", shadowOf(m_view).getLastLoadDataWithBaseURL().data);
    }
}
