/*
 * An ImageView that loads a picture for a JavaScript-side view and reports each outcome back as a
 * JSON message through its proxy. The proxy's View_* methods check a path and open a stream, or
 * pass a URL, then call loadImage or loadFromURL. Those methods cancel the task held in
 * m_currentTask and start a new AsyncTask. The task reads the image bounds first, picks a
 * power-of-two sample size from JSOptions and the view's size, decodes, and then, on the UI
 * thread, sends a success or failure message and sets the bitmap. Destroying the JavaScript view
 * cancels the task and nulls the proxy, and the tasks check for that null before they use the
 * view. Error ids are 1 for the wrong kind of path or a malformed URL, 2 for an input that cannot
 * be opened or read, and 3 for one that cannot be decoded.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PortableUiImageView extends ImageView implements IPortableUiView
{
    /**
     * Created in the constructor and set to null by onJavaScriptViewDestroyed; the load tasks
     * treat a null proxy as a destroyed view and drop their result.
     */
    protected PortableUiImageViewProxy m_portableUiViewProxy;
    /**
     * Holds the most recently started load; each new load cancels it first, and a cancelled
     * AsyncTask runs onCancelled instead of onPostExecute, so only the latest load reports back.
     */
    private AsyncTask m_currentTask;
    
    public PortableUiImageView (Context context)
    {
        super (context);
        m_portableUiViewProxy = new PortableUiImageViewProxy (this);
        // Stretching is the default scale mode, the same mode that View_StretchImage sets.
        setScaleType(ScaleType.FIT_XY);
    }
    
    /**
     * Cancels without sending any message; cancel(true) also interrupts the worker thread if it is
     * running.
     */
    public void cancelCurrentTask()
        {
        if (null != m_currentTask)
            {
            m_currentTask.cancel(true);
            m_currentTask = null;
            }
        }

    public Bitmap getBitmap()
        {
        Bitmap myImageBitmap = null;
        try
            {
            // A drawable that is not a BitmapDrawable throws ClassCastException, and a missing
            // drawable throws NullPointerException; both are swallowed, so the result is null in
            // either case.
            myImageBitmap = ((BitmapDrawable) this.getDrawable()).getBitmap();
            }
        catch (Exception exc)
            {
            }
        return myImageBitmap;
        }

    public void loadFromURL (String URL, String jsOptions)
        {
        if (null != m_currentTask)
            m_currentTask.cancel (true);
        // params[0] is the URL and params[1] is the JSON options string; as with any AsyncTask,
        // execute must be called on the UI thread.
        m_currentTask = new DownloadImageTask (this).execute (URL, jsOptions);
        }
    
    private void loadImage (final InputStream imageStream, final boolean streamReadsFileInputStream, String jsOptions, long lastModified)
        {
        if (null != m_currentTask)
            m_currentTask.cancel (true);
        // The stream, the rewind flag and the options string arrive in the task as Object params
        // in this order; a nonzero lastModified is echoed in the success message.
        m_currentTask = new LoadImageTask(lastModified, this).execute (imageStream, streamReadsFileInputStream, jsOptions);
        }
    
    /**
     * Picks the target size in priority order: explicit width and height when both are positive,
     * otherwise the source size when ignoreViewDimensions is set or the view has no positive size,
     * otherwise the view's size. The first and third cases always have positive divisors, and in
     * the second case the source is never larger than itself, so no division by zero can happen.
     */
    private int calculateInSampleSize (JSOptions jsOptions, int srcWidth, int srcHeight) 
        {
        int preferredWidth, preferredHeight;
        if ((jsOptions.preferredWidth > 0) && (jsOptions.preferredHeight > 0))
            {
            preferredWidth = jsOptions.preferredWidth;
            preferredHeight = jsOptions.preferredHeight;
            }
        else if (jsOptions.ignoreViewDimensions || (((int) m_portableUiViewProxy.getWidthNoLayout ()) <= 0) || (((int) m_portableUiViewProxy.getHeightNoLayout ()) <= 0))
            {
            preferredWidth = srcWidth;
            preferredHeight = srcHeight;
            }
        else
            {
            preferredWidth = (int) m_portableUiViewProxy.getWidthNoLayout ();
            preferredHeight = (int) m_portableUiViewProxy.getHeightNoLayout ();
            }
        
        // sampleSize is a power of 2
        int inSampleSizeW = 1, inSampleSizeH = 1;
        // Example: a 4000x3000 source with a 1000x1000 target gives highestOneBit(4) = 4 for the
        // width and highestOneBit(3) = 2 for the height.
        if (srcWidth > preferredWidth)
            inSampleSizeW = Integer.highestOneBit(srcWidth / preferredWidth);
        if (srcHeight > preferredHeight)
            inSampleSizeH = Integer.highestOneBit(srcHeight / preferredHeight);
        // The smaller factor wins, here 2, so the image decodes at 2000x1500. Because each factor
        // is at most src/preferred, neither decoded side falls below its target.
        return (inSampleSizeW < inSampleSizeH) ? inSampleSizeW : inSampleSizeH;
        }
    
    public void createAndSendErrorMessage(int error)
        {
        try
            {
            JsonObject message = new JsonObject();
            // The failure payload carries only the error id, for example {"id":2}.
            message.add("id", error);
            m_portableUiViewProxy.On_Failure (message.toString());
            }
        catch (Exception exc)
            {
            DgnClientFx.logE(exc.getMessage());
            exc.printStackTrace();
            }
        }
    
    public void createAndSendSuccessMessage(int width, int height, long lastModified)
        {
        try
            {
            JsonObject message = new JsonObject();
            // Id 0 marks success. The width and height are the source dimensions from the bounds
            // pass, not the size of the sampled bitmap.
            message.add("id", 0);
            message.add("height", height);
            message.add("width", width);
            // Asset, resource and URL loads pass 0, so their messages have no lastModified key.
            if (lastModified != 0)
                message.add("lastModified", lastModified);
            
            m_portableUiViewProxy.On_Success(message.toString());
            }
        catch (Exception exc)
            {
            DgnClientFx.logE(exc.getMessage());
            exc.printStackTrace();
            }
        }
    
    @Override
    public boolean onTouchEvent (MotionEvent e)
        {
        boolean handled = m_portableUiViewProxy.onViewTouchEvent (e);
        // The |= operator does not short-circuit, so super still runs when the proxy has already
        // handled the event.
        handled |= super.onTouchEvent(e);
        
        return handled;
        }
    
    @Override
    protected void onDraw (Canvas canvas)
        {
        // The proxy draws first, so the image drawn by super goes on top of whatever the proxy
        // puts on the canvas.
        m_portableUiViewProxy.onDrawView (canvas);
        super.onDraw (canvas);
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
    public void onJavaScriptViewDestroyed ()
        {
        // Cancelling before the proxy is cleared keeps a running task from setting its bitmap on a
        // destroyed view.
        if (null != m_currentTask)
            {
            m_currentTask.cancel(true);
            m_currentTask = null;
            }
        this.setImageBitmap (null);
        if (m_portableUiViewProxy != null)
            {
            m_portableUiViewProxy.onJavaScriptViewDestroyed();
            // After this call getPortableUiViewProxy returns null.
            m_portableUiViewProxy = null;
            }
        }

    @Override
    public void onViewProxyMeasurement (int measuredWidth, int measuredHeight)
        {
        // The size worked out by the proxy's layout is applied directly as the measured size.
        setMeasuredDimension (measuredWidth, measuredHeight);
        }
    
    static public IPortableUiView createPortableUiView (Context context)
        {
        return new PortableUiImageView (context);
        }
    
    /**
     * Carries the JavaScript-facing operations for the image view and overrides the path and URL
     * setters inherited from PortableUiFileProxy.
     */
    static class PortableUiImageViewProxy extends PortableUiFile.PortableUiFileProxy
        {
        public PortableUiImageViewProxy( IPortableUiView view )
            { 
            super(view); 
            }
        
        @Override
        public ImageView getViewAsImageView ()
            {
            return (ImageView) getView();
            }

        public void View_FitImage() 
            {
            // CENTER_INSIDE keeps the aspect ratio and fits the whole image in the view;
            // CENTER_CROP below fills the view and crops the overflow.
            getViewAsImageView ().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        
        public void View_FillImage() 
            {
            getViewAsImageView ().setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

        public void View_StretchImage() 
            {
            getViewAsImageView ().setScaleType(ImageView.ScaleType.FIT_XY);
            }
        
        public void View_CancelPendingTask()
            {
            PortableUiImageView imageView = (PortableUiImageView) getView ();
            // Stops the pending load silently; no failure message is sent.
            imageView.cancelCurrentTask();
            }
        
        @Override
        public void View_SetAbsolutePath(String path, String jsOptions)
            {
            // The path must be absolute, or error 1 is sent. A file that cannot be opened gives
            // error 2. Otherwise the stream goes to loadImage with the flag set to true, so the
            // task rewinds it through its file channel.
            PortableUiImageView view = (PortableUiImageView) getView();
            File f = new File(path);
            
            if (!f.isAbsolute ())
                view.createAndSendErrorMessage(1);
            else
                {
                InputStream is = null;
                try
                    {
                    is = new FileInputStream (f);
                    }
                catch (final FileNotFoundException exc)
                    {
                    view.createAndSendErrorMessage(2);
                    return;
                    }
                // File.lastModified returns 0 when the time cannot be read, and in that case the
                // key is left out of the success message.
                view.loadImage(is, true, jsOptions, f.lastModified());
                }
            }

        @Override
        public void View_SetAssetPath(String path, String jsOptions)
            {
            // Asset paths must be relative, the reverse of View_SetAbsolutePath, and an absolute
            // path gives error 1.
            PortableUiImageView view = (PortableUiImageView) getView();
            File f = new File(path);
            
            if (f.isAbsolute ())
                view.createAndSendErrorMessage(1);
            else
                {
                Context activity = getView ().getContext ();
                if (null == activity)
                    {
                    DgnClientFx.logE("PortableUiImageView::PortableUiImageViewProxy.View_SetAssetPath () - no active activity");
                    return;
                    }
                
                InputStream is;
                try 
                    {
                    is = activity.getAssets ().open(path);
                    }
                catch (IOException ioeCaught)
                    {
                    view.createAndSendErrorMessage(2);
                    return;
                    }
                // The flag is false because an asset stream is rewound with reset () rather than
                // through a file channel.
                view.loadImage(is, false, jsOptions, 0);
                }
            }
        
        @Override
        public void View_SetResourcePath (String path, String jsOptions)
            {
            // An empty path is checked before the absolute-path test, so it reports error 2, not
            // 1.
            PortableUiImageView view = (PortableUiImageView) getView();
            if (path.isEmpty())
                view.createAndSendErrorMessage(2);
            else if (new File(path).isAbsolute())
                view.createAndSendErrorMessage(1);
            else
                {
                Context activity = getView ().getContext ();
                if (null == activity)
                    {
                    DgnClientFx.logE ("PortableUiImageView::PortableUiImageViewProxy.View_SetAssetPath () - no active activity");
                    return;
                    }

                // A resource is decoded at full size on the calling thread; no task and no sample
                // size are used.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                Bitmap theBitmap = BitmapFactory.decodeResource (activity.getResources(), JavaScriptUi.getDrawableResourceId(path), opts);

                // decodeResource returns null when it cannot decode the resource, and that is
                // reported as error 2.
                if (null == theBitmap)
                    view.createAndSendErrorMessage(2);
                else
                    {
                    // The success message is sent before the bitmap is set, as in the tasks'
                    // onPostExecute.
                    view.createAndSendSuccessMessage(opts.outWidth, opts.outHeight, 0L);
                    view.setImageBitmap (theBitmap);
                    }
                }
            }

        @Override
        public void View_SetURL (String URL, String jsOptions)
            {
            PortableUiImageView imageView = (PortableUiImageView) getView ();
            // The URL is not checked here; a malformed one comes back as error 1 from the download
            // task.
            imageView.loadFromURL (URL, jsOptions);
            }
        
        /**
         * For a view that is a plain ImageView with a drawable that is not a bitmap, this returns
         * a new blank ARGB_8888 bitmap of the drawable's intrinsic size; the drawable is not drawn
         * into it.
         */
        public Bitmap View_GetBitmap ()
            {
            Bitmap bitmap = null;
            View view = getView ();
            if (view instanceof PortableUiImageView)
                {
                PortableUiImageView imageView = (PortableUiImageView) getView ();
                bitmap = imageView.getBitmap ();
                }
            else if (view instanceof ImageView)
                {
                ImageView imageView = (ImageView)view;
                Drawable drawable = imageView.getDrawable ();
                if (drawable != null)
                    {
                    if (drawable instanceof BitmapDrawable)
                        bitmap = ((BitmapDrawable)drawable).getBitmap ();
                    else
                        {
                        bitmap = Bitmap.createBitmap (drawable.getIntrinsicWidth(),
                                                      drawable.getIntrinsicHeight(),
                                                      Bitmap.Config.ARGB_8888);
                        }
                    }
                }
            return bitmap;
            }
        
        public void View_SetBitmap (Bitmap bitmap)
            {
            getViewAsImageView ().setImageBitmap (bitmap);
            }
        
        @Override
        public void On_Success (String JSONevent)
            {
            super.On_Success (JSONevent);
            }
        
        @Override
        public void On_Failure (String JSONEvent)
            {
            super.On_Failure (JSONEvent);
            }
        
        @Override
        public void onJavaScriptViewDestroyed()
            {
            super.onJavaScriptViewDestroyed();
            }
        }

    /**
     * Downloads the whole body into memory so the bytes can be decoded twice: once for the bounds
     * and once for the pixels.
     */
    private static class DownloadImageTask extends AsyncTask<String, Integer, Boolean>
        {
        /**
         * Held weakly, so a pending download does not keep a discarded view in memory.
         */
        private WeakReference<PortableUiImageView> view;
        /**
         * Written in doInBackground and read in onPostExecute.
         */
        private Bitmap bitmap;
        /**
         * Reported error ids: 1 for a malformed URL, 2 for a connection or read failure, 3 for a
         * body that cannot be decoded.
         */
        private int m_status = 0; // 0 => success
        /**
         * The source dimensions from the bounds pass; these are the values reported in the success
         * message.
         */
        private int m_imageWidth = 0;
        private int m_imageHeight = 0;

        public DownloadImageTask (PortableUiImageView targetView)
            {
            this.view = new WeakReference<> (targetView);
            }

        @Override
        protected Boolean doInBackground(String... params)
            {
            // A task cancelled before it starts returns at once, before any network access.
            if (isCancelled ())
                return false;
            
            URL imageURL;
            try
                {
                imageURL = new URL (params[0]);
                }
            catch (MalformedURLException e)
                {
                m_status = 1;
                return false;
                }
            HttpURLConnection connection = null;
            try
                {
                connection = (HttpURLConnection) imageURL.openConnection();
                
                connection.setDoInput(true);
                connection.connect();
                
                InputStream input = connection.getInputStream();
                
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int n = 0; 
                byte[] buffer = new byte[1024];
                
                // Copies in 1024-byte chunks until read returns -1 at the end of the body.
                while (n != -1)
                    {
                    n = input.read (buffer);
                    if (n != -1)
                        output.write(buffer, 0, n);
                    }
                output.close();
                input.close();
                
                // A ByteArrayInputStream supports reset(), and with no mark set, reset() returns
                // to offset 0, so the second decode reads the body from the start.
                ByteArrayInputStream bais = new ByteArrayInputStream (output.toByteArray());
                
                // Get image dimensions before decoding
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in, and no
                // pixel memory is allocated.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream (bais, null, opts);
                m_imageWidth = opts.outWidth;
                m_imageHeight = opts.outHeight;
                // The view's size can decide the sample factor. A view that is gone or destroyed
                // ends the task, and its result is dropped.
                PortableUiImageView imageView = view.get ();
                // Returning here leaves m_status at 0 with bitmap null.
                if ((null == imageView) || (null == imageView.m_portableUiViewProxy))
                    return false;
                int sampleSize = imageView.calculateInSampleSize (new JSOptions (params[1]), m_imageWidth, m_imageHeight);
                
                // Rewinds to the start of the buffered body after the bounds pass.
                bais.reset ();
                
                if (sampleSize > 1)
                    {
                    // If the image dimensions exceed preferred dimensions, decode the image using the power of 2 sample size
                    // calculated above.  This avoids loading the entire image into memory.
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = sampleSize;
                    bitmap = BitmapFactory.decodeStream (bais, null, opts);
                    }
                else
                    bitmap = BitmapFactory.decodeStream (bais);
                bais.close();
                // A body that is not an image is reported as error 3, as a file that cannot be
                // decoded is.
                if (null == bitmap)
                    {
                    m_status = 3;
                    return false;
                    }
                }
            catch (IOException e)
                {
                // Covers connection and read failures, including HTTP error responses, for which
                // getInputStream throws.
                m_status = 2;
                return false;
                }
            finally
                {
                // Runs on every exit from the try, including the early returns, so the connection
                // is always released.
                if (null != connection)
                    connection.disconnect();
                }
                return true;
            }

        @Override
        protected void onPostExecute (Boolean result)
            {
            // Runs on the UI thread, and only for a task that was not cancelled.
            if (view.get () == null)
                return;

            // The error id comes from m_status, not from the Boolean result.
            if (m_status != 0)
                view.get().createAndSendErrorMessage(m_status);
            else
                {
                view.get().createAndSendSuccessMessage(m_imageWidth, m_imageHeight, 0);
                view.get ().setImageBitmap (bitmap);
                }
            // Drops the reference once the result has been delivered.
            view = null;
            }
        }

    /**
     * Loads from a stream the proxy already opened: a FileInputStream for absolute paths or an
     * asset stream.
     */
    private static class LoadImageTask extends AsyncTask<Object, Integer, Boolean>
        {
        private WeakReference<PortableUiImageView> view;
        private Bitmap bitmap;
        private int m_imageWidth = 0;
        private int m_imageHeight = 0;
        /**
         * Zero for assets, so the success message leaves lastModified out.
         */
        private long m_lastModified = 0;
        
        public LoadImageTask (long lastModified, PortableUiImageView targetView)
            {
            m_lastModified = lastModified;
            view = new WeakReference<PortableUiImageView> (targetView);
            }

        @Override
        protected Boolean doInBackground (Object... inStream)
            {
            // An early cancellation returns here without closing the stream.
            if (isCancelled ())
                return false;
            
            InputStream is = (InputStream) inStream[0];
            Boolean streamReadsFileInputStream = (Boolean) inStream[1];
            String jsOptions = (String) inStream[2];

            // Get image dimensions before decoding
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // The bounds pass consumes the stream, so it must be rewound before the real decode.
            BitmapFactory.decodeStream (is, null, opts);

            if (streamReadsFileInputStream)
                {
                try
                    {
                    // Rewind the file so it can be read again; FileInputStream does not support reset ().
                    ((FileInputStream) is).getChannel().position(0); 
                    }
                catch (IOException e)
                    {
                    DgnClientFx.logE(e.getMessage());
                    e.printStackTrace();
                    }
                }
            
            // The view may have been collected or destroyed while the stream was read.
            PortableUiImageView imageView = view.get ();
            // The stream is closed here because no decode will follow.
            if ((null == imageView) || (imageView.m_portableUiViewProxy == null))
                {
                try
                    {
                    is.close();
                    }
                catch (IOException e)
                    {
                    }
                return false;
                }
            
            m_imageWidth = opts.outWidth;
            m_imageHeight = opts.outHeight;

            // Determine the largest power of 2 by which we can scale the image and still have it be larger than the view.
            int sampleSize = imageView.calculateInSampleSize (new JSOptions (jsOptions), opts.outWidth, opts.outHeight);
            // For a FileInputStream, reset() throws and the error is only logged; the channel was
            // already moved back to 0 above. Other streams rely on reset() to return to their
            // start.
            try
                {
                is.reset ();
                }
            catch (IOException e)
                {
                DgnClientFx.logE("IOException - could not reset image stream");
                }
            
            if (sampleSize > 1)
                {
                // If the image dimensions exceed preferred dimensions, decode the image using the power of 2 sample size
                // calculated above.  This avoids loading the entire image into memory.
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sampleSize;
                // inDither applies only to this sampled decode.
                opts.inDither = true;
                bitmap = BitmapFactory.decodeStream (is, null, opts);
                }
            else
                {
                try
                    {
                    bitmap = BitmapFactory.decodeStream (is);
                    }
                catch (OutOfMemoryError err)
                    {
                    bitmap = null;
                    DgnClientFx.logE("OutOfMemoryError");
                    }
                }
            try
                {
                is.close();
                }
            catch (IOException e)
                {
                DgnClientFx.logE(e.getMessage());
                e.printStackTrace();
                }
            // True only when a bitmap was produced.
            return null != bitmap;
            }
        
        @Override
        protected void onPostExecute (Boolean status)
            {
            // Checks both the view and its proxy, since the view may have been destroyed while the
            // decode ran.
            if ((null == view.get()) || (null == view.get().m_portableUiViewProxy))
                return;
            
            if (! status.booleanValue ())
                view.get ().createAndSendErrorMessage(3);
            else
                {
                view.get ().createAndSendSuccessMessage(m_imageWidth, m_imageHeight, m_lastModified);
                view.get ().setImageBitmap(bitmap);
                }
            view = null;
            }
        }
    
    /**
     * Holds load options parsed from a JSON string. The fields default to 0 and false, and a
     * string that cannot be parsed is logged and leaves the defaults in place.
     */
    private static class JSOptions
        {
        boolean ignoreViewDimensions;
        int preferredWidth;
        int preferredHeight;
        
        JSOptions (String jsOptionsStr)
            {
            try
                {
                JsonObject jsOptions = JsonObject.readFrom (jsOptionsStr);
                // Width and height are taken only as a pair; a single one is ignored.
                if ((null != jsOptions.get ("width")) && (null != jsOptions.get ("height")))
                    {
                    preferredWidth = jsOptions.get ("width").asInt ();
                    preferredHeight = jsOptions.get ("height").asInt ();
                    }
                if (null != jsOptions.get("ignoreViewDimensions"))
                    ignoreViewDimensions = jsOptions.get ("ignoreViewDimensions").asBoolean();
                }
            catch (ParseException e)
                {
                DgnClientFx.logE(e.getMessage());
                e.printStackTrace();
                }
            }
        }
    }
