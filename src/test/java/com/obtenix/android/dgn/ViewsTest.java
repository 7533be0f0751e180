/*
 * Exercises each portable UI view type inside a Robolectric-started NavigatorActivity. It calls
 * the view's proxy View_ methods as the JavaScript side would and fires Android events on the
 * widget. Results are read back from the widget and from Engine's record, where a JavaScript
 * callback appears as "js name(args)". Every test builds its view through create, which sets the
 * tmp values before construction, hangs the view under the default view context's root and gives
 * it a fixed size. Asynchronous loads are awaited with awaitJs, Engine.answer primes JavaScript
 * return values and Engine.clear empties the record between steps.
 */
package com.obtenix.android.dgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenix.android.EngineTest;
import com.obtenix.android.navigator.NavigatorActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Function;

import enginestandin.Engine;

/**
 * Plays the engine's JavaScript UI: creates each portable view as it does and drives its proxy.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest extends EngineTest
{
    /**
     * Started fresh for each test; its JavaScript UI context supplies both the tmp values and the
     * root that every created view hangs from.
     */
    private NavigatorActivity m_activity;
    /**
     * Proxy of the default view context's view; create adds every test view under it, so all of
     * them are laid out inside the activity.
     */
    private PortableUiViewProxy m_root;

    /**
     * Runs before every test, so no activity, root or view state carries over from one test to the
     * next.
     */
    @Before
    public void startActivity()
    {
        m_activity = Robolectric.setupActivity(NavigatorActivity.class);
        m_root = ((IPortableUiView) m_activity.getJavaScriptUiContext().getDefaultViewContext().getView()).getPortableUiViewProxy();
    }

    /**
     * Lets each test pass its createPortableUiView call as a lambda, so create can set the tmp
     * values before the view is built.
     */
    private interface Factory
    {
        IPortableUiView create();
    }

    /** Creates a view as the engine does and places it in the default view context. */
    @SuppressWarnings("unchecked")
    private <T extends IPortableUiView> T create(int id, Factory factory, double width, double height)
    {
        // Must come before factory.create, because the proxy is built with the context and id set
        // here; the offset lines checked later, such as "view 78", carry this id.
        PortableUiViewProxy.setTmpValues(m_activity.getJavaScriptUiContext(), id);
        IPortableUiView view = factory.create();
        // Attaching to the root and fixing the size gives the view real bounds once layout runs;
        // the list and grid tests need these bounds before item views are created.
        view.getPortableUiViewProxy().View_AddToParent(m_root);
        view.getPortableUiViewProxy().View_LayoutSetFixedWidth(width);
        view.getPortableUiViewProxy().View_LayoutSetFixedHeight(height);
        // Runs the layout posted to the main looper over 100 ms of simulated time, so size and
        // children are set when the test reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The cast is unchecked: a wrong type parameter fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) view;
    }

    /**
     * Results from background loads reach JavaScript only after a main-looper message runs. The
     * loop therefore idles the looper, scans the record and sleeps 50 ms, up to 100 times, about
     * five seconds in all. It returns the whole first line beginning with "js " plus the call,
     * arguments included, and fails with the full record if no such line appears.
     */
    private static String awaitJs(String call) throws InterruptedException
    {
        for (int i = 0; i < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : Engine.record())
                if (line.startsWith("js " + call))
                    return line;
            Thread.sleep(50);
        }
        throw new AssertionError("JavaScript was not called with " + call + ": " + Engine.record());
    }

    /**
     * Writes a solid-colour PNG of the given size into the application files directory, replacing
     * any file of that name; the image tests decode it to check the size chosen.
     */
    private static File png(String name, int width, int height, int color) throws IOException
    {
        File file = new File(m_filesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static File m_filesDir()
    {
        return org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Runs at xhdpi, where one scale-independent unit is two pixels; the text size check below
     * depends on that.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void textViewsStyleTruncateFormatAndReportPressedLinks()
    {
        final PortableUiTextView text = create(70, () -> PortableUiTextView.createPortableUiView(m_activity), 200, 40);
        PortableUiTextView.PortableUiTextViewProxy proxy = (PortableUiTextView.PortableUiTextViewProxy) text.getPortableUiViewProxy();
        float defaultSize = text.getTextSize();
        // Measuring at size 30 must leave the view's own text size unchanged, so a live view can
        // be measured.
        proxy.View_MeasureText("Measured", 30);
        assertEquals(defaultSize, text.getTextSize(), 0);

        // New text views truncate at the end; mode 5 gives middle truncation and mode 0 turns
        // truncation off.
        assertEquals(TextUtils.TruncateAt.END, text.getEllipsize());
        proxy.View_SetTextLineBreakMode(5);
        assertEquals(TextUtils.TruncateAt.MIDDLE, text.getEllipsize());
        proxy.View_SetTextLineBreakMode(0);
        assertNull(text.getEllipsize());
        // Weight 1 together with style 1 gives a bold italic typeface.
        proxy.View_SetFontWeightAndStyle(1, 1);
        assertEquals(Typeface.BOLD_ITALIC, text.getTypeface().getStyle());
        // 18 units times the xhdpi scale of 2 gives 36 pixels.
        proxy.View_SetTextSize(18);
        assertEquals(36, text.getTextSize(), 0);
        proxy.View_SetText("Measured");
        assertEquals("Measured", text.getText().toString());
        assertTrue(proxy.View_MeasureText("Measured", 18) > 0);
        // View_Measure returns a hand-built JSON string; the pattern requires this exact spacing
        // and positive integers without leading zeros for both sides.
        assertTrue(proxy.View_Measure(0, 0).matches("\\{ \"width\" : [1-9]\\d*, \"height\" : [1-9]\\d*\\}"));

        // The JSON lists index ranges, each with a start, an end and its transforms: 0 to 4,
        // "Bold", gets bold plus red, and 5 to 9, "link", becomes a hyperlink.
        proxy.View_SetFormattedText("Bold link", "{\"indices\":[{\"startpos\":0,\"endpos\":4,\"transforms\":[{\"type\":\"bold\"},{\"type\":\"color\",\"value\":\"#FF0000\"}]},"
                + "{\"startpos\":5,\"endpos\":9,\"transforms\":[{\"type\":\"hyperlink\",\"uri\":\"https://example.org\"}]}]}");
        Spanned spanned = (Spanned) text.getText();
        StyleSpan bold = spanned.getSpans(0, 4, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        URLSpan link = spanned.getSpans(5, 9, URLSpan.class)[0];
        // The link span must cover exactly 5 to 9 from the JSON, with the end exclusive, which is
        // the word "link".
        assertEquals(Arrays.asList(5, 9), Arrays.asList(spanned.getSpanStart(link), spanned.getSpanEnd(link)));
        // Clicking a formatted link does two things: it passes the URI to JavaScript and starts an
        // activity that views it.
        link.onClick(text);
        assertTrue(Engine.record().contains("js _onHyperlinkPressed(https://example.org)"));
        assertEquals("https://example.org", shadowOf(m_activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void hyperlinksShowTheirTagAndClickableTextIsOneClickableRange()
    {
        PortableUiHyperlink link = create(71, () -> PortableUiHyperlink.createPortableUiView(m_activity), 200, 40);
        ((PortableUiHyperlink.PortableUiHyperlinkProxy) link.getPortableUiViewProxy()).View_SetURI("https://example.org", null);
        // Without a tag, the link shows its URI as its text.
        assertEquals("https://example.org", link.getText().toString());
        ((PortableUiHyperlink.PortableUiHyperlinkProxy) link.getPortableUiViewProxy()).View_SetURI("https://example.org", "Example");
        // With a tag, "Example" is shown, and one URLSpan covers it up to 7, its full length.
        Spanned spanned = (Spanned) link.getText();
        URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);
        assertEquals("Example", spanned.toString());
        assertEquals(1, spans.length);
        assertEquals(7, spanned.getSpanEnd(spans[0]));

        PortableUiClickableTextView clickable = create(72, () -> PortableUiClickableTextView.createPortableUiView(m_activity), 200, 40);
        ((PortableUiClickableTextView.PortableUiClickableTextViewProxy) clickable.getPortableUiViewProxy()).View_SetClickableText("Open");
        spanned = (Spanned) clickable.getText();
        spans = spanned.getSpans(0, 4, URLSpan.class);
        // Clickable text gets a single span over all four characters of "Open".
        assertEquals(Arrays.asList(1, 0, 4), Arrays.asList(spans.length, spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])));
        spans[0].onClick(clickable);
        // Unlike a hyperlink, it reports _onHyperlinkPressed with an empty argument and starts no
        // activity.
        assertTrue(Engine.record().contains("js _onHyperlinkPressed()"));
        assertNull(shadowOf(m_activity).getNextStartedActivity());
    }

    @Test
    public void textInputReportsChangesReturnKeyFocusAndBlur()
    {
        PortableUiEditTextView edit = create(73, () -> PortableUiEditTextView.createPortableUiView(m_activity), 200, 40);
        edit.requestFocus();
        edit.setText("Level 2");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        edit.clearFocus();
        // containsAll ignores order and extra lines; all four callbacks carry the argument 0.
        assertTrue(Engine.record().containsAll(Arrays.asList("js _OnFocus(0)", "js _OnChange(0)", "js _OnReturnKeyPress(0)", "js _OnBlur(0)")));

        // one press of a hardware Enter key that JavaScript takes
        Engine.clear();
        // Primes JavaScript to return true for _OnReturnKeyPress, so the key counts as taken.
        Engine.answer("_OnReturnKeyPress", true);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The record must hold only this line: the key down is reported once, the key up is not
        // reported again, and the absence of _OnChange shows no newline reached the text.
        assertEquals(Arrays.asList("js _OnReturnKeyPress(0)"), Engine.record());

        PortableUiEditTextView.PortableUiEditTextViewProxy proxy = (PortableUiEditTextView.PortableUiEditTextViewProxy) edit.getPortableUiViewProxy();
        // Disabling autocorrection adds the no-suggestions flag to the multi-line text class.
        proxy.View_TextInputViewDisableAutoCorrection();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, edit.getInputType());
        // Keyboard type 1 switches the class to number, and secure entry adds the number password
        // variation; the no-suggestions flag set earlier survives both changes.
        proxy.View_TextInputViewSetKeyboardType(1);
        proxy.View_TextInputViewSetSecureTextEntry(true);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, edit.getInputType());
        proxy.View_TextInputViewSetSecureTextEntry(false);
        // Turning secure entry off removes only the password variation.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, edit.getInputType());
    }

    @Test
    public void imagesLoadFromFilesAtAFittedSampleSizeAndReportErrors() throws Exception
    {
        // The view is 100 by 50, and the file below is 400 by 200, four times larger on each side.
        PortableUiImageView image = create(74, () -> PortableUiImageView.createPortableUiView(m_activity), 100, 50);
        PortableUiFile.PortableUiFileProxy proxy = (PortableUiFile.PortableUiFileProxy) image.getPortableUiViewProxy();
        File file = png("plan.png", 400, 200, Color.BLUE);

        proxy.View_SetAbsolutePath(file.getPath(), "{}");
        // The success JSON carries the file's own size and modification time, not the decoded
        // size; awaitJs is needed because the load reports asynchronously.
        assertEquals("js _OnSuccess({\"id\":0,\"height\":200,\"width\":400,\"lastModified\":" + file.lastModified() + "})", awaitJs("_OnSuccess"));
        // The decoded bitmap matches the view's 100 by 50, a quarter of the file on each side.
        assertEquals(Arrays.asList(100, 50), Arrays.asList(image.getBitmap().getWidth(), image.getBitmap().getHeight()));

        Engine.clear();
        // Sizes in the options replace the view's size. Asking for 200 by 50 gives a bitmap 200
        // wide, half of 400, so the height of 50 alone does not shrink it further.
        proxy.View_SetAbsolutePath(file.getPath(), "{\"width\":200,\"height\":50}");
        awaitJs("_OnSuccess");
        assertEquals(200, image.getBitmap().getWidth());

        Engine.clear();
        // These seven calls are checked without waiting, so each is expected to report _OnFailure
        // before it returns, in call order.
        proxy.View_SetAbsolutePath("plan.png", "{}");
        proxy.View_SetAbsolutePath(file.getPath() + ".missing", "{}");
        proxy.View_SetAssetPath(file.getPath(), "{}");
        proxy.View_SetAssetPath("missing.png", "{}");
        proxy.View_SetResourcePath("", "{}");
        proxy.View_SetResourcePath("/plan", "{}");
        proxy.View_SetResourcePath("missing", "{}");
        // A relative path given as absolute, an absolute asset path and a resource name with a
        // leading slash fail with id 1. A missing file, a missing asset, an empty resource name
        // and an unknown resource fail with id 2.
        assertEquals(Arrays.asList("js _OnFailure({\"id\":1})", "js _OnFailure({\"id\":2})", "js _OnFailure({\"id\":1})", "js _OnFailure({\"id\":2})",
                "js _OnFailure({\"id\":2})", "js _OnFailure({\"id\":1})", "js _OnFailure({\"id\":2})"), Engine.record());

        // One proxy object serves both the file loading and the image fitting calls, so it is cast
        // rather than fetched again.
        PortableUiImageView.PortableUiImageViewProxy imageProxy = (PortableUiImageView.PortableUiImageViewProxy) proxy;
        // Fit, fill and stretch map to CENTER_INSIDE, CENTER_CROP and FIT_XY.
        imageProxy.View_FitImage();
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, image.getScaleType());
        imageProxy.View_FillImage();
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        imageProxy.View_StretchImage();
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
    }

    @Test
    public void imagesAndIconsLoadFromALoopbackUrlAndANewLoadCancelsThePendingOne() throws Exception
    {
        // These are the bytes of a 60 by 30 PNG, served for every path except /notes.txt.
        final byte[] picture = java.nio.file.Files.readAllBytes(png("served.png", 60, 30, Color.WHITE).toPath());
        // Binds to loopback on port 0 so the system picks a free port, which is read back below to
        // build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // notes.txt is a body that is not an image
            byte[] served = exchange.getRequestURI().getPath().equals("/notes.txt") ? "notes".getBytes("UTF-8") : picture;
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream body = exchange.getResponseBody())
            {
                body.write(served);
            }
        });
        server.start();
        // The finally block stops the server even when an assertion fails, so the port and the
        // server thread do not outlive the test.
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/plan.png";
            PortableUiImageView image = create(75, () -> PortableUiImageView.createPortableUiView(m_activity), 100, 50);
            ((PortableUiFile.PortableUiFileProxy) image.getPortableUiViewProxy()).View_SetURL(url, "{}");
            ((PortableUiFile.PortableUiFileProxy) image.getPortableUiViewProxy()).View_SetURL(url, "{}");
            // The URL was loaded twice in a row; the second load must cancel the first.
            assertEquals("js _OnSuccess({\"id\":0,\"height\":30,\"width\":60})", awaitJs("_OnSuccess"));
            // An uncancelled first load gets another 300 ms and an idle to report; finding exactly
            // one _OnSuccess shows it never does.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, Engine.record().stream().filter(line -> line.startsWith("js _OnSuccess")).count());

            // Icons load URLs through the same file proxy, here with an empty options string
            // instead of JSON.
            PortableUiIconView icon = create(76, () -> PortableUiIconView.createPortableUiView(m_activity), 20, 20);
            Engine.clear();
            ((PortableUiFile.PortableUiFileProxy) icon.getPortableUiViewProxy()).View_SetURL(url, "");
            // The served image's 60 by 30 is reported with no lastModified, since it did not come
            // from a file.
            assertEquals("js _OnSuccess({\"id\":0,\"height\":30,\"width\":60})", awaitJs("_OnSuccess"));

            // a body that is not an image
            String text = "http://127.0.0.1:" + server.getAddress().getPort() + "/notes.txt";
            Engine.clear();
            ((PortableUiFile.PortableUiFileProxy) icon.getPortableUiViewProxy()).View_SetURL(text, "");
            // A body that does not decode as an image fails with id 2 on an icon but id 3 on an
            // image view.
            assertEquals("js _OnFailure({\"id\":2})", awaitJs("_OnFailure"));
            Engine.clear();
            ((PortableUiFile.PortableUiFileProxy) image.getPortableUiViewProxy()).View_SetURL(text, "{}");
            assertEquals("js _OnFailure({\"id\":3})", awaitJs("_OnFailure"));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void iconsTintTheirImageAsAMaskWithTheIconColour() throws Exception
    {
        PortableUiIconView icon = create(77, () -> PortableUiIconView.createPortableUiView(m_activity), 20, 20);
        PortableUiIconView.PortableUiIconViewProxy proxy = (PortableUiIconView.PortableUiIconViewProxy) icon.getPortableUiViewProxy();
        // A new ARGB_8888 bitmap is fully transparent; only the top left pixel is made opaque
        // white, so the file acts as a one-pixel mask.
        Bitmap mask = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        mask.setPixel(0, 0, Color.WHITE);
        File file = new File(m_filesDir(), "mask.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            mask.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The colour is set before the image loads.
        proxy.View_SetIconColor(Color.RED);
        proxy.View_SetAbsolutePath(file.getPath(), "");
        // Checked without waiting, so the icon's file load is expected to report before
        // View_SetAbsolutePath returns.
        assertTrue(Engine.record().contains("js _OnSuccess({\"id\":0,\"height\":2,\"width\":4})"));
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // The opaque mask pixel takes the icon colour and transparent pixels stay transparent, so
        // the colour replaces the image's own colour.
        assertEquals(Color.RED, shown.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, shown.getPixel(1, 0));

        // A missing compat icon fails with id 2, and an asset path that starts with a slash fails
        // with id 1.
        proxy.View_SetIconCompat("missing");
        proxy.View_SetAssetPath("/missing.png", "");
        assertTrue(Engine.record().containsAll(Arrays.asList("js _OnFailure({\"id\":2})", "js _OnFailure({\"id\":1})")));

        // files that are not images
        Engine.clear();
        // A text file on disk and a text asset both fail to decode as images and fail alike with
        // id 2.
        File notes = new File(m_filesDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "notes".getBytes("UTF-8"));
        proxy.View_SetAbsolutePath(notes.getPath(), "");
        proxy.View_SetAssetPath("navigatorJavascript.json", "");
        assertEquals(Arrays.asList("js _OnFailure({\"id\":2})", "js _OnFailure({\"id\":2})"), Engine.record());
    }

    /**
     * Builds the answer Engine gives to a getView call. The argument is a comma-separated string
     * whose first field is the item position, and the item is a text view whose id is firstId plus
     * that position, so a test can tell which item a view id belongs to.
     */
    private Function<Object, Object> itemViews(final int firstId)
    {
        return argument -> {
            int position = Integer.parseInt(((String) argument).split(",")[0]);
            // As in create, the id must be set before the view is built: position 1 with firstId
            // 100 gives id 101.
            PortableUiViewProxy.setTmpValues(m_activity.getJavaScriptUiContext(), firstId + position);
            TextView item = (TextView) PortableUiTextView.createPortableUiView(m_activity);
            item.setText("Item " + position);
            return item;
        };
    }

    /**
     * Runs at hdpi, where one scale-independent unit is 1.5 pixels; the offset checked at the end
     * depends on that.
     */
    @Test
    @Config(qualifiers = "hdpi")
    public void listsAskJavaScriptForTheirItemsFindItemViewsPastHeadersAndReportOffsets()
    {
        // JavaScript reports three items and builds each item view through itemViews.
        Engine.answer("_PortableUiListViewAdapter_getCount", 3);
        Engine.answer("_PortableUiListViewAdapter_getView", itemViews(100));
        PortableUiListView list = create(78, () -> PortableUiListView.createPortableUiView(m_activity), 200, 300);
        // The header occupies the first row, so child positions run one ahead of item positions.
        list.addHeaderView(new TextView(m_activity));
        // Requesting a layout update and then idling lets the list ask the adapter for its items
        // and lay out its rows.
        list.getPortableUiViewProxy().View_LayoutRequestUpdate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // One header plus three item views.
        assertEquals(4, list.getChildCount());
        // Index 1 finds the view made for item 1, id 101, counting past the header; index 5 lies
        // beyond the items and gives -1.
        assertEquals(101, PortableUiViewProxy.getListViewItemViewId(list, 1));
        assertEquals(-1, PortableUiViewProxy.getListViewItemViewId(list, 5));
        // View type queries from the adapter are forwarded to JavaScript as well.
        assertTrue(Engine.record().contains("js _PortableUiListViewAdapter_getItemViewType(2)"));
        // The start of a touch scroll is reported to JavaScript.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertTrue(Engine.record().contains("js _OnScrollStarted(0)"));

        // Fifty items make the list long enough to scroll, and every row is 40 units high.
        Engine.answer("_PortableUiListViewAdapter_getCount", 50);
        ((PortableUiListView.PortableUiListViewProxy) list.getPortableUiViewProxy()).View_SetRowHeight(40);
        // Position 6 is placed 24 pixels above the top; the expected 384 equals six rows of 40 ×
        // 1.5 = 60 pixels, 360 in all, plus those 24.
        list.setSelectionFromTop(6, -24);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(Engine.record().contains("pointer 15 view 78 pointer -1 at 0.0,384.0 count 0"));
    }

    @Test
    public void gridsAskJavaScriptForTheirItems()
    {
        // Sixty items, with item views built with ids starting at 200.
        Engine.answer("_PortableUiGridViewAdapter_getCount", 60);
        Engine.answer("_PortableUiGridViewAdapter_getView", itemViews(200));
        PortableUiGridView grid = create(79, () -> PortableUiGridView.createPortableUiView(m_activity), 200, 300);
        grid.getPortableUiViewProxy().View_LayoutRequestUpdate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Position 1 maps to id 201.
        assertEquals(201, PortableUiViewProxy.getGridViewItemViewId(grid, 1));
        // A fling also counts as the start of a scroll.
        grid.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        assertTrue(Engine.record().contains("js _OnScrollStarted(0)"));

        PortableUiGridView.PortableUiGridViewProxy proxy = (PortableUiGridView.PortableUiGridViewProxy) grid.getPortableUiViewProxy();
        // After two seconds of looper time, the call with 50 must have brought item 50 into view,
        // and scrolling to the top must make item 0 the first visible again.
        proxy.View_ScrollGridToVerticalOffset(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(grid.getLastVisiblePosition() >= 50);
        proxy.View_ScrollGridToTop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, grid.getFirstVisiblePosition());
    }

    @Test
    public void scrollViewsReportTheirOffsets()
    {
        // Each scroll view is 100 by 100 and gets a 500 by 500 child below, so its content is
        // larger on both axes.
        PortableUiScrollView vertical = create(80, () -> PortableUiScrollView.createPortableUiView(m_activity), 100, 100);
        PortableUiHorizontalScrollView horizontal = create(81, () -> PortableUiHorizontalScrollView.createPortableUiView(m_activity), 100, 100);
        for (IPortableUiView scrollView : Arrays.asList(vertical, horizontal))
        {
            // Both contents share tmp id 90; only the scroll views' own ids, 80 and 81, appear in
            // the lines checked.
            PortableUiViewProxy.setTmpValues(m_activity.getJavaScriptUiContext(), 90);
            PortableUiViewProxy content = PortableUiView.createPortableUiView(m_activity).getPortableUiViewProxy();
            content.View_AddToParent(scrollView.getPortableUiViewProxy());
            content.View_LayoutSetFixedWidth(500);
            content.View_LayoutSetFixedHeight(500);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((PortableUiScrollView.PortableUiScrollViewProxy) vertical.getPortableUiViewProxy()).View_ScrollToVerticalOffset(120);
        ((PortableUiHorizontalScrollView.PortableUiHorizontalScrollViewProxy) horizontal.getPortableUiViewProxy()).View_ScrollToHorizontalOffset(30);
        // Scrolling through the proxy reports the new offset as x,y for the scroll view's own id
        // without waiting: 120 on y for the vertical view and 30 on x for the horizontal one.
        assertTrue(Engine.record().toString(), Engine.record().containsAll(Arrays.asList("pointer 15 view 80 pointer -1 at 0.0,120.0 count 0", "pointer 15 view 81 pointer -1 at 30.0,0.0 count 0")));

        // a drag on the scroll view itself while scrolling by touch is disabled
        ((PortableUiScrollView.PortableUiScrollViewProxy) vertical.getPortableUiViewProxy()).View_SetScrollingEnabled(0);
        // The drag runs from y 90 to 10, 80 pixels upward, which would otherwise scroll the
        // content; with scrolling off, scrollY must stay unchanged.
        int scrollY = vertical.getScrollY();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 90}, {MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_MOVE, 10}, {MotionEvent.ACTION_UP, 10}})
            vertical.onTouchEvent(MotionEvent.obtain(0, 0, step[0], 50, step[1], 0));
        assertEquals(scrollY, vertical.getScrollY());
    }

    @Test
    public void progressBarsShowProgressAndWebViewsReportPageLoads()
    {
        PortableUiProgressBarView progress = create(82, () -> PortableUiProgressBarView.createPortableUiView(m_activity), 100, 10);
        ((PortableUiProgressBarView.PortableUiProgressBarViewProxy) progress.getPortableUiViewProxy()).View_ProgressBarSetProgress(40);
        // The proxy sets the bar's progress directly to the value given.
        assertEquals(40, progress.getProgress());

        PortableUiWebView web = create(83, () -> PortableUiWebView.createPortableUiView(m_activity), 100, 100);
        // The shadow exposes the client the view installed, so its callbacks can be fired without
        // loading a page.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://example.org", null);
        client.onPageFinished(web, "https://example.org");
        // The error with code -2 is forwarded as JSON with navigationError 0, and the JSON escapes
        // the slashes in the URL.
        client.onReceivedError(web, -2, "host lookup", "https://example.org");
        assertTrue(Engine.record().toString(), Engine.record().containsAll(Arrays.asList("js _OnPageLoadStarted(0)", "js _OnPageLoadFinished(0)",
                "js _OnErrorJson({\"url\":\"https:\\/\\/example.org\",\"navigationError\":0})")));
    }
}
