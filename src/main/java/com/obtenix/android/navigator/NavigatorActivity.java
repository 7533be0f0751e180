/*
 * Hosts the script-driven UI and carries out the native work that the scripts request through
 * framework messages. onCreate binds the layout and then runs the script list from assets. onStart
 * registers HandleMessage with the message bus and onStop removes it, so messages are handled only
 * while the activity is started. Messages toggle GPS tracking, open links, preview files and copy
 * text. A file handed in by a VIEW intent is copied into the documents directory and opened. Photo
 * picking or capture goes from selectMedia to onActivityResult, which shrinks the image and sends
 * its path for redlining, keeping the latest request payload in filePathObj.
 */
package com.obtenix.android.navigator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.webkit.MimeTypeMap;

import com.obtenix.android.dgn.AbstractUiStateManager;
import com.obtenix.android.dgn.AsyncResponseDelegate;
import com.obtenix.android.dgn.DgnClientFx;
import com.obtenix.android.dgn.IMessageHandler;
import com.obtenix.android.dgn.JavaScriptUiActivity;
import com.obtenix.android.service.GPSService;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NavigatorActivity extends JavaScriptUiActivity implements IMessageHandler
{
    public final static String  MESSAGE_ViewId =  "Navigator.ViewId";
    private final static String MESSAGE_ViewSelected =  "Navigator.BackStage.Message.ViewSelected";
    /**
     * True while the current intent has not yet been handled. onCreate and onNewIntent set it, and
     * onStart clears it after importing a VIEW intent, so a later restart with the same intent
     * does not copy the file again.
     */
    private boolean open_I_model;
    
    /**
     * The last view id passed to selectMedia, handed back by onRetainNonConfigurationInstance
     * across a configuration change.
     */
    private long        m_viewId;
    
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult;
     * selectMedia also takes them as its selector.
     */
    public static final int SELECT_PHOTO = 1;
    public static final int CAPTURE_PHOTO = 2;
    /**
     * Target path given to the camera. It is set before the capture starts and cleared when the
     * result or the cancel arrives.
     */
    private String m_capturedPhotoPath;
    
    /**
     * Payload of the latest redline request, resent as is when the viewport reports it was not
     * ready. It stays null until selectMedia or onActivityResult sets it.
     */
    private JsonObject filePathObj;
   
    /**
     * Mirrors whether GPS tracking was begun; only startGPS and stopGPS change it.
     */
    private boolean m_gpsRunning;
    /**
     * Lets onStop end the analytics session only when onStart managed to start one.
     */
    private boolean m_flurryStarted = false;
    /**
     * Keeps the language event to one per activity instance, even though onStart runs on every
     * return to the foreground.
     */
    private boolean m_appLanguageLogged = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
                
        open_I_model = true;
        
        // Must come before setContentView, because the window rejects feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.navigator_layout);  
        NativeUtils.setActivity(this);

        // Set the container view of the default view context ourselves, and bind the view.
        getJavaScriptUiContext().getDefaultViewContext().setContainerViewId(R.id.myLayout);
        getJavaScriptUiContext().getDefaultViewContext().add();
        
        // Runs only after the default view has been given its container and added.
        loadJavascriptFiles();
    }

    @Override
    protected void onNewIntent(Intent intent){
        // Re-arms the import so the next onStart handles this new intent; setIntent makes
        // getIntent return it from then on.
        open_I_model = true;
        setIntent(intent);
    }

    // Override onStart and onStop to do any work unique to this activity.
    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with RemoveHandler in onStop, so this activity receives messages only between
        // onStart and onStop.
        DgnClientFx.Messages().AddHandler(this);
        
        m_flurryStarted = FlurryAnalytics.startSession(this);
        if(!m_appLanguageLogged) {
            AbstractUiStateManager abstractUiState = DgnClientFx.abstractUiState();
            // Falls back to an empty code when none is stored.
            String langCode = abstractUiState.getValue("Navigator.LanguageCode", "");
            FlurryAnalytics.logEvent("APP_LANGUAGE", "{\"Language.Code\":\"" + langCode + "\"}");
            m_appLanguageLogged = true;
        }
        
        // Set again on every start, not only on the first.
        DgnClientFx.abstractUiState().setValue("BentleyIsAndroid", true);
        
        Intent intent = getIntent();
        String action = null; 
        if (intent != null)
        {
            action = intent.getAction();
            // Only a VIEW intent that has not yet been handled is imported. Other actions, and a
            // repeat start with the same intent, are ignored.
            if(action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW) && open_I_model){
                HandleImodelOpen(getIntent()); 
                open_I_model = false;
                FlurryAnalytics.logEvent("OPEN_FROM", null);
            }
        }
    }
    
    
    @Override
    public void onStop()
    {
        super.onStop();
        DgnClientFx.Messages().RemoveHandler(this);
        if(m_flurryStarted)
            FlurryAnalytics.endSession();
    }
    
    public void HandleMessage(String msgType, JsonValue msg)
    {
        // Either align message toggles tracking: a running session is stopped. Otherwise tracking
        // starts only if prepGPS finds location access enabled.
        if (msgType.equals("Navigator.FrontStage.Message.AlignWithGPS") ||
        		msgType.equals("Navigator.FrontStage.Message.AlignWithGPSPhone")){
            
            if(m_gpsRunning){
                stopGPS();
            }
            else{
                if(prepGPS()){
                    startGPS();
                }
            }
            
            // The last known fixes are read only to log them; nothing from them is sent back to
            // the UI.
            LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
            Location networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location location =  lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if(networkLocation != null){
                Log.i("dev", "networkLocation: Latitude = " + networkLocation.getLatitude() + "; Longitude = " + networkLocation.getLongitude() + "; hasAltitude = " + networkLocation.hasAltitude() );
                Log.i("dev", "networkLocation: Accuracy = " + networkLocation.getAccuracy() + "; Time = " + networkLocation.getTime());
            }
            
            if(location != null){
                Log.i("dev", "location: Latitude = " + location.getLatitude() + "; Longitude = " + location.getLongitude() + "; hasAltitude = " + location.hasAltitude() );
                Log.i("dev", "location: Accuracy = " + location.getAccuracy() + "; Time = " + location.getTime());
            }

            FlurryAnalytics.logEvent("ALIGN_GPS", null);
		}
        else if(msgType.equals("Navigator.FrontStage.Message.StopAlignWithGPS")){
            // Ends tracking and clears the flag even when tracking was not running.
            stopGPS();
        }
        else if(msgType.equals("Navigator.Method.OpenURLLink")){
            JsonObject msgObj = msg.asObject();
            JsonValue dgnLinkObj = msgObj.get("dgnLink");
            // Expects msg shaped as {"dgnLink": {"Url": string}}.
            String urlValue = dgnLinkObj.asObject().get("Url").asString();
            
            Uri url = Uri.parse(urlValue);
            String scheme = url.getScheme();

            // Only a value with no scheme that starts with "www" gets an http prefix. Other
            // scheme-less values are passed on unchanged and may find no handler.
            if(scheme == null){
                if(urlValue.startsWith("www")){
                    urlValue = "http://" + urlValue;
                }
            }
            
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlValue));
            try {
                startActivity(urlIntent);
            } catch (final ActivityNotFoundException e) {
                // When no app takes the link, the failure is only logged.
                Log.i("dev", "No app opens the link " + urlValue);
            }
        }
        else if(msgType.equals("Navigator.Message.PreviewFile")){
            JsonObject msgObj = msg.asObject();
            // Expects msg shaped as {"path": string}.
            String path = msgObj.get("path").asString();
            
            previewDocumentAtPath(path);
        }
        else if(msgType.equals("Navigator.FrontStage.Message.CopyText")){
            JsonObject msgObj = msg.asObject();
            String text = msgObj.get("text").asString();
            
            // Copy the text to clipboard.
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The clip label is empty; only the text is placed on the clipboard.
            android.content.ClipData clip = android.content.ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clip);
        }
        else if(msgType.equals("Navigator.FrontStage.Message.ViewportNotReadyForRedline")){
            //Send a new message with the file to redline.
            DgnClientFx.Messages().Send("Navigator.Method.CreateRedline", filePathObj);
        }
    }

    public List<String> GetMessageTypes()
    {
        // Returns a new empty list on every call.
        return new ArrayList<String>();
    }
    
    // This method will copy the specified file to a temporary location
    // and then preview it in another activity.
    private void previewDocumentAtPath(String path){

        // Previews are copied into a temp folder in the external cache, and a file with the same
        // name there is overwritten.
        String displayPath = getExternalCacheDir() + "/bentley/temp/";
        File displayPathFile = new File(displayPath);
        displayPathFile.mkdirs();
        
        File jsfile = new File(path);
        File newfile = new File(displayPath + "/" + jsfile.getName());
        
        try {
            copyFile(jsfile, newfile);
        } catch (IOException e1) {
            // A failed copy ends the preview silently, with no viewer started.
            return;
        }
        
        String url = Uri.fromFile(newfile).toString();

        // The MIME type is looked up from the extension of the copy's URI. An unknown extension
        // gives null, and the intent then carries no type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent previewFileIntent = new Intent(Intent.ACTION_VIEW);
        previewFileIntent.setDataAndType(Uri.fromFile(newfile), mimetype);
        
        // The viewer starts only when some app can handle the intent, so a missing viewer is not
        // reported.
        if (previewFileIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(previewFileIntent);
        }
    }

    private void previewEmbeddedFile(String embeddedFileName){
        // Build a query for the embedded file
        JsonObject msg = new JsonObject();
        msg.set("name", embeddedFileName);
        msg.set("requestType", "Navigator.Query.GetEmbeddedFile");
    }
    
    /**
     * Handles a reply shaped as {"path", "embeddedFileName"}: it previews the extracted file, then
     * tells the UI the extraction finished, and always returns true.
     */
    private class GetEmbeddedFileResponseDelegate implements AsyncResponseDelegate
    {
        public boolean onResponseReceived(String response, JsonValue responseObj)
        {
            Log.i("NavigatorActivity", response);
            
            JsonObject responseJson = responseObj.asObject();
            String path = responseJson.get("path").asString();
            Log.i("NavigatorActivity", "GetEmbeddedFileResponse path = " + path);
            
            // Preview the file
            previewDocumentAtPath(path);
            
            String embeddedFileName = responseJson.get("embeddedFileName").asString();
            
            // Post a message to the UI letting it know that extraction is complete.
            JsonObject extractCompletedMessage = new JsonObject();
            extractCompletedMessage.set("embeddedFileName", embeddedFileName);
            DgnClientFx.Messages().SendToUi("Navigator.Ui.Message.EmbeddedFileExtraction.Completed", extractCompletedMessage);
            
            return true;
        }
    }
    
    // Load JavaScript files from the locations specified in assets/navigatorJavascript.json
    private void loadJavascriptFiles() {

        BufferedReader reader = null;
        
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("navigatorJavascript.json")));

            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            // Expected shape: an array of groups, each with a base "path" and a "files" array.
            // Each entry in that array is either a plain string or an object {"android": bool,
            // "path": string}.
            JsonArray jsFileGroups = JsonArray.readFrom(builder.toString());
            for (int ii = 0; ii < jsFileGroups.size(); ii++) {
                JsonObject jsFileGroup = jsFileGroups.get(ii).asObject();
                if (jsFileGroup != null && jsFileGroup.get("path") != null) {
                    String basePath = jsFileGroup.get("path").asString();
                    // Groups with a missing or empty base path are skipped whole.
                    if (basePath == null || basePath.isEmpty())
                        continue;
                    JsonArray jsFiles = jsFileGroup.get("files").asArray();
                    for (int jj = 0; jj < jsFiles.size(); jj++) {
                        JsonValue obj = jsFiles.get(jj);
                        if (obj == null)
                            continue;
                        String jsFile = null;
                        String jsFileTest = obj.toString();
                        
                        // A string entry is recognized by its serialized form starting with a
                        // quote, and the surrounding quotes are removed.
                        if(jsFileTest.substring(0, 1).equals("\"")){
                            jsFile = jsFileTest.substring(1, jsFileTest.length() - 1);
                        }
                        else if(obj instanceof JsonObject){
                            JsonObject jsObj = (JsonObject)obj;
                            if(jsObj.get("android") != null){
                                if(jsObj.get("android").asBoolean()){
                                    jsFile = jsObj.get("path").asString();
                                }
                                else
                                    continue;
                            }
                        }
                        if(jsFile == null || jsFile.isEmpty())
                            continue;
                        // The base path and file name are joined with no separator, so a group's
                        // path must end with its own slash. Files run in the order they are
                        // listed.
                        getJavaScriptUiContext().executeJavaScriptFromAssetsFile(basePath + jsFile);
                    }
                }
            }
        
        } catch (final IOException e) {
            // A read or parse failure here stops the loop; scripts that already ran stay in
            // effect.
            Log.i("dev", "Error reading navigatorScripts.json: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.i("dev", "Error closing navigatorScripts.json: " + e.getMessage());
                }
            }
        }
        
    }

    
    /**
     * Copies the file named by a VIEW intent into the documents directory under a name that does
     * not clash, then asks the framework to open the copy. Nothing happens unless the signed-in
     * flag in the UI state is true.
     */
    public void HandleImodelOpen(Intent intent){ 
        
        AbstractUiStateManager abstractUiState = new AbstractUiStateManager();
        final boolean signedIn = abstractUiState.getValue("BentleyConnect_SignedIn", false);

        if (signedIn){
 
                String filename = null;
                InputStream inStream = null;
                
                Uri sourceURI = intent.getData();
                
                // content URIs are read through the content resolver; any other scheme is taken as
                // a local file path.
                if(intent.getScheme().equals("content")){
                    Cursor returnCursor =
                            getContentResolver().query(sourceURI, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
                    if(returnCursor != null){
                        // The provider's display name is preferred as the file name when the
                        // column exists and a row is present.
                        int columnIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if(columnIndex >= 0 && returnCursor.moveToFirst())
                            filename = returnCursor.getString(columnIndex);
                        returnCursor.close();
                    }
                    // Without a display name, the last segment of the URI names the copy.
                    if(filename == null)
                        filename = sourceURI.getLastPathSegment();
                    // Keeps only the last path component, so the copy is created directly inside
                    // the documents directory.
                    if(filename != null)
                        filename = new File(filename).getName();
                    
                    try {
                        inStream = getContentResolver().openInputStream(sourceURI);
                    } catch (final FileNotFoundException e) {
                        return;
                    }   
                }   
                else{
                    File sourceFile = new File(sourceURI.getPath());
                    filename = sourceFile.getName();
                    try {
                        inStream = new FileInputStream(sourceFile);
                    } catch (final FileNotFoundException e) {
                        return;
                    }       
                }
                
                // get documents directory
                NavigatorAppInfo NavApp = new NavigatorAppInfo();
                File docDir = new File(NavApp.getDocumentsDirectoryName());
                
                // we want to copy file to Navigator's documents directory
                // enumeratedFileName is unique file name, shouldn't overwrite other file
                final String enumeratedFileName = getEnumeratedFileName(filename, docDir);
                // A null name means the documents path is not a directory; the source stream is
                // closed and no file is opened.
                if (enumeratedFileName == null){
                    try {
                        inStream.close();
                    } catch (final IOException e) {
                    }   
                }
                else
                {
                    File destinationFile = new File(docDir + File.separator + enumeratedFileName);

                    try {
                        OutputStream outStream = new FileOutputStream(destinationFile);
                        boolean copied = false;
                        try {
                            copyStream(inStream, outStream);
                            copied = true;
                        } catch (final IOException e) {
                            Log.i("dev", "Error copying I-model file to documents directory: " + e.getMessage());
                        } finally {
                            inStream.close();
                            outStream.close();
                            // Only a whole copy is opened.
                            if (copied) {
                                final JsonObject filePathObj = new JsonObject().add("path", destinationFile.getPath());
                                DgnClientFx.Messages().Send("Navigator.Message.OpenStartupFile", filePathObj);
                            }
                        }
                    } catch (final IOException e) {
                        // Reached when the destination cannot be opened or a close fails; the
                        // source stream is closed here again.
                        Log.i("dev", "Error creating I-model file in documents directory: " + e.getMessage());
                        try {
                            inStream.close();
                        } catch (final IOException closeError) {
                        }
                    }
                }
            }            
    }

    /**
     * Returns originalName when no file in the directory has that name. Otherwise it returns the
     * first free "name (n).ext", with n counting from 2. For example, with "model.dgn" and "model
     * (2).dgn" present it returns "model (3).dgn". It returns null when the directory is not a
     * directory.
     */
    private String getEnumeratedFileName(final String originalName, final File directory)
    {
        if (!directory.isDirectory()){
            return null;
        }
        // A name without an extension is numbered at its end.
        final int dotIndex = originalName.lastIndexOf(".");
        final int extensionIndex = dotIndex >= 0 ? dotIndex : originalName.length();
        final String file = originalName.substring(0, extensionIndex);
        // The extension keeps its dot, so "model.dgn" splits into "model" and ".dgn".
        final String extension = originalName.substring(extensionIndex, originalName.length());

        int iteration = 1;
        String attempt = originalName;
        for (;;){

            boolean found = false;
            // Each new attempt rescans the whole listing, since a numbered name may also be taken.
            for (final File docDirFile : directory.listFiles()){

                if (docDirFile.getName().equals(attempt)) {

                    iteration++;
                    attempt = String.format(Locale.US, "%s (%d)%s", file, iteration, extension);
                    found = true;
                    break;
                }
            }

            if (found){
                continue;
            }
            break;
        }
        return attempt;
    }
    
    /**
     * Copies until read reports the end of the stream. Neither stream is closed here; closing is
     * left to the caller.
     */
    private void copyStream(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }
    
    /**
     * Moves the whole source in one transferTo call and overwrites destFile. Both channels are
     * closed even when the transfer throws.
     */
    public void copyFile(File sourceFile,File destFile) throws IOException {
      FileChannel source = null;
      FileChannel destination = null;   
      try {
          source = new FileInputStream(sourceFile).getChannel();
          destination = new FileOutputStream(destFile).getChannel();
          source.transferTo(0, source.size(), destination);
      }
      finally {
         if(source != null) {
             source.close();
         }
         if(destination != null) {
             destination.close();
         }
         
      }
    }
     
    
    /**
     * Starts a picker or the camera for a redline image, and the result comes back to
     * onActivityResult under the same request code. Any other identifier does nothing.
     */
    public void selectMedia(int selectidentifier, int viewId){
        
        m_viewId = viewId;
        
        switch(selectidentifier){
            case SELECT_PHOTO:
                Intent intent = new Intent(Intent.ACTION_PICK);
                
                intent.setType("image/*");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, SELECT_PHOTO);
                }
                else{
                    // With no picker available, only an empty payload is stored and nothing is
                    // sent.
                    filePathObj = new JsonObject();
                }
                
                break;
                
            case CAPTURE_PHOTO:
                Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    
                }
                // If the target file could not be prepared, no capture starts and nothing is sent.
                if (photoFile != null) {
                    // The camera writes to the given path and does not return it, so the path is
                    // kept for onActivityResult.
                    m_capturedPhotoPath = photoFile.getPath();
                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    if (intent2.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent2, CAPTURE_PHOTO);
                    }
                    else{
                        // Without a camera app, the redline request is sent with an empty payload.
                        filePathObj = new JsonObject();
                        DgnClientFx.Messages().Send("Navigator.Method.CreateRedline", filePathObj);
                    }
                }
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes other than OK and CANCELED are ignored.
        if(resultCode == Activity.RESULT_OK){
            // Reset first, so an unknown request code leaves an empty payload rather than an older
            // one.
            filePathObj = new JsonObject();
            switch(requestCode){
                case SELECT_PHOTO: {
                    
                    Uri pickedImage = data.getData();
                    
            		String selectedPath = null;
            		try {
						selectedPath = getRealPathFromURI(pickedImage);
					} catch (Exception e) {
						// Falls back to the URI's own path when the media store lookup throws.
						selectedPath = pickedImage.getPath();
					}

                    // Resize the image and save return the new path.
                    selectedPath = ResizeAndSaveImage(selectedPath);
                    // Sends {"image": path} with the resized copy's path, or with the original
                    // path when resizing failed.
                    filePathObj = new JsonObject().add("image", selectedPath);
                    DgnClientFx.Messages().Send("Navigator.Method.CreateRedline", filePathObj);
                    
                } break;
                    
                case CAPTURE_PHOTO: {
                    String selectedPath = m_capturedPhotoPath;
                    selectedPath = ResizeAndSaveImage(selectedPath);
                    filePathObj = new JsonObject().add("image", selectedPath);
                    DgnClientFx.Messages().Send("Navigator.Method.CreateRedline", filePathObj);
                    // Cleared once used, so a later result cannot reuse the path.
                    m_capturedPhotoPath = null;
                } break;
            }
        }
        else if(resultCode == Activity.RESULT_CANCELED){
            // The type field tells the UI which source was cancelled: "Photo" or "Camera".
            JsonObject obj = new JsonObject();
            switch(requestCode){
                case SELECT_PHOTO:
                    obj.add("type", "Photo");
                    DgnClientFx.Messages().SendToUi("Navigator.Ui.Message.SelectImageForRedline.Cancelled", obj);
                    break;
                case CAPTURE_PHOTO:
                    m_capturedPhotoPath = null;
                    obj.add("type", "Camera");
                    DgnClientFx.Messages().SendToUi("Navigator.Ui.Message.SelectImageForRedline.Cancelled", obj);
                    break;
            }
        }
    }

    
    
    /**
     * Reads the media store data column of the first row. getColumnIndexOrThrow throws
     * IllegalArgumentException when that column is absent, and the caller catches it.
     */
    private String getRealPathFromURI(Uri contentUri) throws IllegalArgumentException {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndexOrThrow(proj[0]);
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }
    
    
    /**
     * Scales an image so its longer side is at most about 1024 pixels, saves it as a new JPEG and
     * returns that path. Any failure returns the original path instead.
     */
    private String ResizeAndSaveImage (String originalPath) {
        
        //First, determine the height and width of the original image.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without loading the pixels.
        options.inJustDecodeBounds = true;
        Bitmap originalBM;
        Bitmap resizedBM;
        String selectedPath = originalPath;
        BitmapFactory.decodeFile (selectedPath, options);
        
        int height = options.outHeight;
        int width = options.outWidth;
        // New options, so the real decode is not bounds-only and starts with the default sample
        // size.
        options = new BitmapFactory.Options();
        
        Log.i("resize", "old size " + height + " " + width);
        
        //Determine which image is larger. If it is larger than 1024 trim it down to 1024 on the greater side.
        
        if(width > height && width > 1024){
            float resizePercentage;
            resizePercentage = (float)1024/width;
            Log.i("resize", "new size width" + resizePercentage);
            height = (int) (height * resizePercentage);
            width = (int) (width * resizePercentage);
            options.inSampleSize = Math.round(1/resizePercentage);
            
        }
        else if(height >= width && height > 1024){
            float resizePercentage;
            resizePercentage = (float)1024/height;
            Log.i("resize", "new size height " + resizePercentage);
            height = (int) (height * resizePercentage);
            width = (int) (width * resizePercentage);
            options.inSampleSize = Math.round(1/resizePercentage);
            
        }
        
        // Images within 1024 on both sides keep the default sample size, so they are decoded at
        // full size and re-encoded at their own size.
        Log.e("resize", "sample size " + options.inSampleSize);
        
        originalBM = BitmapFactory.decodeFile (selectedPath, options);
        if(originalBM != null){     	
        	// Sampling can come out below the target, and then the decoded size is used so the
        	// image is not scaled up. In the example, the decoder yields 1000x750; since 750 is
        	// below 768, the size stays 1000x750.
        	if(originalBM.getHeight() < height){
        		height = originalBM.getHeight();
        		width = originalBM.getWidth();
        	}
        }
        else{
        	return originalPath;
        }
        
        // With the filter off, the scale is a plain nearest-pixel one.
        resizedBM = Bitmap.createScaledBitmap (originalBM, width, height, false);
        if(resizedBM == null){
            return selectedPath;
        }
        
        Log.i("resize", "new size " + height + " " + width);
        //Save The resized image as a JPEG.
        File destFile = null;
        
        try {
            destFile = createImageFile();
        } catch (IOException e1) {

        }
        if(destFile == null){
            return selectedPath;
        }
        else{
            try (FileOutputStream out = new FileOutputStream(destFile))
            {
                // Quality 100; the original file is left untouched.
                resizedBM.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                originalBM.recycle();
                resizedBM.recycle();
                // The path switches to the new file only after compress and flush finish; an
                // exception keeps the original path.
                selectedPath = destFile.getAbsolutePath();
                Log.e("test 1", selectedPath);
            }catch (Exception e) {
                Log.e("resize", "Could not save the resized image: " + e.getMessage());
            }   
        }   
        return selectedPath;
    }
    
    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + ".jpg";
        File storageDir = Environment.getExternalStorageDirectory();
        return new File(storageDir + "/" + imageFileName);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // m_viewId is returned boxed as a Long.
        return m_viewId;
    }
    
    /**
     * Stops any running tracking and reports whether location access is enabled; it does not start
     * tracking itself.
     */
    private boolean prepGPS(){
        if(m_gpsRunning){ 
            stopGPS();
        }
        boolean gpsAllowed = updateGPSAccessState();
        if(!gpsAllowed){
            Log.i("dev", "GPS dissabled.");
            return false;
        }
        else{
            Log.i("dev", "GPS enabled.");
            return true;
        }
    }
    
    private void startGPS(){
        // The flag is set before the tracking call.
        m_gpsRunning = true;
        GPSService.beginTracking(1);
        Log.i("dev", "GPS tracing started.");
    }
    
    private void stopGPS(){
        m_gpsRunning = false;
        GPSService.endTracking();
        Log.i("dev", "GPS tracing ended.");
    }
    
    /**
     * Access counts as enabled only when some provider is on and the allowed-providers setting is
     * non-empty.
     */
    private boolean updateGPSAccessState() {
        String gpsAllowed = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        
        return GPSService.anyProvidersEnabled() && !gpsAllowed.isEmpty();
    }
}
