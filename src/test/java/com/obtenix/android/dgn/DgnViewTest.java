/*
 * Drives DgnView and PortableUiDgnView inside a NavigatorActivity as a device would. The tests
 * call surface callbacks directly, feed touch events and rotation-vector readings, and compare the
 * lines the engine recorded with the expected ones. attach clears the record, so each expected
 * list holds only what its test caused. The last test covers DgnClientFx's project, localization
 * and directory helpers the same way.
 */
package com.obtenix.android.dgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.eclipsesource.json.JsonObject;
import com.obtenix.android.EngineTest;
import com.obtenix.android.navigator.NavigatorActivity;
import com.obtenix.android.navigator.NavigatorAppInfo;
import com.obtenix.android.navigator.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import enginestandin.Engine;

/**
 * The test plays the device: it calls the surface callbacks and sends touches and sensor readings.
 */
public class DgnViewTest extends EngineTest
{
    private NavigatorActivity m_activity;
    private ViewGroup m_layout;

    @Before
    public void startActivity()
    {
        m_activity = Robolectric.setupActivity(NavigatorActivity.class);
        m_layout = m_activity.findViewById(R.id.myLayout);
    }

    private DgnView attach(DgnView view)
    {
        // Fixed 200x100 layout params give the view a known size, which the captured-frame test
        // checks.
        m_layout.addView(view, new ViewGroup.LayoutParams(200, 100));
        // Idling the main looper runs the pending layout and attach work before the record is
        // cleared.
        shadowOf(Looper.getMainLooper()).idle();
        Engine.clear();
        return view;
    }

    private static String at(DgnView view, String event)
    {
        // Builds the prefix of an expected record line, for example "viewport 3 ready" for a view
        // whose handle is 3.
        return "viewport " + view.getViewportHandle() + " " + event;
    }

