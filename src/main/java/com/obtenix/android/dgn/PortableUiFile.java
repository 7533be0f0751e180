/*
 * Holds the proxy base class for file views. Subclasses implement how each kind of source is set,
 * and the base owns the two JavaScript callback interfaces that report results.
 */
package com.obtenix.android.dgn;

/**
 * Views that show a file: an absolute path, an asset, a drawable resource or a URL.
 */
public class PortableUiFile
{
    /**
     * Loads the view's file from each kind of source and reports the outcome to the view's
     * JavaScript callbacks as JSON.
     */
    abstract static class PortableUiFileProxy extends PortableUiViewProxy
    {
        /**
         * Each proxy creates its own pair of interfaces when it is constructed, and they live
         * until onJavaScriptViewDestroyed releases them.
         */
        private int m_onSuccessInterface = createJavaScriptBooleanObjectInterface("_OnSuccess");
        private int m_onFailureInterface = createJavaScriptBooleanObjectInterface("_OnFailure");

        public PortableUiFileProxy(IPortableUiView view)
        {
            super(view);
        }

        public abstract void View_SetAbsolutePath(String path, String jsOptions);

        public abstract void View_SetAssetPath(String path, String jsOptions);

        public abstract void View_SetResourcePath(String path, String jsOptions);

        public abstract void View_SetURL(String url, String jsOptions);

        public void On_Success(String json)
        {
            // The call only delivers the JSON to the JavaScript callback; the boolean it returns
            // is ignored.
            getContext().getJavaScriptBooleanObjectValue(m_onSuccessInterface, json);
        }

        public void On_Failure(String json)
        {
            getContext().getJavaScriptBooleanObjectValue(m_onFailureInterface, json);
        }

        public void onJavaScriptViewDestroyed()
        {
            // Both interface ids are destroyed here, so On_Success and On_Failure must not run
            // afterwards.
            destroyJavaScriptObjectInterface(m_onSuccessInterface);
            destroyJavaScriptObjectInterface(m_onFailureInterface);
        }
    }
}
