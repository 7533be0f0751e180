/*
 * Runs NavigatorActivity under Robolectric and checks the native features that the JavaScript UI
 * asks for. These are opening shared files, GPS alignment, links, previews, the clipboard, photos
 * for redlines, analytics sessions, app info and low memory. UI messages go in through sendToUi on
 * DgnClientFx's message channel. What reaches the engine is read from Engine.record, and analytics
 * calls are read from FlurryAgent.RECORD. Intents the app starts are taken from the activity
 * shadow, and resolves registers a handler for an intent before the step that uses it.
 */
package com.obtenix.android.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.flurry.android.FlurryAgent;
import com.obtenix.android.EngineTest;
import com.obtenix.android.SharedFiles;
import com.obtenix.android.dgn.DgnClientFx;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.stream.Collectors;

import enginestandin.Engine;

public class NavigatorTest extends EngineTest
{
    /**
     * Writes a UTF-8 text file in the files directory, replacing any earlier one, so tests can
     * reuse a name with new content.
     */
    private static File file(String name, String content) throws IOException
    {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Starts the activity as another app would when sharing the URI with it, through an
     * ACTION_VIEW intent.
     */
    private static NavigatorActivity start(Uri view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, view);
        return Robolectric.buildActivity(NavigatorActivity.class, intent).setup().get();
    }

    private static NavigatorActivity start()
    {
        return Robolectric.setupActivity(NavigatorActivity.class);
    }

    /**
     * Idling after sending runs the handlers posted to the main looper, so their effects can be
     * checked at once.
     */
    private static void sendToUi(String type, JsonObject data)
    {
        DgnClientFx.Messages().SendToUi(type, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a made-up activity so the package manager reports a handler for the intent; the
     * preview, pick and capture tests set this up before triggering them.
     */
    private static void resolves(Intent intent)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void openingASharedFileCopiesItUnderAFreeNameAndOpensTheCopy() throws Exception
    {
        // Opening a shared file needs the signed-in state; the next test shows that nothing is
        // copied without it.
        DgnClientFx.abstractUiState().setValue("BentleyConnect_SignedIn", true);
        File docs = new File(new NavigatorAppInfo().getDocumentsDirectoryName());

        ActivityController<NavigatorActivity> first = Robolectric.buildActivity(NavigatorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("plan.dat", "first")))).setup();
        // The first open copies plan.dat into the documents directory under its own name and sends
        // the UI that path.
        assertTrue(awaitRecord("send Navigator.Message.OpenStartupFile").endsWith("{\"path\":\"" + new File(docs, "plan.dat") + "\"}}"));

        // Registers the SharedFiles provider under the authority "shared" so the content URIs
        // below resolve.
        Robolectric.buildContentProvider(SharedFiles.class).create("shared");
        start(Uri.parse("content://shared/plan.dat"));
        // Each later file with the same name gets the next free suffix, " (2)" and then " (3)",
        // placed before the extension.
        awaitRecord("plan (2).dat");
        start(Uri.fromFile(file("plan.dat", "third")));
        awaitRecord("plan (3).dat");
        // The copy made from the content URI holds "first", the bytes plan.dat held at that time.
        assertEquals("first", new String(java.nio.file.Files.readAllBytes(new File(docs, "plan (2).dat").toPath()), "UTF-8"));

        // Bringing the first activity back does not copy its intent's file again; the folder still
        // holds three files.
        first.pause().stop().restart().resume();
        assertEquals(3, docs.list().length);
        // Opening a shared file is also logged to analytics.
        assertTrue(FlurryAgent.RECORD.contains("logEvent OPEN_FROM"));

        // a name without an extension, then a provider that gives no name
        start(Uri.fromFile(file("notes", "fourth")));
        // Without an extension, the copy keeps the bare name; when the provider gives no name, the
        // copy is still named "notes (2)".
        awaitRecord(new File(docs, "notes") + "\"}}");
        start(Uri.parse("content://shared/notes?unnamed"));
        awaitRecord("notes (2)");
    }

    @Test
    public void aSharedFileIsNotOpenedWhenNotSignedIn() throws Exception
    {
        start(Uri.fromFile(file("plan.dat", "data")));
        // When not signed in, the documents folder stays empty and no open message is sent.
        assertEquals(0, new File(new NavigatorAppInfo().getDocumentsDirectoryName()).list().length);
        assertFalse(Engine.record().toString().contains("OpenStartupFile"));
    }

