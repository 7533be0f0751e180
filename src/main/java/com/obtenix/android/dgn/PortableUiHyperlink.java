package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;

/**
 * Represents a PortableUi Hyperlink.
 */
public class PortableUiHyperlink extends PortableUiTextView {
    /**
     * Initializes a new instance of the PortableUiHyperLink class.
     *
     * @param context The Android context.
     */
    public PortableUiHyperlink(Context context) {
        // Passing this factory makes the base class create a hyperlink proxy, which is what
        // exposes View_SetURI.
        super(context, new PortableUiTextViewProxyFactory() {
            @Override
            public PortableUiTextViewProxy Create(PortableUiTextView portableUiTextView) {
                return new PortableUiHyperlinkProxy(portableUiTextView);
            }
        });

        // LinkMovementMethod makes the link span respond to taps. The transparent highlight hides
        // the tint normally drawn on the tapped span.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
    }

    private String m_uri = "";
    private String m_tag = "";

    /**
     * A null URI is ignored, and an unchanged URI and tag pair does nothing. A null tag makes the
     * URI itself the displayed text. The span always covers the whole text: the tag "Docs" gives
     * startpos 0 and endpos 4.
     */
    public void setURI(String aURI, String aTag) {
        // no op
        if (aURI == null || (m_uri.equals(aURI) && m_tag.equals(aTag))) {
            return;
        }

        // format the tag information
        String tag = aTag;
        if (tag == null) {
            tag = aURI;
        }

        m_uri = aURI;
        m_tag = tag;

        // create and set the formatted payload
        String attrString = String.format(
                "{ \"indices\" : [ { \"startpos\" : %d, \"endpos\" : %d, \"transforms\" : [ { \"type\" : \"hyperlink\", \"uri\" : \"%s\" } ] } ] }",
                0,
                m_tag.length(),
                m_uri);

        m_portableUiViewProxy.View_SetFormattedText(m_tag, attrString);
    }

    static class PortableUiHyperlinkProxy extends PortableUiTextViewProxy {
        public PortableUiHyperlinkProxy(IPortableUiView view) {
            super(view);
        }

        /**
         * The second argument becomes the displayed link text, not a tooltip.
         */
        public void View_SetURI(String aURI, String aTooltip) {
            PortableUiHyperlink linkView = (PortableUiHyperlink)getView();
            linkView.setURI(aURI, aTooltip);
        }

        // need to override touch event and always return true - hyperlink will capture touches
        @Override
        public boolean onViewTouchEvent(MotionEvent eventRef) {
            // ensure that the event is fed to the parent logic
            super.onViewTouchEvent(eventRef);
            return true;
        }
    }
    
    /**
     * Factory method for creating the control.
     *
     * @param context The Android context.
     * @return The newly-created control.
     */
    public static IPortableUiView createPortableUiView(Context context) {
        return new PortableUiHyperlink(context);
    }
}
