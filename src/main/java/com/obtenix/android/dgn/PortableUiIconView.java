package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Image view that loads a bitmap from an absolute file, an asset, a drawable resource or a URL. It
 * reports the size or an error id to script, and tints the image with a single color.
 */
public class PortableUiIconView extends ImageView implements IPortableUiView {

    static class PortableUiIconViewProxy extends PortableUiFile.PortableUiFileProxy {

        public PortableUiIconViewProxy(IPortableUiView view) {
            super(view);
        }

        @Override
        public ImageView getViewAsImageView() {
            return (ImageView)getView();
        }

        /**
         * Error ids: 1 for a path of the wrong kind, 2 when the source cannot be opened or decoded.
         * The success message is sent before the bitmap is applied.
         */
        @Override
        public void View_SetAbsolutePath(String path, String onSuccessNotify) {
            PortableUiIconView iconView = (PortableUiIconView)getView();
            File file = new File(path);
            if (!file.isAbsolute()) {
                //  1: the path is not of the expected kind
                iconView.createAndSendErrorMessage(1);
                return;
            }

            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                //  2: file not found
                iconView.createAndSendErrorMessage(2);
                return;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
            // A file that cannot be decoded is reported as id 2.
            if (bitmap == null) {
                iconView.createAndSendErrorMessage(2);
                return;
            }
            iconView.createAndSendSuccessMessage(bitmap.getWidth(), bitmap.getHeight());
            iconView.mask = bitmap;
            iconView.applyIcon();
        }

        @Override
        public void View_SetAssetPath(String path, String onSuccessNotify) {
            PortableUiIconView iconView = (PortableUiIconView)getView();
            File file = new File(path);
            // Asset paths must be relative; an absolute path is reported as id 1.
            if (file.isAbsolute()) {
                iconView.createAndSendErrorMessage(1);
                return;
            }

            Context context = getView().getContext();
            if (context == null) {
                DgnClientFx.logE("PortableUiIconView::PortableUiIconViewProxy.View_SetAssetPath () - no active activity");
                return;
            }

            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open(path);
            } catch (IOException e) {
                iconView.createAndSendErrorMessage(2);
                return;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            if (bitmap == null) {
                iconView.createAndSendErrorMessage(2);
                return;
            }
            iconView.createAndSendSuccessMessage(bitmap.getWidth(), bitmap.getHeight());
            iconView.mask = bitmap;
            iconView.applyIcon();
        }

        @Override
        public void View_SetResourcePath(String path, String onSuccessNotify) {
            PortableUiIconView iconView = (PortableUiIconView)getView();
            // An empty name is reported as id 2, before the absolute-path check.
            if (path.isEmpty()) {
                iconView.createAndSendErrorMessage(2);
                return;
            }

            File file = new File(path);
            if (file.isAbsolute()) {
                iconView.createAndSendErrorMessage(1);
                return;
            }

            Context context = getView().getContext();
            if (context == null) {
                DgnClientFx.logE("PortableUiIconView::PortableUiIconViewProxy.View_SetAssetPath () - no active activity");
                return;
            }

            // decodeResource returns null when nothing can be decoded, and that case is reported
            // as id 2.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), JavaScriptUi.getDrawableResourceId(path));
            if (bitmap == null) {
                iconView.createAndSendErrorMessage(2);
                return;
            }

            iconView.createAndSendSuccessMessage(bitmap.getWidth(), bitmap.getHeight());
            iconView.mask = bitmap;
            iconView.applyIcon();
        }

        @Override
        public void View_SetURL(String URL, String onSuccessNotify) {
            PortableUiIconView iconView = (PortableUiIconView)getView();
            // Loading is asynchronous; success or failure is reported later, on the UI thread.
            iconView.loadFromURL(URL);
        }