    @Test
    public void surfaceChangesMakeTheViewportReadyResizedSuspendedAndResumed()
    {
        DgnView view = attach(new DgnView(m_activity));
        view.setBackgroundDrawable(new ColorDrawable(0xFF808080));
        // Each callback is called twice to check that repeats are not sent: two creates give one
        // ready, and two destroys give one suspend.
        view.surfaceCreated(view.getHolder());
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 200, 100);
        view.surfaceDestroyed(view.getHolder());
        view.surfaceDestroyed(view.getHolder());
        // Created again after being destroyed, the viewport is expected to resume rather than
        // become ready anew.
        view.surfaceCreated(view.getHolder());
        view.openView(42);
        view.closeView();
        // After the looper idles, this ViewOpened message sent to the UI must leave the view with
        // no background.
        DgnClientFx.Messages().SendToUi("DgnClientFx.Message.ViewOpened", new JsonObject());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getBackground());
        // Removing the view records a second close, the last expected line.
        m_layout.removeView(view);

        assertEquals(Arrays.asList(at(view, "ready"), at(view, "resize"), at(view, "suspend"), at(view, "resume"), at(view, "open 42"),
                at(view, "close"), "ui message DgnClientFx.Message.ViewOpened {}", at(view, "close")), Engine.record());

        Engine.clear();
        // After removal, a new surface makes the viewport ready again rather than resumed.
        view.surfaceCreated(view.getHolder());
        assertEquals(Arrays.asList(at(view, "ready")), Engine.record());
    }

    @Test
    public void aHiddenViewStaysHiddenWhenItsParentIsShown()
    {
        DgnView view = attach(new DgnView(m_activity));
        view.setVisibility(View.INVISIBLE);
        // Hiding and showing the parent must not change the child's own INVISIBLE state.
        m_layout.setVisibility(View.GONE);
        m_layout.setVisibility(View.VISIBLE);
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void touchesReachTheEngineWithPointerIdsPositionsAndCounts()
    {
        DgnView view = attach(new DgnView(m_activity));
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 3;
        ids[1].id = 5;
        MotionEvent.PointerCoords[] points = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        points[0].x = 10;
        points[0].y = 20;
        points[1].x = 30;
        points[1].y = 40;
        // Pointer 3 at (10,20) goes down alone, with count 1.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
        // The index shifted into the action is 1, so only pointer 5 at (30,40) is reported down,
        // with count 2.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
        // A move reports every pointer, so two lines follow, one for each pointer id.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
        // No index is shifted in, so the action index is 0 and pointer 3 goes up; the up line
        // carries the count but no position.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP, 2, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
        // A cancel is recorded once, with no pointer details.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));

        assertEquals(Arrays.asList(at(view, "touch down 3 at 10.0,20.0 count 1"), at(view, "touch down 5 at 30.0,40.0 count 2"),
                at(view, "touch move 3 at 10.0,20.0 count 2"), at(view, "touch move 5 at 30.0,40.0 count 2"), at(view, "touch up 3 count 2"),
                at(view, "touch cancel")), Engine.record());
    }

    @Test
    public void viewCommandsSendTheOptionsJsonTheEngineReads()
    {
        DgnView view = attach(new DgnView(m_activity));
        // zoomIn is expected to send zoomFactor 1 / 1.75 = 0.5714285714285714 and zoomOut 1.75,
        // both under command number 0.
        view.zoomIn();
        view.zoomOut();
        view.zoomAbout(3, 4, 2.5);
        view.zoomToElement(7);
        view.zoomToElements(new long[] {7, 8});
        view.zoomToSelectionSet();
        view.setRange2d(1, 2, 3, 4);
        view.setCenter(5, 6, 7);
        // Both fit calls share one command number; only the margins object tells them apart.
        view.fit();
        view.fit(1, 2, 3, 4);
        view.setModelDisplay(9, false);
        view.setCategoryDisplay(10, true);
        view.setCategoryTransparency(10, 0.5);
        view.setDisplayStyle("Shaded");
        view.applyStandardViewRotation(DgnView.StandardViewRotation.ISO);
        view.alignWithGPS(true);
        view.cancelAlignWithGPS();
        view.performUndoOperation(true);
        view.performUndoOperation(false);
        view.scroll(12, -3);
        // The options for element 7 with animation added; the engine should see the elementId
        // followed by the animation object.
        JsonObject animated = DgnView.getZoomToElementOptions(7);
        DgnView.addAnimationOptions(animated);
        view.zoomToElement(animated);

        List<String> expected = new ArrayList<String>();
        // Each expected line is a command number followed by the exact JSON text, so property
        // order matters as much as the values.
        for (String command : new String[] {"0 {\"zoomFactor\":0.5714285714285714}", "0 {\"zoomFactor\":1.75}",
                "1 {\"x\":3,\"y\":4,\"scaleFactor\":2.5,\"immediateHeal\":true}", "2 {\"elementId\":7}", "3 {\"elementIds\":[7,8]}",
                "4 {}", "6 {\"range\":{\"xlow\":1,\"xhigh\":3,\"ylow\":2,\"yhigh\":4},\"immediateHeal\":true}",
                "7 {\"x\":5,\"y\":6,\"zoomRadius\":7,\"immediateHeal\":true}", "5 {\"immediateHeal\":true}",
                "5 {\"margins\":{\"left\":1,\"top\":2,\"right\":3,\"bottom\":4},\"immediateHeal\":true}",
                "8 {\"modelId\":9,\"shouldModelBeDisplayed\":false,\"immediateHeal\":true}",
                "9 {\"categoryId\":10,\"shouldCategoryBeDisplayed\":true,\"immediateHeal\":true}",
                "10 {\"categoryId\":10,\"transparency\":0.5,\"immediateHeal\":true}", "11 {\"name\":\"Shaded\",\"immediateHeal\":true}",
                "12 {\"standardView\":7,\"immediateHeal\":true}", "13 {\"persist\":true}", "14 {}"})
            expected.add(at(view, "command " + command));
        // Undo, redo and scroll have their own record lines, not command lines, and the animated
        // zoom comes last, as it was called.
        expected.addAll(Arrays.asList(at(view, "undo"), at(view, "redo"), at(view, "scroll 12,-3"),
                at(view, "command 2 {\"elementId\":7,\"animation\":{\"time\":1500,\"velocityFactor\":1000,\"rangePadding\":1}}")));
        assertEquals(expected, Engine.record());
    }

    private static void rotate(SensorManager sensorManager, float... rotationVector)
    {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The reading reaches every listener registered on the shadow SensorManager for the
        // rotation-vector sensor.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, rotationVector).build());
    }

    @Test
    public void gyroscopeReadingsReachTheViewRelativeToTheReference()
    {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager gets a rotation-vector sensor before availability is checked.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        assertTrue(JavaScriptUiContext.isGyroAvailable());
        DgnView view = attach(new DgnView(m_activity));
        view.surfaceCreated(view.getHolder());

        view.alignWithGyroscope(true, 0, false);
        // The first reading after aligning becomes the reference, so it is reported as 0,0,0.
        rotate(sensorManager, 0, 0, 0);
        // A rotation vector of (0, 0, sin(π/4)) is a 90 degree turn about z and is reported
        // relative to the reference as azimuth -1.57.
        rotate(sensorManager, 0, 0, (float) Math.sin(Math.PI / 4));
        // Seven readings are sent in all but four orientations are expected, so the calls between
        // readings decide which of them reach the engine.
        view.alignWithGyroscope(false, 1, false);
        rotate(sensorManager, 0, 0, (float) Math.sin(Math.PI / 4));
        view.alignWithGyroscope(true, 0, true);
        rotate(sensorManager, 0, 0, (float) Math.sin(Math.PI / 4));
        view.surfaceDestroyed(view.getHolder());
        rotate(sensorManager, 0, 0, 0);
        view.surfaceCreated(view.getHolder());
        view.cancelAlignWithGyroscope();
        rotate(sensorManager, 0, 0, 0);

        List<String> orientations = new ArrayList<String>();
        for (String line : Engine.record())
            if (line.contains("orientation"))
                orientations.add(line);
        assertEquals(Arrays.asList(at(view, "orientation 0.0,0.0,0.0"), at(view, "orientation -1.57,0.0,0.0"),
                at(view, "orientation -1.57,0.0,0.0"), at(view, "orientation 0.0,0.0,0.0")), orientations);
    }

    @Test
    public void aCapturedFrameComesBackAsABitmapOfTheViewSize()
    {
        DgnView view = attach(new DgnView(m_activity));
        final List<Bitmap> frames = new ArrayList<Bitmap>();
        // frames::add collects each delivered frame, and idling the looper delivers it.
        view.requestBitmapAsync(frames::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, frames.size());
        // The frame is 200x100, the size attach gave the view.
        assertEquals(Arrays.asList(200, 100), Arrays.asList(frames.get(0).getWidth(), frames.get(0).getHeight()));
    }

    @Test
    public void portableDgnViewsReportTheirSurfaceToJavaScript()
    {
        // Runs before the portable view is constructed below.
        PortableUiViewProxy.setTmpValues(m_activity.getJavaScriptUiContext(), 90);
        PortableUiDgnView view = (PortableUiDgnView) attach(new PortableUiDgnView(m_activity));
        view.surfaceCreated(view.getHolder());
        view.surfaceDestroyed(view.getHolder());
        // containsAll is used because other lines may come before and between the two JavaScript
        // calls.
        assertTrue(Engine.record().containsAll(Arrays.asList("js OnSurfaceCreated(0)", "js OnSurfaceDestroyed(0)")));
    }

    @Test
    public void projectsOpenExtractAndCloseThroughTheEngine() throws Exception
    {
        File project = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.dat");
        // A one-byte file is enough, because the test checks only that it opens and extracts.
        try (FileOutputStream out = new FileOutputStream(project))
        {
            out.write(1);
        }
        // No project is open at first; openProject sets the file and closeProject clears it again.
        assertNull(DgnClientFx.project().getProjectFile());
        DgnClientFx.openProject(project);
        assertEquals(project, DgnClientFx.project().getProjectFile());
        DgnClientFx.project().closeProject();
        assertNull(DgnClientFx.project().getProjectFile());
        try
        {
            // A path that does not exist must throw; any exception passes here, while
            // extractProject below must throw IOException.
            DgnClientFx.openProject(project.getPath() + ".missing");
            fail();
        }
        catch (Exception expected)
        {
        }

        // Extracting into the temporary directory must produce a regular file.
        File extracted = DgnClientFx.extractProject(project, DgnClientFx.getTemporaryDirectory());
        assertTrue(extracted.isFile());
        try
        {
            DgnClientFx.extractProject(project.getPath() + ".missing", DgnClientFx.getTemporaryDirectory().getPath());
            fail();
        }
        catch (IOException expected)
        {
        }

        // The three localization files reach the engine in order, as one record line.
        DgnClientFx.initializeL10N("last.sqlang", "de.sqlang", "de-CH.sqlang");
        assertTrue(Engine.record().contains("l10n last.sqlang de.sqlang de-CH.sqlang"));
        // The lookup is expected to return the key itself, LABEL_Open.
        assertEquals("LABEL_Open", DgnClientFx.getLocalizedString("Navigator", "LABEL_Open"));
        Context app = RuntimeEnvironment.getApplication();
        // The documents directory comes from NavigatorAppInfo and the temporary one is the cache
        // folder; local state and assets both resolve to the app's data folder.
        assertEquals(new File(new NavigatorAppInfo().getDocumentsDirectoryName()), DgnClientFx.getDocumentsDirectory());
        assertEquals(app.getCacheDir(), DgnClientFx.getTemporaryDirectory());
        assertEquals(new File(app.getApplicationInfo().dataDir), DgnClientFx.getLocalStateDirectory());
        assertEquals(new File(app.getApplicationInfo().dataDir), DgnClientFx.getAssetsRootDirectory());
        assertFalse(DgnClientFx.getDgnPlatformAssetsDirectory() == null);

        // The tool name reaches the engine as a JSON object under toolName.
        DgnClientFx.startTool("Measure");
        assertTrue(Engine.record().contains("start tool {\"toolName\":\"Measure\"}"));
    }
}
