/*
 * Converts Android input into calls on the JavaScript UI context and maps portable style values
 * onto Android ones. processMotionEvent turns a MotionEvent into one native pointer call per
 * affected pointer, with positions in dp, and merges their results into one flags value. The
 * shared click listeners turn button clicks into tap and long-press calls on the view's proxy. The
 * other helpers are stateless lookups for key events, typefaces, ellipsizing and drawable ids.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.eclipsesource.json.JsonObject;

import java.nio.ByteBuffer;

/**
 * Input and style helpers shared by the portable UI views, and the native calls that hand pointer,
 * key and context messages to the JavaScript UI context.
 */
public class JavaScriptUi
{
    /**
     * Pointer event types sent with pointerEventJni; 7 is a tap and 15 a scroll.
     */
    static final int POINTER_EVENT_DOWN = 0;
    static final int POINTER_EVENT_MOVE = 1;
    static final int POINTER_EVENT_UP = 2;
    static final int POINTER_EVENT_CANCEL = 3;

    /**
     * A click on a button, sent to JavaScript as a tap.
     */
    public static final View.OnClickListener s_onClickListener = new View.OnClickListener()
    {
        // Every view given this listener must implement IPortableUiView, or the cast throws
        // ClassCastException; the proxy gets null because a click carries no MotionEvent.
        @Override
        public void onClick(View v)
        {
            ((IPortableUiView)v).getPortableUiViewProxy().onSingleTapUp(null);
        }
    };

    /**
     * A long click on a button, sent to JavaScript as a long press.
     */
    public static final View.OnLongClickListener s_onLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            ((IPortableUiView)v).getPortableUiViewProxy().onLongPress(null);
            // Returning true consumes the long click, so Android does not also deliver a click to
            // s_onClickListener.
            return true;
        }
    };

    /**
     * Sends each pointer of the event to JavaScript, positions in dp.
     *
     * @return The flags JavaScript returned; -1 or 0 when it did not take the event
     */
    public static int processMotionEvent(MotionEvent event, int viewId, JavaScriptUiContext context)
    {
        // Pixel positions are divided by the density to give dp: at density 2.0 a touch at x = 300
        // px is sent as 150.
        float density = context.getDisplayDensity();
        int eventType;
        int first = 0;
        // By default every pointer is sent, which is what MOVE and CANCEL need because they apply
        // to all pointers.
        int last = event.getPointerCount() - 1;
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                eventType = POINTER_EVENT_DOWN;
                // A down or up concerns one pointer only, so the range shrinks to the action
                // index; with two pointers down and ACTION_POINTER_DOWN for index 1, only pointer
                // 1 is sent.
                first = last = event.getActionIndex();
                break;
            case MotionEvent.ACTION_MOVE:
                eventType = POINTER_EVENT_MOVE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                eventType = POINTER_EVENT_UP;
                first = last = event.getActionIndex();
                break;
            case MotionEvent.ACTION_CANCEL:
                eventType = POINTER_EVENT_CANCEL;
                break;
            default:
                // Any other action, such as a hover, never reaches native code and reports 0.
                return 0;
        }

        int flags = 0;
        for (int i = first; i <= last; i++)
        {
            // The count is always the whole event's pointer count, even when a single pointer is
            // sent, and the pointer id, not the index, follows a finger across events; the raw
            // positions are screen coordinates, also in dp.
            int result = pointerEventJni(context.getNativeContextBuffer(), eventType, event.getX(i) / density, event.getY(i) / density,
                    event.getPointerCount(), viewId, event.getPointerId(i), event.getRawX(i) / density, event.getRawY(i) / density);
            // The last pointer whose result is neither -1 nor 0 wins: results 0, 4, -1 give 4, and
            // results 4 then 6 give 6.
            if (result != -1 && result != 0)
                flags = result;
        }
        return flags;
    }

    public static String KeyEventToJsonString(KeyEvent event)
    {
        JsonObject json = new JsonObject();
        json.add("keyCode", event.getKeyCode());
        json.add("action", event.getAction());
        json.add("unicodeChar", event.getUnicodeChar());
        json.add("metaState", event.getMetaState());
        json.add("repeatCount", event.getRepeatCount());
        return json.toString();
    }

    /**
     * @param weight 0 regular, 1 bold
     * @param style 0 normal, 1 italic
     */
    public static Typeface getTypefaceForFontWeightAndStyle(Context context, int weight, int style)
    {
        // Any value other than 1 counts as regular or normal; weight 1 with style 1 gives BOLD |
        // ITALIC, which equals Typeface.BOLD_ITALIC.
        int typefaceStyle = (weight == 1 ? Typeface.BOLD : Typeface.NORMAL) | (style == 1 ? Typeface.ITALIC : Typeface.NORMAL);
        return Typeface.create(Typeface.DEFAULT, typefaceStyle);
    }

    /**
     * @param lineBreakMode 3 truncates the head, 4 the tail and 5 the middle; other modes wrap or clip
     */
    public static TextUtils.TruncateAt getTruncateForLineBreakMode(int lineBreakMode)
    {
        switch (lineBreakMode)
        {
            case 3:
                return TextUtils.TruncateAt.START;
            case 4:
                return TextUtils.TruncateAt.END;
            case 5:
                return TextUtils.TruncateAt.MIDDLE;
            default:
                // null asks a TextView for no ellipsis, which leaves wrapping or clipping to the
                // view.
                return null;
        }
    }

    /**
     * @param name Drawable name, with or without its file extension
     * @return The drawable's resource id in the application's package, 0 when there is none
     */
    public static int getDrawableResourceId(String name)
    {
        Context context = DgnClientFx.getApplicationContext();
        // Only a dot after the first character counts as an extension: "icon.png" gives "icon",
        // "a.b.png" gives "a.b", and ".png" stays whole because its dot is at index 0.
        int extension = name.lastIndexOf('.');
        String resourceName = extension > 0 ? name.substring(0, extension) : name;
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    static native int     pointerEventJni(ByteBuffer nativeContext, int eventType, float x, float y, int pointerCount, int viewId, int pointerId, float screenX, float screenY);
    static native int     sendIntMessageToJsUiContextForInt(ByteBuffer nativeContext, int message, int paramOne, int paramTwo, int paramThree, int viewId);
    static native boolean keyboardEventJni(ByteBuffer nativeContext, int eventType, int viewId, String keyEventJson);
}
