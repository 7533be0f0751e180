/*
 * Debug helpers that write details of Android input events to the verbose log through
 * DgnClientFx.logV. They keep no state, and each method stands alone.
 */
package com.obtenix.android.dgn;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

final class AndroidUtil {
    public static void logInputEventSource(InputEvent ev) {
        // The source is a bit mask. Each SOURCE_* constant is tested on its own, so one event can
        // log several lines. A line is logged whenever the source shares any bit with the
        // constant.
        final int src = ev.getSource();
        if (0 != (src & InputDevice.SOURCE_DPAD))
            DgnClientFx.logV(" event.getSource() & SOURCE_DPAD");
        if (0 != (src & InputDevice.SOURCE_KEYBOARD))
            DgnClientFx.logV(" event.getSource() & SOURCE_KEYBOARD");
        if (0 != (src & InputDevice.SOURCE_MOUSE))
            DgnClientFx.logV(" event.getSource() & SOURCE_MOUSE");
        if (0 != (src & InputDevice.SOURCE_TOUCHPAD))
            DgnClientFx.logV(" event.getSource() & SOURCE_TOUCHPAD");
        if (0 != (src & InputDevice.SOURCE_TOUCHSCREEN))
            DgnClientFx.logV(" event.getSource() & SOURCE_TOUCHSCREEN");
        if (0 != (src & InputDevice.SOURCE_TRACKBALL))
            DgnClientFx.logV(" event.getSource() & SOURCE_TRACKBALL");
    }

    public static void logMotionEvent(MotionEvent ev) {
        // Logs only the event's toString, without the per-action breakdown done below.
        DgnClientFx.logV("TOUCH_EVENT MotionEvent = " + ev.toString());
    }
    public static void logMotionEventDetails(MotionEvent ev) {
        DgnClientFx.logV("TOUCH_EVENT MotionEvent = " + ev.toString());
        int action = ev.getAction();
        // ACTION_MASK strips the pointer index that getAction packs into the upper bits. For
        // example, 0x0105 (a second finger down at index 1) masks to 0x05, which matches
        // ACTION_POINTER_DOWN.
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // x and y are declared in this case but are visible to the later cases, because switch
            // cases share one scope. Each later case assigns them again before use.
            float x = ev.getX();
            float y = ev.getY();
            DgnClientFx.logV(" event.getAction() = ACTION_DOWN: x=" + x + ", y="
                    + y);
            // Edge flags are a bit mask too, so several sides can be logged for one event. They
            // are checked only for ACTION_DOWN.
            final int flags = ev.getEdgeFlags();
            if (0 != (flags & MotionEvent.EDGE_LEFT))
                DgnClientFx.logV(" EDGE_LEFT");
            if (0 != (flags & MotionEvent.EDGE_TOP))
                DgnClientFx.logV(" EDGE_TOP");
            if (0 != (flags & MotionEvent.EDGE_RIGHT))
                DgnClientFx.logV(" EDGE_RIGHT");
            if (0 != (flags & MotionEvent.EDGE_BOTTOM))
                DgnClientFx.logV(" EDGE_BOTTOM");
            break;
        case MotionEvent.ACTION_UP:
            x = ev.getX();
            y = ev.getY();
            DgnClientFx.logV(" event.getAction() = ACTION_UP: x=" + x + ", y="
                    + y);
            break;
        case MotionEvent.ACTION_MOVE:
            x = ev.getX();
            y = ev.getY();
            DgnClientFx.logV(" event.getAction() = ACTION_MOVE: x=" + x + ", y="
                    + y);
            break;
        case MotionEvent.ACTION_CANCEL:
            DgnClientFx.logV(" event.getAction() = ACTION_CANCEL");
            break;
        case MotionEvent.ACTION_OUTSIDE:
            DgnClientFx.logV(" event.getAction() = ACTION_OUTSIDE");
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            DgnClientFx.logV(" event.getAction() = ACTION_POINTER_DOWN");
            break;
        case MotionEvent.ACTION_POINTER_UP:
            DgnClientFx.logV(" event.getAction() = ACTION_POINTER_UP");
            break;
        // Any other masked action, such as hover or scroll, ends up here.
        default:
            DgnClientFx.logV(" event.getAction() = ???");
            break;
        }
    }

    public static void logMotionEventXY(MotionEvent ev) {
        // getX and getY without an index give the first pointer's position.
        float x = ev.getX();
        float y = ev.getY();
        DgnClientFx.logV("  x=" + x);
        DgnClientFx.logV("  y=" + y);
    }

    public static void logOnFling(MotionEvent e1, MotionEvent e2, float vX,
            float vY) {
        // Logs the first pointer's position from both events. The velocities are logged exactly as
        // passed in.
        float x1 = e1.getX();
        float y1 = e1.getY();
        float x2 = e2.getX();
        float y2 = e2.getY();
        DgnClientFx.logV("  x1=" + x1);
        DgnClientFx.logV("  y1=" + y1);
        DgnClientFx.logV("  x2=" + x2);
        DgnClientFx.logV("  y2=" + y2);
        DgnClientFx.logV("  velocityX=" + vX);
        DgnClientFx.logV("  velocityY=" + vY);
    }

    public static void logOnScroll(MotionEvent e1, MotionEvent e2,
            float distX, float distY) {
        // Distances are logged as received, not computed from the coordinates. The prefix tells
        // these lines apart from the fling output.
        float x1 = e1.getX();
        float y1 = e1.getY();
        float x2 = e2.getX();
        float y2 = e2.getY();
        DgnClientFx.logV("logOnScroll:  x1=" + x1);
        DgnClientFx.logV("logOnScroll:  y1=" + y1);
        DgnClientFx.logV("logOnScroll:  x2=" + x2);
        DgnClientFx.logV("logOnScroll:  y2=" + y2);
        DgnClientFx.logV("logOnScroll:  distanceX=" + distX);
        DgnClientFx.logV("logOnScroll:  distanceY=" + distY);
    }
}