    @Test
    public void alignWithGpsTogglesTrackingAndFixesReachTheEngine()
    {
        // Location updates need both permissions granted before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);

        // AlignWithGPS starts tracking: a simulated fix reaches the engine exactly once, and the
        // action is logged to analytics.
        sendToUi("Navigator.FrontStage.Message.AlignWithGPS", new JsonObject());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(Engine.record(), "location 47.5,8.25"));
        assertTrue(FlurryAgent.RECORD.contains("logEvent ALIGN_GPS"));

        Engine.clear();
        // After AlignWithGPSPhone, a fix no longer reaches the engine.
        sendToUi("Navigator.FrontStage.Message.AlignWithGPSPhone", new JsonObject());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Engine.record().contains("location 47.5,8.25"));

        // Starting tracking and then stopping it leaves no fix forwarded.
        sendToUi("Navigator.FrontStage.Message.AlignWithGPS", new JsonObject());
        sendToUi("Navigator.FrontStage.Message.StopAlignWithGPS", new JsonObject());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Engine.record().contains("location 47.5,8.25"));
    }

    @Test
    public void urlLinksOpenInAViewerAndWwwLinksGetHttp()
    {
        NavigatorActivity activity = start();
        for (String[] link : new String[][] {{"www.example.org", "http://www.example.org"}, {"https://example.org/a", "https://example.org/a"}, {"example.org", "example.org"}})
        {
            sendToUi("Navigator.Method.OpenURLLink", new JsonObject().add("dgnLink", new JsonObject().add("Url", link[0])));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link[1], started.getDataString());
        }

        // a link that no app opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        sendToUi("Navigator.Method.OpenURLLink", new JsonObject().add("dgnLink", new JsonObject().add("Url", "example.org")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void previewCopiesTheFileToTheTempFolderAndViewsItByItsMimeType() throws Exception
    {
        NavigatorActivity activity = start();
        // Maps the pdf extension so the type can be found from the file name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // The copy is expected in the bentley/temp folder of the external cache, keeping the
        // file's own name.
        File copy = new File(activity.getExternalCacheDir() + "/bentley/temp/", "report.pdf");
        Intent viewCopy = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(copy), "application/pdf");
        resolves(viewCopy);

        // The original is in the files directory; the viewer gets the copy's file URI with the
        // type taken from its extension.
        sendToUi("Navigator.Message.PreviewFile", new JsonObject().add("path", file("report.pdf", "%PDF").getPath()));

        assertTrue(copy.isFile());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", started.getType());
        assertEquals(Uri.fromFile(copy), started.getData());
    }

    @Test
    public void copyTextPutsTheTextOnTheClipboard()
    {
        NavigatorActivity activity = start();
        sendToUi("Navigator.FrontStage.Message.CopyText", new JsonObject().add("text", "Level 3"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Level 3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static String picture(int width, int height) throws IOException
    {
        // A blank PNG named by its size, so pictures of different sizes never overwrite each
        // other.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * The record line has text before its JSON, so parsing starts at the first brace. The message
     * data's image field is a path, and inJustDecodeBounds reads only its size without loading the
     * pixels.
     */
    private static BitmapFactory.Options sizeOfRedlineImage(String line)
    {
        String image = Json.parse(line.substring(line.indexOf('{'))).asObject().get("__dgnclientfx_message_data").asObject().get("image").asString();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, options);
        return options;
    }

    @Test
    public void aPickedPhotoIsScaledToAtMost1024AndRedlined() throws Exception
    {
        NavigatorActivity activity = start();
        resolves(new Intent(Intent.ACTION_PICK).setType("image/*"));

        // selectPhoto starts an ACTION_PICK for images, which is answered here with a 2048 by 1024
        // file.
        NativeUtils.selectPhoto(7);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture(2048, 1024)))));

        BitmapFactory.Options size = sizeOfRedlineImage(awaitRecord("send Navigator.Method.CreateRedline"));
        // The longer side, 2048, divided by 2 reaches 1024, giving 1024 by 512.
        assertEquals(Arrays.asList(1024, 512), Arrays.asList(size.outWidth, size.outHeight));

        Engine.clear();
        // When the viewport is not ready, the redline is sent again with the same scaled image.
        sendToUi("Navigator.FrontStage.Message.ViewportNotReadyForRedline", new JsonObject());
        size = sizeOfRedlineImage(awaitRecord("send Navigator.Method.CreateRedline"));
        assertEquals(1024, size.outWidth);
    }

    @Test
    public void aCameraPhotoIsScaledOnItsLongerSideToo() throws Exception
    {
        NavigatorActivity activity = start();
        resolves(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

        // The camera writes to the URI given in EXTRA_OUTPUT, so the test moves a 1000 by 3000
        // picture there and returns no result data.
        NativeUtils.capturePhoto(7);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        new File(picture(1000, 3000)).renameTo(new File(output.getPath()));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        BitmapFactory.Options size = sizeOfRedlineImage(awaitRecord("send Navigator.Method.CreateRedline"));
        // 3000 halved is 1500, still above 1024; divided by 3 it is 1000, and 1000 / 3 truncates
        // to 333.
        assertEquals(Arrays.asList(333, 1000), Arrays.asList(size.outWidth, size.outHeight));
    }

    @Test
    public void aCancelledPickOrCaptureTellsTheUiWhichOne()
    {
        NavigatorActivity activity = start();
        resolves(new Intent(Intent.ACTION_PICK).setType("image/*"));
        resolves(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

        // Cancelling each request sends the UI the cancelled message, with type Photo for the pick
        // and Camera for the capture.
        NativeUtils.selectPhoto(1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        NativeUtils.capturePhoto(1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Engine.record().contains("ui message Navigator.Ui.Message.SelectImageForRedline.Cancelled {\"type\":\"Photo\"}"));
        assertTrue(Engine.record().contains("ui message Navigator.Ui.Message.SelectImageForRedline.Cancelled {\"type\":\"Camera\"}"));
    }

    @Test
    public void analyticsSessionsFollowTheActivityAndLogTheLanguageOnce()
    {
        // The language code comes from UI state when a session starts.
        Engine.setUiState("Navigator.LanguageCode", "de");
        ActivityController<NavigatorActivity> controller = Robolectric.buildActivity(NavigatorActivity.class).setup();
        controller.pause().stop().restart();

        // The language is logged only in the first session; the session started after restart logs
        // none.
        assertEquals(Arrays.asList("onStartSession YOUR_FLURRY_API_KEY", "logEvent APP_LANGUAGE {Language.Code=de}",
                "onEndSession", "onStartSession YOUR_FLURRY_API_KEY"),
                FlurryAgent.RECORD.stream().filter(call -> call.startsWith("on") || call.startsWith("logEvent")).collect(Collectors.toList()));
    }

    @Test
    public void nothingIsLoggedWhileAnalyticsIsDisabled()
    {
        ActivityController<NavigatorActivity> controller = Robolectric.buildActivity(NavigatorActivity.class).setup();
        controller.pause().stop();
        // The first session's calls are dropped, so only the calls made after disabling are
        // checked.
        FlurryAgent.RECORD.clear();
        FlurryAnalytics.enableFlurryAnalytics(false);

        // With analytics off, the restart, a direct event and the stop log nothing, neither
        // sessions nor events.
        controller.restart();
        FlurryAnalytics.logEvent("ALIGN_GPS", null);
        controller.stop();
        assertEquals(Arrays.asList(), FlurryAgent.RECORD);
    }

    @Test
    public void appVersionAndDeviceLanguageComeFromThePackageAndTheLocale()
    {
        start();
        // The version name is changed after start, so getAppVersion must read the package info on
        // each call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.obtenix.android.navigator").versionName = "4.2";
        // The device language is the default locale's language and country joined by an
        // underscore.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("4.2", NativeUtils.getAppVersion());
        assertEquals("de_DE", NativeUtils.getDeviceLanguage());
    }

    @Test
    public void lowMemoryReachesTheEngine()
    {
        // The application's low-memory callback is forwarded to the engine.
        RuntimeEnvironment.getApplication().onLowMemory();
        assertTrue(Engine.record().contains("low memory"));
    }
}
