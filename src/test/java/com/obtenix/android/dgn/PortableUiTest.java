/*
 * Drives NavigatorActivity under Robolectric at 400×600 dp xhdpi, so 1 dp is 2 px, playing the
 * part of the engine's JavaScript UI. Each view is made by setting temp values with an id,
 * creating the view, then attaching its proxy to a parent; that id is the view number in Engine's
 * record lines. Tests set layout, touch, background and order through the proxies. Posted layout
 * passes run by idling the main looper in layOut(). Results are checked against pixel frames and
 * against lines in Engine's record.
 */
package com.obtenix.android.dgn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.obtenix.android.EngineTest;
import com.obtenix.android.navigator.NavigatorActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

import enginestandin.Engine;

/**
 * Plays the engine's JavaScript UI: creates portable views as it does (temp values, then
 * createPortableUiView) and drives their proxies.
 */
@Config(qualifiers = "w400dp-h600dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortableUiTest extends EngineTest
{
    private ActivityController<NavigatorActivity> m_controller;
    private NavigatorActivity m_activity;
    /**
     * Proxy of the default view context's root view, which is the parent of most views built here.
     */
    private PortableUiViewProxy m_root;

    @Before
    public void startActivity()
    {
        // setup() runs create, start and resume, so the record already holds the start and resume
        // lines when a test begins.
        m_controller = Robolectric.buildActivity(NavigatorActivity.class).setup();
        m_activity = m_controller.get();
        m_root = ((IPortableUiView) m_activity.getJavaScriptUiContext().getDefaultViewContext().getView()).getPortableUiViewProxy();
    }

    /**
     * The cast is unchecked: the caller's T must match what was actually created.
     */
    private <T extends IPortableUiView> T create(IPortableUiView view, PortableUiViewProxy parent)
    {
        view.getPortableUiViewProxy().View_AddToParent(parent);
        @SuppressWarnings("unchecked") T created = (T) view;
        return created;
    }

    private PortableUiView view(int id, PortableUiViewProxy parent)
    {
        // setTmpValues must come right before createPortableUiView; the id given is the one later
        // seen as "layout 10" or "view 30".
        PortableUiViewProxy.setTmpValues(m_activity.getJavaScriptUiContext(), id);
        return create(PortableUiView.createPortableUiView(m_activity), parent);
    }

    private PortableUiViewGroup group(int id, PortableUiViewProxy parent)
    {
        PortableUiViewProxy.setTmpValues(m_activity.getJavaScriptUiContext(), id);
        return create(PortableUiViewGroup.createPortableUiView(m_activity), parent);
    }

    /**
     * Values are in dp. Tests that pass true instead read as percentages: LeftInset(25, true)
     * gives a left edge of 200 px, 25% of the 800 px root.
     */
    private static void box(PortableUiViewProxy proxy, double left, double top, double width, double height)
    {
        proxy.View_LayoutSetLeftInset(left, false);
        proxy.View_LayoutSetTopInset(top, false);
        proxy.View_LayoutSetFixedWidth(width);
        proxy.View_LayoutSetFixedHeight(height);
    }

    private static void layOut()
    {
        // Runs main-looper work queued within 100 ms, which includes layout passes requested
        // earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void frame(View view, int left, int top, int right, int bottom)
    {
        // Compares all four edges in pixels in one go, so a failure shows the whole frame.
        assertArrayEquals(new int[] {left, top, right, bottom}, new int[] {view.getLeft(), view.getTop(), view.getRight(), view.getBottom()});
    }

    private static MotionEvent touch(int action, float x, float y)
    {
        // Down and event time are both now, with meta state 0; coordinates are in the receiving
        // view's pixels.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void theActivityLifecycleBackButtonAndKeysReachTheJavaScriptContext()
    {
        // The configuration change produces "context resize 400x600", a line separate from
        // "context start 400x576".
        m_controller.configurationChange(new Configuration(m_activity.getResources().getConfiguration()));
        m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        m_controller.pause().stop().destroy();

        assertTrue(Engine.record().containsAll(Arrays.asList("context start 400x576", "activity resumed", "context resume", "context resize 400x600",
                "context pause", "activity paused", "context stop", "context destroy")));
        // KEYCODE_A is 29 and unicode 97 is 'a'. The key goes to view -1.
        assertTrue(Engine.record().contains("key 0 view -1 {\"keyCode\":29,\"action\":0,\"unicodeChar\":97,\"metaState\":0,\"repeatCount\":0}"));

        NavigatorActivity handled = Robolectric.setupActivity(NavigatorActivity.class);
        // answer makes calls recorded as "message -8" return 1: back is then taken by JavaScript
        // and the activity does not finish. With 0 it finishes.
        Engine.answer("message -8", 1);
        handled.onBackPressed();
        assertFalse(handled.isFinishing());
        Engine.answer("message -8", 0);
        handled.onBackPressed();
        assertTrue(handled.isFinishing());
    }

    @Test
    public void aChangeOfTheVisibleAreaIsReportedAsItsDifference()
    {
        // The height drops from 600 to 500 dp, i.e. 100 dp or 200 px, reported as "0,-200,-1" for
        // view -1.
        RuntimeEnvironment.setQualifiers("w400dp-h500dp-xhdpi");
        m_activity.getWindow().getDecorView().requestLayout();
        layOut();
        assertTrue(Engine.record().contains("message -15 0,-200,-1 view -1"));
    }

    @Test
    public void viewContextsShowHideAndTakeBackButtonSteps()
    {
        PortableUiViewContextProxy context = m_activity.getJavaScriptUiContext().getDefaultViewContext().getPortableUiViewContextProxy();
        Fragment fragment = context.getFragment();
        assertTrue(fragment.isAdded());
        context.ViewContext_Hide();
        // The context changes are fragment transactions, so pending ones are executed before the
        // fragment's state is read.
        m_activity.getFragmentManager().executePendingTransactions();
        assertTrue(fragment.isHidden());
        context.ViewContext_Show();
        context.ViewContext_Detach();
        m_activity.getFragmentManager().executePendingTransactions();
        assertTrue(fragment.isDetached());
        context.ViewContext_Attach();
        m_activity.getFragmentManager().executePendingTransactions();
        assertFalse(fragment.isDetached() || fragment.isHidden());

        // Hide and Remove between Begin and Commit form one back-stack entry. Popping it brings
        // the fragment back added and visible.
        context.ViewContext_BeginBackButtonTransaction();
        context.ViewContext_Hide();
        context.ViewContext_Remove();
        context.ViewContext_CommitBackButtonTransaction();
        m_activity.getFragmentManager().executePendingTransactions();
        assertEquals(1, m_activity.getFragmentManager().getBackStackEntryCount());
        assertFalse(fragment.isAdded());
        m_activity.getFragmentManager().popBackStackImmediate();
        assertTrue(fragment.isAdded() && !fragment.isHidden());

        // A Remove outside a back-button transaction destroys the container view, which JavaScript
        // hears as _OnPlatformContainerViewDestroyed(0).
        context.ViewContext_Remove();
        m_activity.getFragmentManager().executePendingTransactions();
        assertTrue(Engine.record().contains("js _OnPlatformContainerViewDestroyed(0)"));
        context.ViewContext_Add();
        m_activity.getFragmentManager().executePendingTransactions();
        assertTrue(fragment.isAdded());

        PortableUiViewGroup group = group(20, ((IPortableUiView) fragment.getView()).getPortableUiViewProxy());
        box(group.getPortableUiViewProxy(), 20, 60, 300, 240);
        // Temp values must be set before the fragment is constructed so that its context proxy
        // takes id 30.
        PortableUiViewContextProxy.setTmpValues(m_activity.getJavaScriptUiContext(), 30);
        PortableUiViewContextProxy inGroup = new PortableUiFragment().getPortableUiViewContextProxy();
        // The new context is hosted in the group rather than the activity, so its fragment view
        // takes the group's size.
        inGroup.ViewContext_SetContainerView(group);
        inGroup.ViewContext_Add();
        m_activity.getFragmentManager().executePendingTransactions();
        PortableUiView inner = view(40, ((IPortableUiView) inGroup.getFragment().getView()).getPortableUiViewProxy());
        box(inner.getPortableUiViewProxy(), 10, 20, 50, 50);
        layOut();
        // The group is 300×240 dp, which is 600×480 px.
        frame(inGroup.getFragment().getView(), 0, 0, 600, 480);
        int[] inWindow = new int[2];
        inner.getLocationInWindow(inWindow);
        // Left: group 20 dp + inner 10 dp = 30 dp = 60 px. Top: 60 + 20 = 80 dp = 160 px.
        assertArrayEquals(new int[] {60, 160}, inWindow);
    }

    @Test
    public void dependencyLayoutPlacesViewsInDpAndAppliesPixels()
    {
        PortableUiView a = view(10, m_root);
        // Gives 20,40 to 220,140 px. The callback request is what makes layout report "layout 10
        // 20,40 200x100".
        box(a.getPortableUiViewProxy(), 10, 20, 100, 50);
        a.getPortableUiViewProxy().View_LayoutRequestLayoutChangedCallback();

        PortableUiView b = view(11, m_root);
        // b's left edge follows a's right edge and its top edge a's bottom edge.
        b.getPortableUiViewProxy().View_LayoutAlignLeftToRight(a.getPortableUiViewProxy());
        b.getPortableUiViewProxy().View_LayoutAlignTopToBottom(a.getPortableUiViewProxy());
        box(b.getPortableUiViewProxy(), 5, 0, 30, 30);
        // Left edge: a's right 220 + inset 5 dp (10 px) + 50% of b's own 60 px width (30) = 260.
        // Top: a's bottom 140. Size 60×60 ends at 320,200.
        b.getPortableUiViewProxy().View_LayoutSetLeftOffset(50, true);

        PortableUiView right = view(12, m_root);
        right.getPortableUiViewProxy().View_LayoutSetRightInset(10, false);
        right.getPortableUiViewProxy().View_LayoutSetFixedWidth(40);
        // The 10 dp inset (20 px) sets the right edge at 780 and the 80 px width the left at 700.
        // With nothing vertical set it spans the root's 1200 px.
        right.getPortableUiViewProxy().View_LayoutAlignRightToRight(m_root);

        PortableUiView fill = view(13, m_root);
        fill.getPortableUiViewProxy().View_LayoutSetLeftInset(25, true);
        fill.getPortableUiViewProxy().View_LayoutSetBottomInset(100, false);
        // Left 25% of 800 = 200 px, and with no width it runs to 800. Top 300 dp = 600 px; bottom
        // 1200 − 200 = 1000 px.
        fill.getPortableUiViewProxy().View_LayoutSetTopInset(300, false);

        m_root.getView().requestLayout();
        layOut();

        frame(a, 20, 40, 220, 140);
        frame(b, 260, 140, 320, 200);
        frame(right, 700, 0, 780, 1200);
        frame(fill, 200, 600, 800, 1000);
        assertTrue(Engine.record().contains("layout 10 20,40 200x100"));

        // After clearing, a layout with no change sends no "layout 10" line. A new width of 60 dp
        // does, reporting 120 px.
        Engine.clear();
        m_root.getView().requestLayout();
        layOut();
        assertFalse(Engine.record().toString().contains("layout 10"));
        a.getPortableUiViewProxy().View_LayoutSetFixedWidth(60);
        layOut();
        assertTrue(Engine.record().contains("layout 10 20,40 120x100"));
        // The anchor is a fraction of the size: pivot 0.5 × 120 = 60 and 0.25 × 100 = 25 px.
        a.getPortableUiViewProxy().View_SetAnchorPoint(0.5f, 0.25f);
        assertEquals(Arrays.asList(60f, 25f), Arrays.asList(a.getPivotX(), a.getPivotY()));
    }

    @Test
    public void hitTestingFindsTheTopmostTouchableViewWithABackground()
    {
        // All three cover the same box, each added above the one before. bare is topmost but has
        // no background, so it is passed over.
        PortableUiView below = view(20, m_root);
        PortableUiView above = view(21, m_root);
        PortableUiView bare = view(22, m_root);
        for (PortableUiView view : Arrays.asList(below, above, bare))
            box(view.getPortableUiViewProxy(), 10, 10, 100, 100);
        below.getPortableUiViewProxy().View_SetBackgroundColor(0xFFFFFFFF);
        above.getPortableUiViewProxy().View_SetBackgroundColor(0xFFFFFFFF);
        layOut();

        // Points are in dp: 150 is outside the 10..110 dp box, though inside its 20..220 px frame.
        assertEquals(21, PortableUiViewProxy.getViewAtPoint(50, 50));
        assertEquals(-1, PortableUiViewProxy.getViewAtPoint(150, 50));
        // A hidden view, or one with touches disabled, is skipped, which exposes "below".
        above.getPortableUiViewProxy().View_Hide();
        assertEquals(20, PortableUiViewProxy.getViewAtPoint(50, 50));
        above.getPortableUiViewProxy().View_Show();
        above.getPortableUiViewProxy().View_SetDisableTouches(true);
        assertEquals(20, PortableUiViewProxy.getViewAtPoint(50, 50));
    }

    @Test
    public void touchesGoToJavaScriptAndCountWhenItTakesThem()
    {
        PortableUiView view = view(30, m_root);
        box(view.getPortableUiViewProxy(), 0, 0, 100, 100);
        layOut();
        // Without a background the touch is not sent to JavaScript at all and is not consumed.
        assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 40)));
        assertFalse(Engine.record().toString().contains("pointer"));

        view.getPortableUiViewProxy().View_SetBackgroundColor(0xFFFFFFFF);
        assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 40)));
        // With pointer calls answered 1, JavaScript takes the move and dispatch returns true. The
        // record gives dp: 20,40 px becomes 10.0,20.0 and 30,40 becomes 15.0,20.0.
        Engine.answer("pointer", 1);
        assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 40)));
        assertTrue(Engine.record().contains("pointer 0 view 30 pointer 0 at 10.0,20.0 count 1"));
        assertTrue(Engine.record().contains("pointer 1 view 30 pointer 0 at 15.0,20.0 count 1"));
    }

    @Test
    public void gesturesSendTapsAndLongPressesThatJavaScriptMayTake()
    {
        PortableUiView view = view(31, m_root);
        box(view.getPortableUiViewProxy(), 0, 0, 100, 100);
        view.getPortableUiViewProxy().View_SetBackgroundColor(0xFFFFFFFF);
        view.getPortableUiViewProxy().View_SetEnableGestures(true);
        layOut();

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 40));
        // A down then up is reported as a tap, the "pointer 7" line with pointer -1 at 0,0.
        assertTrue(Engine.record().contains("pointer 7 view 31 pointer -1 at 0.0,0.0 count 0"));

        Engine.clear();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 40));
        // Idling past the long-press timeout fires the long press. This records "message -13"
        // followed by the same "pointer 7" line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertTrue(Engine.record().containsAll(Arrays.asList("message -13 -1,-1,-1 view 31", "pointer 7 view 31 pointer -1 at 0.0,0.0 count 0")));

        Engine.clear();
        // Once JavaScript answers 1 to the long-press message, no "pointer 7" line follows it.
        Engine.answer("message -13", 1);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 40));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertFalse(Engine.record().toString().contains("pointer 7"));
    }

    @Test
    public void aGroupWithTouchesDisabledKeepsThemFromItsChildren()
    {
        PortableUiViewGroup group = group(40, m_root);
        box(group.getPortableUiViewProxy(), 0, 0, 200, 200);
        PortableUiView child = view(41, group.getPortableUiViewProxy());
        box(child.getPortableUiViewProxy(), 0, 0, 100, 100);
        group.getPortableUiViewProxy().View_SetBackgroundColor(0xFFFFFFFF);
        child.getPortableUiViewProxy().View_SetBackgroundColor(0xFFFFFFFF);
        layOut();

        // With touches disabled on the group, even its child sends no pointer lines. Enabling them
        // again lets child 41 receive the down.
        group.getPortableUiViewProxy().View_SetDisableTouches(true);
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 20));
        assertFalse(Engine.record().toString().contains("pointer"));
        group.getPortableUiViewProxy().View_SetDisableTouches(false);
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 20));
        assertTrue(Engine.record().toString().contains("pointer 0 view 41"));
    }

    @Test
    public void backgroundsTakeColoursGradientsBordersCornersAndOpacity()
    {
        PortableUiView view = view(50, m_root);
        PortableUiViewProxy proxy = view.getPortableUiViewProxy();
        box(proxy, 0, 0, 20, 10);
        layOut();

        // Colours are given as RRGGBBAA: 0x336699FF becomes ARGB 0xFF336699.
        proxy.View_SetBackgroundColor(0x336699FF);
        assertEquals(0xFF336699, ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
        // The colours are decimal RRGGBBAA: 4278190335 is 0xFF0000FF, giving opaque red
        // 0xFFFF0000, and 65535 is 0x0000FFFF, giving opaque blue.
        proxy.View_SetBackgroundGradientLinear("LEFT_RIGHT", "4278190335,65535");
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF}, ((GradientDrawable) view.getBackground()).getColors());
        proxy.View_SetCornerRadius(5, 0x1 | 0x8);
        // Mask 0x1|0x8 rounds the top-left and bottom-right corners, 5 dp each, which is 10 px.
        assertArrayEquals(new float[] {10, 10, 0, 0, 10, 10, 0, 0}, ((GradientDrawable) view.getBackground()).getCornerRadii(), 0);
        proxy.View_SetOpacity(0.5f);
        assertEquals(0.5f, view.getAlpha(), 0);

        // a left border only is drawn from a bitmap: border colour on the left, the background elsewhere
        view = view(51, m_root);
        proxy = view.getPortableUiViewProxy();
        box(proxy, 0, 0, 20, 10);
        layOut();
        proxy.View_SetBackgroundColor(0xFFFFFFFF);
        // A border on one side clears the background drawable, and the view paints itself. 4 dp is
        // 8 px, so x = 6 is still black. The bitmap is the view's 40×20 px.
        proxy.View_SetBorder(4, 0x000000FF, 0x1);
        Bitmap drawn = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        assertEquals(null, view.getBackground());
        assertEquals(0xFF000000, drawn.getPixel(1, 10));
        assertEquals(0xFF000000, drawn.getPixel(6, 10));
        assertEquals(0xFFFFFFFF, drawn.getPixel(30, 10));
        assertEquals(0xFFFFFFFF, drawn.getPixel(30, 1));
    }

    @Test
    public void viewsHideShowAndChangeTheirOrder()
    {
        PortableUiView first = view(60, m_root);
        PortableUiView second = view(61, m_root);
        PortableUiView third = view(62, m_root);
        first.getPortableUiViewProxy().View_BringToFront();
        // BringToFront moves first to the end of the child list, which is drawn last and so on
        // top. SendToBack then moves third to index 0.
        assertEquals(Arrays.asList(second, third, first), Arrays.asList(m_root.getViewAsViewGroup().getChildAt(0), m_root.getViewAsViewGroup().getChildAt(1), m_root.getViewAsViewGroup().getChildAt(2)));
        third.getPortableUiViewProxy().View_SendToBack();
        assertEquals(third, m_root.getViewAsViewGroup().getChildAt(0));
        second.getPortableUiViewProxy().View_Hide();
        // Hide leaves the view INVISIBLE, so it keeps its place in layout.
        assertEquals(View.INVISIBLE, second.getVisibility());
        second.getPortableUiViewProxy().View_Show();
        assertEquals(View.VISIBLE, second.getVisibility());
    }
}
