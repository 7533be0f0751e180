package com.obtenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.obtenix.android.EngineTest;
import com.obtenix.android.SharedFiles;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import enginestandin.Engine;

/**
 * Native graphics make createBitmap and compress write real PNG data, so the files picture()
 * writes are images that the thumbnail code can decode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormsCaptureTest extends EngineTest
{
    /** The README's example: a form activity of another app. */
    public static class FormsActivity extends FormsCaptureMediaActivity
    {
        /**
         * Messages are ignored here, because the tests read the engine record instead.
         */
        @Override
        public void HandleMessage(String messageType, JsonValue data)
        {
        }

        @Override
        public List<String> GetMessageTypes()
        {
            return new ArrayList<String>();
        }
    }

    private FormsActivity m_activity;

    @Before
    public void startActivity()
    {
        // setupActivity takes the activity through create, start and resume, so its JavaScript UI
        // context exists before jsObject uses it.
        m_activity = Robolectric.setupActivity(FormsActivity.class);
    }

    /**
     * Writes a 300x200 PNG and returns its file, replacing any file of that name. The folder must
     * already exist, or FileOutputStream throws.
     */
    private File picture(File folder, String name) throws IOException
    {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A JavaScript object of the form, made as the JavaScript UI makes one for Java to call. */
    private int jsObject(String name)
    {
        // The id -1 falls in Engine.callJs's create branch (-1 to -5). That branch keeps the text
        // after the first space as the name, maps it to the next free id and returns that id.
        // Later calls on the id are then logged as "js ShowGallery(...)".
        return m_activity.getJavaScriptUiContext().getJavaScriptIntegerObjectValue(-1, "0 " + name);
    }

    /** The gallery that the last call handed to the JavaScript object. */
    private static JsonObject gallery(String javaScriptObject)
    {
        // Only the newest line counts, so any engine call made after the callback would make this
        // fail.
        List<String> record = Engine.record();
        String call = record.get(record.size() - 1);
        assertTrue(call, call.startsWith("js " + javaScriptObject + "("));
        // Takes the text between the first '(' and the final ')' of a line such as "js
        // ShowGallery({...})". This holds as long as the callback name has no '('.
        return Json.parse(call.substring(call.indexOf('(') + 1, call.length() - 1)).asObject();
    }

    private static String quoted(File file)
    {
        // Each entry of the Files and Thumbnails arrays is a JSON string whose text is itself
        // quoted, so expected values are built as Json.value of "\"<path>\"".
        return "\"" + file.getPath() + "\"";
    }

    @Test
    public void pickedFilesAreCopiedWithThumbnailsAndHandedToJavaScript() throws Exception
    {
        // The first two arguments of the capture methods name the two folder levels: "auid" and
        // "el" give cache/auid/el.
        File formFolder = new File(m_activity.getCacheDir(), "auid/el");
        // The sources sit in the files dir, outside the form folder, so finding them under
        // formFolder shows that they were copied.
        File a = picture(m_activity.getFilesDir(), "a.png");
        File b = picture(m_activity.getFilesDir(), "b.png");

        // The last argument comes back as IsSingleImage: false here, true below.
        m_activity.displayFormsGallery(jsObject("ShowGallery"), "auid", "el", false);
        Intent chooser = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        // The chooser wraps the real request, which is read from EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // a gallery that holds only videos is offered too
        ComponentName videos = new ComponentName("videos", "Videos");
        shadowOf(m_activity.getPackageManager()).addActivityIfNotPresent(videos);
        IntentFilter pickVideo = new IntentFilter(Intent.ACTION_PICK);
        pickVideo.addCategory(Intent.CATEGORY_DEFAULT);
        pickVideo.addDataType("video/*");
        shadowOf(m_activity.getPackageManager()).addIntentFilterForActivity(videos, pickVideo);
        assertEquals(1, m_activity.getPackageManager().queryIntentActivities(pick, 0).size());
        // Two picked files come back as ClipData items, as with multiple selection; the label is
        // not checked.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(a));
        picked.addItem(new ClipData.Item(Uri.fromFile(b)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(m_activity).receiveResult(chooser, Activity.RESULT_OK, result);

        JsonObject gallery = gallery("ShowGallery");
        assertEquals(2, gallery.get("NumberOfImages").asInt());
        assertEquals("el", gallery.get("ElementId").asString());
        assertFalse(gallery.get("IsSingleImage").asBoolean());
        assertTrue(gallery.get("Files").asArray().values().contains(Json.value(quoted(new File(formFolder, "a.png")))));
        // formFolder + "Thumbnails" is cache/auid/elThumbnails, a sibling of the form folder
        // rather than a folder inside it.
        assertTrue(gallery.get("Thumbnails").asArray().values().contains(Json.value(quoted(new File(formFolder + "Thumbnails", "b.png")))));
        assertTrue(new File(formFolder + "Thumbnails", "b.png").isFile());

        m_activity.displayFormsGallery(jsObject("ShowGallery"), "auid", "el", true);
        chooser = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        // A single pick returns its file through setData rather than ClipData.
        shadowOf(m_activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(m_activity.getFilesDir(), "c.png"))));
        // Gives 3, not 1: the count covers the whole form folder, which is a and b from before
        // plus c.
        assertEquals(3, gallery("ShowGallery").get("NumberOfImages").asInt());
        assertTrue(gallery("ShowGallery").get("IsSingleImage").asBoolean());

        m_activity.displayFormsGallery(jsObject("ShowCancelled"), "auid", "el", true);
        // A cancelled picker passes null data, and the callback is still made.
        shadowOf(m_activity).receiveResult(shadowOf(m_activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The count stays at 3 after the cancel.
        assertEquals(3, gallery("ShowCancelled").get("NumberOfImages").asInt());

        m_activity.deleteFormFile(new File(formFolder, "a.png").getPath());
        // Deleting a form file also removes its thumbnail from the sibling folder.
        assertFalse(new File(formFolder, "a.png").exists() || new File(formFolder + "Thumbnails", "a.png").exists());
        m_activity.loadSelector(jsObject("ShowSelector"), "auid", "el", false);
        // loadSelector lists the folder without starting a picker: 3 files minus a.png leaves 2,
        // with 2 thumbnails.
        assertEquals(2, gallery("ShowSelector").get("NumberOfImages").asInt());
        assertEquals(2, gallery("ShowSelector").get("Thumbnails").asArray().size());

        // a form folder whose files have no thumbnails yet
        File other = new File(m_activity.getCacheDir(), "auid/other");
        other.mkdirs();
        picture(other, "e.png");
        m_activity.loadSelector(jsObject("ShowOther"), "auid", "other", false);
        // The reported thumbnail path follows the same sibling rule:
        // cache/auid/otherThumbnails/e.png.
        assertEquals(Json.value(quoted(new File(other + "Thumbnails", "e.png"))), gallery("ShowOther").get("Thumbnails").asArray().get(0));
    }

    @Test
    public void theCameraTakesAPhotoOrVideoIntoTheFormFolder() throws Exception
    {
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE})
        {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera";
            camera.activityInfo.name = "Camera";
            shadowOf(m_activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }

        // No result is played for the video, and popping its intent lets the next pop return the
        // photo request.
        m_activity.captureVideo(jsObject("ShowVideo"), "auid", "video", false);
        Intent video = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        // getLongExtra's default of 0 means a missing limit fails this check.
        assertEquals(29000000L, video.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));

        m_activity.capturePhoto(jsObject("ShowPhoto"), "auid", "photo", false);
        Intent capture = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        // The test plays the camera by writing the picture at the EXTRA_OUTPUT path. This needs
        // that Uri's path to be a file path whose folder exists.
        File taken = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture(taken.getParentFile(), taken.getName());
        // The camera returns no data, so the activity has to find the photo where it asked for it.
        shadowOf(m_activity).receiveResult(capture, Activity.RESULT_OK, null);

        // The photo is moved: it is gone from the camera's location and now sits in
        // cache/auid/photo.
        assertFalse(taken.exists());
        assertTrue(new File(m_activity.getCacheDir(), "auid/photo/" + taken.getName()).isFile());
        assertEquals(1, gallery("ShowPhoto").get("NumberOfImages").asInt());

        // a photo that cannot be copied into the form stays where the camera put it
        m_activity.capturePhoto(jsObject("ShowPhoto"), "auid", "blocked", false);
        capture = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        taken = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture(taken.getParentFile(), taken.getName());
        // A directory with the photo's own name is where the copy would go, so the copy cannot be
        // written.
        new File(m_activity.getCacheDir(), "auid/blocked/" + taken.getName()).mkdirs();
        shadowOf(m_activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(taken.isFile());
    }

    @Test
    public void sharedContentIsCopiedIntoAFolderUnlessItsNameLeavesIt() throws Exception
    {
        Robolectric.buildContentProvider(SharedFiles.class).create("shared");
        picture(m_activity.getFilesDir(), "d.png");
        File folder = m_activity.getCacheDir();

        // The content is copied into the given folder under its last path segment, and the path of
        // the copy is returned.
        assertEquals(new File(folder, "d.png").getPath(), m_activity.getFilePathFromURIContent(Uri.parse("content://shared/d.png"), folder.getPath()));
        assertTrue(new File(folder, "d.png").isFile());
        // A last segment of ".." would name the folder's parent, so the method returns "" instead
        // of a path.
        assertEquals("", m_activity.getFilePathFromURIContent(Uri.parse("content://shared/.."), folder.getPath()));
    }
}