        public void View_SetIconColor(int val) {
            PortableUiIconView imageView = (PortableUiIconView)getView();
            // The color is stored even when no image is loaded yet, so a later load is tinted with
            // it.
            imageView.color = val;
            if (imageView.mask != null) {
                imageView.applyIcon();
            }
        }

        @Override
        public void onJavaScriptViewDestroyed() {
            super.onJavaScriptViewDestroyed();
        }


        /**
         * No success message is sent here. A failure message comes only from the resource fallback
         * in getIconBitmap.
         */
        public void View_SetIconCompat(String icon) {
            PortableUiIconView imageView = (PortableUiIconView)getView();
            Bitmap bitmap = imageView.getIconBitmap(icon);
            if (bitmap != null) {
                imageView.mask = bitmap;
                imageView.applyIcon();
            }
        }
    }

    private int color;
    private Bitmap mask;
    protected PortableUiIconViewProxy m_portableUiViewProxy = new PortableUiIconViewProxy(this);

    /**
     * Initializes an instance of the PortableUiIconView class.
     *
     * @param context The Android context.
     */
    public PortableUiIconView(Context context) {
        super(context);

        // FIT_XY stretches the image to the view bounds and ignores its aspect ratio.
        this.setScaleType(ScaleType.FIT_XY);
    }

    public void loadFromURL (String URL) {
        new DownloadImageTask(this).execute(URL);
    }

    /**
     * Nothing is shown until both a color and a mask are set. Color 0 leaves whatever image was
     * shown before.
     */
    private void applyIcon() {
        if (color == 0 || mask == null) {
            return;
        }

        // The mask is copied into a mutable ARGB_8888 bitmap, so the original stays unchanged for
        // later color changes. SRC_IN keeps the mask's alpha and replaces its color: transparent
        // pixels stay transparent, and opaque ones take the color.
        final Bitmap bitmap = mask.copy(Bitmap.Config.ARGB_8888, true);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        setImageBitmap(bitmap);
    }

    //  Inform the listener that loading the image has failed
    public void createAndSendErrorMessage(int error)
    {
        // Exceptions are logged and not rethrown, so a failed notification never reaches the
        // caller.
        try
        {
            JsonObject objErrorArgs = new JsonObject();

            objErrorArgs.add("id", error);

            String bridgeArgs = objErrorArgs.toString();

            m_portableUiViewProxy.On_Failure(bridgeArgs);
        }
        catch (Exception e)
        {
            DgnClientFx.logE (e.getMessage());
            e.printStackTrace();
        }
    }

