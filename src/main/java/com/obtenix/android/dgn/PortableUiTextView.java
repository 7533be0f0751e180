package com.obtenix.android.dgn;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Portable UI container view that acts as a subclass of JavaScript's TextView.
 * 
 */
public class PortableUiTextView extends TextView implements IPortableUiView 
    {
    //
    // Protected members
    //
    protected PortableUiTextViewProxy m_portableUiViewProxy;
    /**
     * Handle of the JavaScript "_onHyperlinkPressed" callback; 0 means none or already released.
     */
    protected int m_onLinkPressedInterface;

    //
    // Helper class responsible for generically implementing the JavaScript TextView 
    // 
    static class PortableUiTextViewProxy extends PortableUiViewProxy 
        {
        //
        // Protected members
        //
        protected float m_prevFontSize = -1;
        /**
         * -1 means unset for both sizes. m_prevFontSize holds the last size requested through
         * View_SetTextSize, or the size recorded by View_MeasureText.
         */
        protected float m_adjustedSize = -1;
        protected boolean m_linksUnderlined; 
        
        //
        // Constructors
        //
        public PortableUiTextViewProxy (IPortableUiView portableUiView) 
            {
            super (portableUiView);
            }

        //
        // Extensions to support formatted text
        //
        protected SpannableString processJson (String text, JSONObject root) throws JSONException
            {
            // Expected input, for example
            // {"indices":[{"startpos":0,"endpos":4,"transforms":[{"type":"bold"},{"type":"color","value":"#FF0000"}]}]},
            // makes the first four characters bold and red. Several transforms on one range stack,
            // and unknown types are skipped.
            String str;
            SpannableString ssb = new SpannableString (text);
            
            // A missing "indices" key makes optJSONArray return null, so length() throws. Every
            // other key is read with a get method that throws JSONException when it is absent. The
            // caller catches both.
            JSONArray indices = root.optJSONArray ("indices");
            int length = indices.length();
            
            for (int i = 0; i < length; i++) 
                {
                JSONObject index = indices.getJSONObject (i);

                // endpos is exclusive. A range outside the text makes setSpan throw.
                int startPos = index.getInt ("startpos");
                int endPos = index.getInt ("endpos");
                JSONArray transforms = index.getJSONArray ("transforms");

                int trlength = transforms.length();
                for (int j = 0; j < trlength; j++) 
                    {
                    JSONObject transform = transforms.getJSONObject (j);
                    
                    str = transform.getString ("type");

                    if (str.equals ("bold"))
                        ssb.setSpan (new StyleSpan (Typeface.BOLD), startPos, endPos, 0);
                    else if (str.equals ("italic"))
                        ssb.setSpan (new StyleSpan (Typeface.ITALIC), startPos, endPos, 0);
                    else if (str.equals ("color")) 
                        {
                        String valfg = transform.getString ("value");
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse.
                        ssb.setSpan (new ForegroundColorSpan (Color.parseColor (valfg)), startPos, endPos, 0);
                        }
                    else if (str.equals ("bgcolor")) 
                        {
                        String valbg = transform.getString ("value");
                        ssb.setSpan (new BackgroundColorSpan (Color.parseColor (valbg)), startPos, endPos, 0);
                        } 
                    else if (str.equals ("hyperlink")) 
                        {
                        String uri = transform.getString ("uri");
                        // This span notifies the owner and then opens the link.
                        ssb.setSpan (new ConfigurableURLSpan (this, uri), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    else if (str.equals ("clickable")) 
                        {
                        // An empty URL with no browser launch, so a click only notifies the owner.
                        ssb.setSpan (new ConfigurableURLSpan (this), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            
            return (ssb);
            }

        protected SpannableString makeSpannableString (String text, String formattingJson) throws JSONException 
            {
            JSONObject root = new JSONObject (formattingJson);
            return processJson (text, root);
            }
            
        public boolean GetIsHyperlinksUnderlined ()
            {
            return m_linksUnderlined;
            }
        
        //
        // Overridden methods of the proxy   
        // 

        // getViewAsTextView - we will use this instead of getView whenever possible
        @Override
        public TextView getViewAsTextView() 
            {
            return (TextView) getView();
            }   
        
        @Override
        protected void onLayoutComplete ()
            {
            // Measure with custom measure specs once layout is complete
            useCustomMeasureSpecs ();
            measureView ();
            }

        //
        // Extensions -- methods defined by this view
        //
        public void View_SetIsHyperlinkUnderlined(boolean in) 
            {
            // Spans read the flag in updateDrawState, so the view is redrawn to show the change.
            if (m_linksUnderlined != in) 
                {
                m_linksUnderlined = in;
                getViewAsTextView().invalidate();
                }
            }
        
        public void View_SetHyperlinkTextColor (int color) 
            {
            getViewAsTextView().setLinkTextColor (color);
            }       
        
        /**
         * Requested sizes are in dip.
         */
        public void View_SetTextSize (float size) 
            {
            // An adjusted size takes precedence; the requested size is remembered either way
            if (m_adjustedSize < 0) getViewAsTextView().setTextSize (TypedValue.COMPLEX_UNIT_DIP, size);
            m_prevFontSize = size;
            }
        
        public void View_SetText (String text)
            {
            getViewAsTextView().setText (text);
            // Request a layout update when the layout depends on the text
            if (isLayoutFlagSet (LayoutFlag.UseSystemWidth) || isLayoutFlagSet (LayoutFlag.UseSystemHeight)) 
                {
                View_LayoutRequestUpdate();
                }
            }
        public void View_SetAdjustedTextSize (float size) 
            {
            m_adjustedSize = size;
            // The one-argument setTextSize uses sp. A size of 0 or less clears the adjustment and
            // restores the last requested size, if one was set.
            if (m_adjustedSize > 0) getViewAsTextView().setTextSize (m_adjustedSize);
            else if (m_prevFontSize > 0) getViewAsTextView().setTextSize (m_prevFontSize);
            }

        public void View_SetFontWeightAndStyle (int weight, int style) 
            {
            getViewAsTextView().setTypeface (JavaScriptUi.getTypefaceForFontWeightAndStyle (getView().getContext(), weight, style));
            }
        
        public void View_SetTextLineBreakMode (int lineBreakMode) 
            {
            getViewAsTextView().setEllipsize (JavaScriptUi.getTruncateForLineBreakMode (lineBreakMode));
            }
        
        public void View_SetFormattedText (String formattedText, String formattingJson) 
            { 
            // Set the text to the text view
            SpannableString text = null;
            try 
                {
                text = makeSpannableString (formattedText, formattingJson);
                }
            catch (Exception ex)
                {
                String errorString = "Failed to apply text formatting because an error occured";
                String exceptionMessage = ex.getMessage ();
                if (exceptionMessage != null)
                    {
                    errorString += ": " + exceptionMessage;
                    }
                DgnClientFx.logE (errorString);
                }
            // On any failure text is still null, so the view is cleared rather than shown
            // unformatted.
            getViewAsTextView().setText (text);
            }
        
        public void View_SetRichText (String text) 
            {
            // An empty indices list runs the same path and yields unstyled text.
            View_SetFormattedText (text, "{ \"indices\": [] }");
            }

        public float View_MeasureText (String text, float size) 
            {
            TextView view = getViewAsTextView();
            float prevSize = m_prevFontSize;

            // Fall back to the current text size when no font size has been set yet
            if (prevSize < 0) 
                {
                // The first call records the view's current size as m_prevFontSize; getTextSize
                // gives that size in pixels, so it is divided by the density.
                prevSize = m_prevFontSize = view.getTextSize() / getContext().getDisplayDensity();
                }

            // size is in pixels. The view's own text size is changed only for this measurement and
            // is then set back with setTextSize(float), which reads prevSize as sp.
            view.setTextSize (TypedValue.COMPLEX_UNIT_PX, size);
            TextPaint paint = view.getPaint();
            float result = paint.measureText (text);
            view.setTextSize (prevSize);

            return result;
            }

        // Measures the view with some given size
        public String View_Measure (double x, double y) 
            {
            // Calculate a percentage scale factor so our measurements will reflect density based rules that Android handles automatically
            float scalingfactor = getContext().getDisplayDensity();
            TextView textView = getViewAsTextView();

            // Convert the constraints to pixels
            if (x != 0) x = x * scalingfactor;
            if (y != 0) y = y * scalingfactor;

            // Constraints of 0 or less measure without a limit; positive ones become an AT_MOST
            // bound in pixels. Example: density 2 and x = 150 give an AT_MOST width of 300 px, and
            // a measured width of 301 px is reported as ceil(150.5) = 151.
            int widthSpec = 0;
            int heightSpec = 0;

            // Build our specs 
            if (x <= 0) 
                {
                widthSpec = View.MeasureSpec.makeMeasureSpec (0, View.MeasureSpec.UNSPECIFIED);
                } 
            else 
                {
                widthSpec = View.MeasureSpec.makeMeasureSpec ((int)Math.floor (x), View.MeasureSpec.AT_MOST);
                }

            if (y <= 0) 
                {
                heightSpec = View.MeasureSpec.makeMeasureSpec (0, View.MeasureSpec.UNSPECIFIED);
                } 
            else 
                {
                heightSpec = View.MeasureSpec.makeMeasureSpec ((int)Math.floor (y), View.MeasureSpec.AT_MOST);
                }

            // Measure the text view with the specs built above
            textView.measure (widthSpec, heightSpec);

            // Use JSON to send back our calculated size. We will take our measuredSize and bring it back to unscaled space
            StringBuilder result = new StringBuilder();
            result.append ("{ \"width\" : ");
            // Rounding up keeps the reported size from being smaller than the measured one.
            result.append ((int)Math.ceil (textView.getMeasuredWidth() / scalingfactor));
            result.append (", \"height\" : ");
            result.append ((int)Math.ceil (textView.getMeasuredHeight() / scalingfactor));
            result.append ("}");
            return result.toString();
            }

        }
 
    //
    // Portable UI view factory
    //
    protected interface PortableUiTextViewProxyFactory 
        {
        /**
         * Lets a subclass supply its own proxy subclass. The owner passed in is the view still
         * under construction.
         */
        public PortableUiTextViewProxy Create (PortableUiTextView owner);
        }
    
    //
    // Constructors
    //
    public PortableUiTextView (android.content.Context context) 
        {
        this (context, new PortableUiTextViewProxyFactory () 
            {            
            public PortableUiTextViewProxy Create (PortableUiTextView views) 
                {
                 return new PortableUiTextViewProxy (views);
                 }
            });
        }
    
    //
    // Constructor with factory support
    //
    public PortableUiTextView (android.content.Context context, PortableUiTextViewProxyFactory proxyFactory) 
        {
        super (context);
        // The proxy is created first because every later call in this constructor goes through it.
        this.m_portableUiViewProxy = proxyFactory.Create (this);
        m_portableUiViewProxy.View_SetIsHyperlinkUnderlined (true);
        // The link color is an opaque ARGB value.
        m_portableUiViewProxy.View_SetHyperlinkTextColor (0xFF0645AD);
        
        // The handle is held until onJavaScriptViewDestroyed releases it.
        m_onLinkPressedInterface = m_portableUiViewProxy.createJavaScriptBooleanObjectInterface ("_onHyperlinkPressed");

        setTypeface (JavaScriptUi.getTypefaceForFontWeightAndStyle (getContext(), 0, 0));
        setEllipsize (JavaScriptUi.getTruncateForLineBreakMode (4));
        }
    
    //
    // Public interface required of views supporting the JavaScript TextView
    // 
    public static IPortableUiView createPortableUiView (android.content.Context context) 
        {
        return new PortableUiTextView (context);
        }

    public PortableUiViewProxy getPortableUiViewProxy() 
        {
        return m_portableUiViewProxy;
        }

    public View getView() 
        {
        return this;
        }
    
    @Override
    public void onJavaScriptViewDestroyed() 
        {
        // The handle is released once and then zeroed, so a second call does nothing and later
        // link presses are no longer forwarded.
        if (m_onLinkPressedInterface != 0)
            {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface (m_onLinkPressedInterface);
            m_onLinkPressedInterface = 0;
            }
        }
    
    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight) 
        {
        setMeasuredDimension (measuredWidth, measuredHeight);
        }
    
    @Override
    public boolean onTouchEvent (MotionEvent event) 
        {
        boolean returnedValue = m_portableUiViewProxy.onViewTouchEvent (event);
        // Unlike the other portable views, the base TextView handling runs only when the proxy
        // consumed the event. Otherwise false is returned and the event goes on to the parent.
        if (returnedValue)
        	returnedValue = (super.onTouchEvent (event) || returnedValue);
        return returnedValue;
        }
    
    // 
    // onDraw - called when the view needs to create its drawing representation.
    //          Overriding this method allows the underlying JavaScript to draw after
    //          this view's onDraw method is called.
    // 
    @Override
    protected void onDraw (android.graphics.Canvas canvas)
        {
        // The proxy draws before the base class, so the text is painted over it.
        m_portableUiViewProxy.onDrawView (canvas);
        super.onDraw (canvas);
        }
    
    //
    // onHyperlinkPressed - To facilitate listening to link pressed events.
    // 
    protected void onHyperlinkPressed (String uri)
        {
        if (m_onLinkPressedInterface != 0)
            {
            // The boolean result is unused. Whether a browser opens depends only on the span's
            // m_openBrowser.
            getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue (m_onLinkPressedInterface, uri);
            }
        }

    // Specialized URLSpan that can notify its owner that a hyper-link was 
    // clicked and that allows its hyper-link properties to be
    // configured (its properties can be set and the behavior when clicked 
    // can be controlled)
    private static class ConfigurableURLSpan extends URLSpan 
        {
        //
        // Private members
        //
        private PortableUiTextViewProxy m_viewProxy;
        /**
         * True only for spans built with a URL.
         */
        private final boolean m_openBrowser;

        //
        // Constructors
        //
        public ConfigurableURLSpan (PortableUiTextViewProxy viewProxy, String url) 
            {
            super (url);
            this.m_viewProxy = viewProxy;
            m_openBrowser = true;
            }

        public ConfigurableURLSpan (PortableUiTextViewProxy viewProxy) 
            {
            super ("");
            this.m_viewProxy = viewProxy;
            m_openBrowser = false;
            }

        // 
        // onClick - A callback method that captures interaction with the hyper-link.
        // This call will prevent the default behavior if specified to do so.
        //
        @Override
        public void onClick (View widget) 
            {
            if (m_viewProxy != null) 
                {
                PortableUiTextView owner = (PortableUiTextView)m_viewProxy.getView();
                // The owner is notified before any default URL handling.
                owner.onHyperlinkPressed (getURL()); 
                }
            if (m_openBrowser)
                super.onClick(widget);
            }
        
        //
        // Overridden methods of URLSpan
        // 
        @Override
        public void updateDrawState (TextPaint ds) 
            {
            // The base class applies the link color and underline first; the proxy's setting then
            // overrides the underline.
            super.updateDrawState (ds);
            if (m_viewProxy != null) 
                {
                ds.setUnderlineText (m_viewProxy.GetIsHyperlinksUnderlined());
                }
            }
        };
    };
