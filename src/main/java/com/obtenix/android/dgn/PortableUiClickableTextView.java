/*
 * Shows text whose whole length is one clickable span. The constructor gives the base class a
 * factory that builds the nested proxy, and turns on link movement. setClickableText, called
 * directly or through the proxy's View_SetClickableText, sends the text with a JSON range covering
 * all of it to the proxy's formatting call.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;

public class PortableUiClickableTextView extends PortableUiTextView
{
    private String m_text = "";

    public PortableUiClickableTextView(Context context)
    {
        super(context, new PortableUiTextViewProxyFactory()
            {

            @Override
            public PortableUiTextViewProxy Create( PortableUiTextView view)
                {
                return new PortableUiClickableTextViewProxy( view);
                }
            });

        // Link movement is what routes taps to clickable spans, and the transparent highlight
        // stops a colored background behind a pressed span.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
    }

    public void setClickableText(String text)
    {
        if (!m_text.equals(text))
        {
            m_text = text;
            // Example: "Open" gives startpos 0 and endpos 4. Text equal to the stored text skips
            // this call, and a null text throws here when its length is read.
            m_portableUiViewProxy.View_SetFormattedText(m_text, String.format("{ \"indices\" : [ { \"startpos\" : %d, \"endpos\" : %d, \"transforms\" : [ { \"type\" : \"clickable\" } ] } ] }",0, m_text.length()));
        }
    }

    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiClickableTextView( context);
    }

    static class PortableUiClickableTextViewProxy extends PortableUiTextViewProxy
        {
    /**
     * Constructor.
     *
     * @param view The platform UI view that the view proxy controls.
     */
    public PortableUiClickableTextViewProxy( IPortableUiView view)
        {
        super( view);
        }

    public void View_SetClickableText( String value)
        {
        PortableUiClickableTextView textView = (PortableUiClickableTextView) getView();
        textView.setClickableText( value);
        }

    @Override
    public boolean onViewTouchEvent( MotionEvent event)
        {
        // The base handler's result is ignored.
        super.onViewTouchEvent( event);

        // Consume all touch actions.
        return true;
        }
        }

}
