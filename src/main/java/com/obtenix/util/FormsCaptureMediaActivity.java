/*
 * Brings photos and videos into a per-form folder and reports that folder's contents to the
 * JavaScript UI. Each entry point (gallery pick, photo capture, video capture, plain listing)
 * first stores the JavaScript object id, auid, element id and single-image flag in fields, because
 * getFormFilesDir and onActivityResult read those fields later. Picked or captured files are
 * copied into the cache folder under auid and element id, and a thumbnail is made for each file
 * when needed. A JSON object listing files and thumbnails is then sent back to the stored
 * JavaScript object. Captured originals are written to external storage first and are removed
 * after a successful copy.
 */
package com.obtenix.util;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.obtenix.android.dgn.DgnClientFx;
import com.obtenix.android.dgn.IMessageHandler;
import com.obtenix.android.dgn.JavaScriptUiActivity;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class FormsCaptureMediaActivity extends JavaScriptUiActivity implements IMessageHandler {

    protected static final String L10N_SelectMedia = "LABEL_SelectMedia";

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the three flows apart
     * only by these values.
     */
    protected static final int OPEN_GALLERY = 0xF001;
    protected static final int CAPTURE_PHOTO = 0xF002;
    protected static final int CAPTURE_VIDEO = 0xF003;

    /**
     * Absolute path chosen by createMediaFile for the camera to write into; onActivityResult reads
     * it after a photo or video capture, so a second capture started before the first returns
     * replaces it.
     */
    protected String m_capturedMediaPath;
    protected int m_displayGalleryJavaScriptObjectId;
    protected static final String L10N_Namespace = "FieldEngineer";
    protected String m_auid;
    protected String m_elementId;
    protected boolean m_isSingleImage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        JsonArray filePaths = new JsonArray();

        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case OPEN_GALLERY:
                    // From API 18 the picker may return several items in ClipData; a single
                    // selection can still arrive only through getData, hence the fallback.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        ClipData clipData = data.getClipData();

                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                Uri pathUri = clipData.getItemAt(i).getUri();
                                String filePath = getFilePathFromURI(pathUri);

                                // getFilePathFromURI returns an empty string when no path can be
                                // found, and such items are skipped rather than copied.
                                if (!filePath.isEmpty()) {
                                    filePaths.add(filePath);
                                }
                            }
                        } else {
                            String filePath = getFilePathFromURI(data.getData());

                            if (!filePath.isEmpty()) {
                                filePaths.add(filePath);
                            }
                        }

                    } else {
                        String filePath = getFilePathFromURI(data.getData());

                        if (!filePath.isEmpty()) {
                            filePaths.add(filePath);
                        }

                    }

                    // Each picked file is copied under its own name, so a file with the same name
                    // as one already in the form folder replaces it.
                    for (int i = 0; i < filePaths.size(); i++) {

                        String fileName = filePaths.get(i).asString();
                        copyFormFile(fileName);
                    }

                    break;

                case CAPTURE_PHOTO:
                case CAPTURE_VIDEO:

                    // The captured original is deleted only once the form holds its copy.
                    if (copyFormFile(m_capturedMediaPath)) {
                        File file = new File(m_capturedMediaPath);
                        file.delete();
                    }

                    break;
            }
        }

        switch (requestCode) {
            case OPEN_GALLERY:
            case CAPTURE_VIDEO:
            case CAPTURE_PHOTO:

                JsonArray formFilePaths = new JsonArray();
                JsonArray formThumbPaths = new JsonArray();
                // Thumbnails live in a sibling folder whose name is the form folder's path with
                // "Thumbnails" appended, so this listing holds only the media files themselves.
                File[] files = getFormFilesDir().listFiles();
                for (int i = 0; i < files.length; i++) {
                    // Each JSON string value carries the double-quote characters as part of its
                    // text, so a path p is sent as the string "p" with quotes included.
                    formFilePaths.add("\"" + files[i].getPath() + "\"");
                    File thumbnail = getThumbnail(files[i].getPath());
                    formThumbPaths.add("\"" + thumbnail.getPath() + "\"");
                }

                JsonObject ob = new JsonObject()
                    .add("Files", formFilePaths);

                ob.add("ElementId", m_elementId);
                ob.add("Thumbnails", formThumbPaths);
                ob.add("NumberOfImages", formFilePaths.size());
                ob.add("IsSingleImage", m_isSingleImage);

                // The result goes to the JavaScript object id stored by whichever entry point
                // started this request.
                getJavaScriptUiContext().getJavaScriptStringObjectValue(m_displayGalleryJavaScriptObjectId, ob.toString());
                break;
        }
    }

    /**
     * Stores the request context, then opens a chooser for images and videos with ACTION_PICK; the
     * result arrives in onActivityResult under OPEN_GALLERY.
     */
    public void displayFormsGallery(int javaScriptObjectId, String auid, String elementId, boolean isSingleImage) {

        m_auid = auid;
        m_displayGalleryJavaScriptObjectId = javaScriptObjectId;
        m_elementId = elementId;
        m_isSingleImage = isSingleImage;

        Intent intent = new Intent();
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
        intent.setAction(Intent.ACTION_PICK);

        // Multiple selection is requested only on API 18 and later, matching the ClipData handling
        // in onActivityResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        String selectMedia = DgnClientFx.getLocalizedString(L10N_Namespace, L10N_SelectMedia);
        startActivityForResult(Intent.createChooser(intent, selectMedia), OPEN_GALLERY);
    }

    public void capturePhoto(int javaScriptObjectId, String auid, String elementId, boolean isSingleImage) {

        m_auid = auid;
        m_displayGalleryJavaScriptObjectId = javaScriptObjectId;
        m_elementId = elementId;
        m_isSingleImage = isSingleImage;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // createMediaFile also records the target path in m_capturedMediaPath for
        // onActivityResult.
        File photoFile = createMediaFile(true);

        if (photoFile != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            // When no camera app can handle the intent nothing is started, so neither a result nor
            // a JavaScript callback follows.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, CAPTURE_PHOTO);
            }
        }
    }

    public void captureVideo(int javaScriptObjectId, String auid, String elementId, boolean isSingleImage) {

        m_auid = auid;
        m_displayGalleryJavaScriptObjectId = javaScriptObjectId;
        m_elementId = elementId;
        m_isSingleImage = isSingleImage;

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        File videoFile = createMediaFile(false);

        if (videoFile != null) {
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
            // Quality 0 requests low quality, and the size limit caps the recording at 29000000
            // bytes.
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 29000000L);
            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takeVideoIntent, CAPTURE_VIDEO);
            }
        }
    }

    /**
     * Sends the current contents of the form folder to JavaScript without opening any picker,
     * building the same JSON as onActivityResult but from the passed values.
     */
    public void loadSelector(int javaScriptObjectId, String auid, String elementId, boolean isSingleImage) {

        m_displayGalleryJavaScriptObjectId = javaScriptObjectId;
        m_auid = auid;
        m_elementId = elementId;
        m_isSingleImage = isSingleImage;

        JsonArray formFilePaths = new JsonArray();
        JsonArray formThumbPaths = new JsonArray();
        File[] files = getFormFilesDir().listFiles();
        for (int i = 0; i < files.length; i++) {
            formFilePaths.add("\"" + files[i].getPath() + "\"");
            // Each file's own thumbnail, made when it is missing
            formThumbPaths.add("\"" + getThumbnail(files[i].getPath()).getPath() + "\"");
        }

        JsonObject ob = new JsonObject()
            .add("Files", formFilePaths);
        ob.add("Thumbnails", formThumbPaths);
        ob.add("ElementId", elementId);
        ob.add("NumberOfImages", formFilePaths.size());
        ob.add("IsSingleImage", isSingleImage);

        getJavaScriptUiContext().getJavaScriptStringObjectValue(javaScriptObjectId, ob.toString());
    }

    /**
     * Returns the thumbnail file for filePath, creating it when it does not exist yet, or null for
     * a null path. Example: for cache/A/E/x.jpg the thumbnail is cache/A/EThumbnails/x.jpg, a 256
     * by 256 JPEG at quality 90. If no bitmap can be made, the returned File names a path that
     * does not exist.
     */
    protected File getThumbnail(String filePath) {

        File thumbFile = null;

        if (filePath == null) {
            return thumbFile;
        } else {
            File orgFile = new File(filePath);

            File thumbFolder = new File(orgFile.getParent() + "Thumbnails");
            thumbFolder.mkdir();
            thumbFile = new File(thumbFolder.toString() + "/" + orgFile.getName());

            if (!thumbFile.exists()) {
                // The extension is the text after the last dot, or the whole name when there is no
                // dot; extensions contained in "mp4", such as "mp4", take the video path.
                String ext = orgFile.getName().substring(orgFile.getName().lastIndexOf('.') + 1);
                Bitmap thumb = null;
                if (!"mp4".contains(ext.toLowerCase(Locale.ROOT))) {
                    try {
                        // extractThumbnail scales and center-crops to 256 by 256; a decode failure
                        // is caught and leaves no thumbnail.
                        thumb = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(orgFile.getAbsolutePath()), 256, 256);
                    } catch (Exception ex) {
                        thumb = null;
                    }
                } else {
                    thumb = ThumbnailUtils.createVideoThumbnail(orgFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                }

                if (thumb != null) {
                    try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                        thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                    } catch (Exception e) {
                        // A partial thumbnail would be taken as made, so it is removed.
                        thumbFile.delete();
                    }
                }
            }
        }

        return thumbFile;
    }

    /**
     * Derives the thumbnail path exactly as getThumbnail does; the two must stay in step or a
     * removed file's thumbnail stays behind.
     */
    public void deleteFormFile(String filePath) {
        File orgFile = new File(filePath);
        File thumbFolder = new File(orgFile.getParent() + "Thumbnails");
        File thumbFile = new File(thumbFolder.toString() + "/" + orgFile.getName());
        orgFile.delete();
        thumbFile.delete();
    }

    protected File createMediaFile(boolean isImage) {
        File image = null;
        String fileName = "";
        if (isImage) {
            fileName = ".jpg";
        } else {
            fileName = ".mp4";
        }

        // Names have the form yyyyMMdd_HHmmss plus the extension, so two captures in the same
        // second get the same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + fileName;

        image = new File(android.os.Environment.getExternalStorageDirectory().getPath() + "/" + imageFileName);

        // This is the only place m_capturedMediaPath is set.
        m_capturedMediaPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Builds the cache path with m_auid and then m_elementId as folders and creates any that are
     * missing, so an entry point must set both fields first; a null field appears in the path as
     * the text "null".
     */
    protected File getFormFilesDir() {

        String tempLocation = getCacheDir().getAbsolutePath();
        tempLocation = tempLocation + "/" + m_auid + "/";
        tempLocation = tempLocation + m_elementId + "/";

        File attachmentsFolder = new File(tempLocation);
        attachmentsFolder.mkdirs();
        return attachmentsFolder;
    }

    /**
     * Copies filePath into the form folder under the same file name and reports success; on
     * IOException the failure is logged and false is returned, which makes the capture flow keep
     * its original.
     */
    protected boolean copyFormFile(String filePath) {

        File externalFolder = getFormFilesDir();
        File file = new File(filePath);
        File newFile =  new File(externalFolder.getPath() + "/" +  file.getName());

        try
        {
            copyFile(file, newFile);
            return true;
        } catch (IOException e) {
            Log.e("dev", "Copying " + filePath + " to the form failed", e);
            return false;
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 at end of stream; e.g. a 10000-byte file
     * takes writes of 4096, 4096 and 1808 bytes. Both streams are closed by try-with-resources,
     * also on failure.
     */
    protected void copyFile(File src, File dst) throws IOException {
        // Transfer bytes from in to out
        byte[] buf = new byte[4096];
        int len;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Returns the file path behind a file or content URI, or an empty string when none is found;
     * any other scheme also gives an empty string.
     */
    protected String getFilePathFromURI(Uri data) throws IllegalArgumentException  {

        String filePath = "";
        if (data.getScheme().equals("file")) {
            filePath = data.getPath();
        } else if (data.getScheme().equals("content")) {
            // Content URIs are resolved by asking the provider for its DATA column; a missing
            // cursor, column or row leaves the empty string.
            String[] filePathColumn = { MediaStore.Images.ImageColumns.DATA };

            try (Cursor cursor  = getContentResolver().query(data, filePathColumn, null, null, null)) {
                // Get the column index
                int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(filePathColumn[0]);

                if (columnIndex != -1 && cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);

                    if (filePath == null) {
                        filePath = "";
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the provider is logged and the empty string is
                // returned.
                Log.e("dev", "Illegal argument passed to contentResolver: " + data);

            }
        }

        return filePath;
    }

    /**
     * Copies a content URI into tempFileFolderName under the provider's display name and returns
     * the new path, or an empty string when the scheme is not content, the name is refused or the
     * copy fails.
     */
    protected String getFilePathFromURIContent(Uri data, String tempFileFolderName) {
        String filePath = "";
        if (data.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(data, null, null, null, null);
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            // Only the last path segment of the display name is kept, and empty, "." and ".."
            // names are refused, so the output stays directly inside tempFileFolderName.
            String filename = new File(cursor.getString(nameIndex)).getName();
            cursor.close();
            if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
                Log.e("dev", "Invalid file name: " + filename);
                return filePath;
            }

            File outputFile = new File(tempFileFolderName, filename);
            try {
                InputStream in = getContentResolver().openInputStream(data);
                OutputStream out = new FileOutputStream(outputFile);
                StreamCopier.copy(in, out);

                filePath = outputFile.getPath();
            } catch (FileNotFoundException e) {
                Log.e("dev", "Could not find file", e);
            } catch (IOException e) {
                Log.e("dev", "Copying to temp file failed");
            }
        }

        return filePath;
    }
}