    //  Inform the listener that the image has been loaded
    public void createAndSendSuccessMessage (int width, int height)
    {
        try
        {
            JsonObject objSuccessArgs = new JsonObject();

            //  The id is a notification type.  Zero is the only valid value for success.
            //  Otherwise the code would have called "createAndSendErrorMessage"
            objSuccessArgs.add("id", 0);
            objSuccessArgs.add("height", height);
            objSuccessArgs.add("width", width);

            String bridgeArgs = objSuccessArgs.toString();

            m_portableUiViewProxy.On_Success(bridgeArgs);
        }
        catch (Exception e)
        {
            DgnClientFx.logE (e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Assets are tried first, then a drawable resource of the same name. When there is no context,
     * the result is null and no message is sent.
     */
    private Bitmap getIconBitmap(String strPath)
    {
        Bitmap bitmap = null;

        Context activity = getContext();

        if (null == activity)
        {
            DgnClientFx.logW("JavaScriptUiIconView.getIconBitmap() - no active activity");
        }
        else
        {
            InputStream imageStream;

            try
            {
                imageStream = activity.getAssets().open(strPath);
            }
            catch (IOException notAnAsset)
            {
                //  Maybe it's a general resource
                try
                {
                    imageStream = activity.getResources().openRawResource(JavaScriptUi.getDrawableResourceId(strPath));
                }
                catch (Exception e)
                {
                    createAndSendErrorMessage(2);
                    return bitmap;
                }
            }

            bitmap = BitmapFactory.decodeStream(imageStream);
            try {
                imageStream.close();
            } catch (IOException e) {
            }
        }

        return bitmap;
    }

    private static class DownloadImageTask extends AsyncTask<String, Integer, Boolean> {
        //  Status is zero if ok
        private int status = 0;
        /**
         * A weak reference keeps a pending download from holding the view alive. If the view is
         * gone, the result is dropped.
         */
        private WeakReference<PortableUiIconView> view;

        private Bitmap bitmap;

        public DownloadImageTask(PortableUiIconView view) {
            this.view = new WeakReference<PortableUiIconView>(view);
        }

        @Override
        protected Boolean doInBackground(String... param) {

            // status, not the returned Boolean, decides what onPostExecute reports: 1 for a
            // malformed URL, 2 for a failed transfer or a body that is not an image.
            URL urlConnection;
            try {
                urlConnection = new URL(param[0]);
            } catch (MalformedURLException e) {
                //  1: invalid URL
                status = 1;
                return false;
            }

            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) urlConnection.openConnection();
                connection.setDoInput(true);
                connection.connect();

                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);

                input.close();

                //  2 as well when the body is not an image
                if (bitmap == null) {
                    status = 2;
                    return false;
                }
                return true;
            }
            catch (IOException e)
            {
                //  2: image could not be retrieved
                status = 2;
                return false;
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        //  Back in the foreground
        protected void onPostExecute (Boolean result)
        {
            if (view.get() == null) {
                return;
            }

            if (status != 0) {
                view.get().createAndSendErrorMessage(status);
            }
            else
            {
                view.get().createAndSendSuccessMessage(bitmap.getWidth(), bitmap.getHeight());
                view.get().mask = bitmap;
                view.get().applyIcon();
            }

            // Dropping the reference after delivery ensures the view is notified only once.
            view = null;
        }
    }

    /**
     * Handles a touch event.
     *
     * @param event The motion event.
     * @return True if the view consumed the touch event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The proxy sees the event first, and super always runs as well.
        boolean usedEvent = m_portableUiViewProxy.onViewTouchEvent(event);
        usedEvent = super.onTouchEvent(event) || usedEvent;
        return usedEvent;
    }

    /**
     * Draws the contents of the view.
     *
     * @param canvas The canvas where the view be drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        m_portableUiViewProxy.onDrawView(canvas);

        // Finish the rest of the drawing standard
        super.onDraw(canvas);
    }

    //  region IPortableUiView implementation

    /**
     * Gets the PortableUiViewProxy for this view.
     *
     * @return The PortableUiViewProxy.
     */
    @Override
    public PortableUiViewProxy getPortableUiViewProxy() {
        return m_portableUiViewProxy;
    }

    /**
     * Gets the Android view.
     *
     * @return The Android view.
     */
    @Override
    public View getView() {
        return this;
    }

    /**
     * Called when the JavaScript object that controls this view has been destroyed.
     */
    @Override
    public void onJavaScriptViewDestroyed() {
        // The shown image and the mask are cleared, and the proxy is released only once. After
        // this, messages fail inside their try blocks and are only logged.
        this.setImageBitmap(null);
        mask = null;

        // Destroy the view proxy
        if (m_portableUiViewProxy != null) {
            m_portableUiViewProxy.onJavaScriptViewDestroyed();
            m_portableUiViewProxy = null;
        }
    }

    /**
     * Called when the view proxy was created by taking a measurement from Android.
     *
     * @param measuredWidth  The measured width of the view.
     * @param measuredHeight The measured height of the view.
     */
    @Override
    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight) {
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    //  endregion

    /**
     * Factory method for creating the control.
     *
     * @param context The Android context.
     * @return The newly-created control.
     */
    public static IPortableUiView createPortableUiView(Context context) {
        return new PortableUiIconView(context);
    }
}
