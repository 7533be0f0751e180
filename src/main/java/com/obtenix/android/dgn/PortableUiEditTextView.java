package com.obtenix.android.dgn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * EditText that reports text changes, focus changes, and return and Back key presses to the
 * JavaScript side through the interfaces created below. Once onJavaScriptViewDestroyed has run,
 * none of these notifications are sent.
 */
public class PortableUiEditTextView extends EditText implements IPortableUiView
    {
    // Constructors.

    public PortableUiEditTextView( Context context)
        {
        super(context);

        this.setTypeface(JavaScriptUi.getTypefaceForFontWeightAndStyle(this.getContext(), 0, 0));

        this.setGravity(Gravity.TOP | Gravity.LEFT);

        // Add a listener so get notified about text changes.
        this.addTextChangedListener(new TextWatcher()
            {
            public void afterTextChanged( Editable s)
                {
                }

            public void beforeTextChanged( CharSequence s, int start, int count, int after)
                {
                // Captures the text before each edit. beforeTextChanged always precedes
                // onTextChanged, so m_text is set by the time it is compared, and an edit that
                // leaves the content identical sends no notification.
                m_text = s.toString();
                }

            public void onTextChanged( CharSequence s, int start, int before, int count)
            {
                String newText = s.toString();
                if (!m_text.equals(newText))
                {
                    if (!m_jsViewDestroyed)
                    {
                        // The JavaScript handler may replace the text, which moves the cursor. The
                        // selection is saved first and restored, clamped to the new length: a
                        // cursor at 8 over text trimmed to 5 characters comes back at 5. When the
                        // text ends up empty, the selection is left alone.
                        int selectionStart = PortableUiEditTextView.this.getSelectionStart();
                        int selectionEnd = PortableUiEditTextView.this.getSelectionEnd();

                        getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onTextChangedInterface);

                        int maxIndex = PortableUiEditTextView.this.getText().length();
                        if (maxIndex > 0)
                        {
                            PortableUiEditTextView.this.setSelection(Math.min(selectionStart, maxIndex), Math.min(selectionEnd, maxIndex));
                        }
                    }
                }
            }
            });

        // Add a listener so we can respond to 'Done' key presses.
        this.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event)
                {
                boolean bHandled = false;

                if (!m_jsViewDestroyed)
                {
                    boolean bEnterKeyHandled = (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT);
                    // Only the down event of an Enter key qualifies, so one press notifies
                    // JavaScript once. A null event can only pass through the action-id test
                    // above.
                    boolean bReturnKeyHandled = (event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER);

                    if (bEnterKeyHandled || bReturnKeyHandled)
                    {
                        int selectionStart = PortableUiEditTextView.this.getSelectionStart();
                        int selectionEnd = PortableUiEditTextView.this.getSelectionEnd();

                        // The JavaScript result decides whether the action is consumed. False lets
                        // the platform carry out its default, such as moving focus for
                        // IME_ACTION_NEXT.
                        bHandled = getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onReturnKeyInterface);

                        int maxIndex = PortableUiEditTextView.this.getText().length();
                        if (maxIndex > 0)
                        {
                            PortableUiEditTextView.this.setSelection(Math.min(selectionStart, maxIndex), Math.min(selectionEnd, maxIndex));
                        }
                    }
                }

                // Always false after the JavaScript view is destroyed, which leaves every action
                // to the platform.
                return bHandled;
                }
            });
        }

    /**
     * Called before the input method handles a key event. Notifies the JavaScript side when the
     * Back key is pressed, which closes the soft keyboard.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
    // Check if the key event was the Back button.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && (!m_jsViewDestroyed))
        {
            // Send the action
            getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onExplicitKeyboardClose);
        }

        // The Back key is never consumed here, so the keyboard still closes. Only the up event of
        // a press sends the notification.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Platform specific wrapper of {@link View#onTouchEvent}.
     * 
     * @param event The motion event object containing full information about eligible motion event.
     * @return True if the event was handled, false otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
        {
        // Both handlers run for every event, and the proxy sees it first.
        boolean bProxyHandled = m_portableUiViewProxy.onViewTouchEvent(event);

        boolean bSuperHandled = super.onTouchEvent(event);

        return bProxyHandled || bSuperHandled;
        }
    
    /**
     * Invoked with the change in focus occurs on the EditText.
     * 
     * @param focused {@code true} if gained focus, {@code false} if lost focus
     * @see android.view.View#onFocusChanged(boolean, int, android.graphics.Rect)
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
        {
        // Base focus handling runs first, so the view's focus state is current when the JavaScript
        // side is told.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (!m_jsViewDestroyed)
        {
            if (focused)
            {
                getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onFocusInterface);
            }
            else
            {
                getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onBlurInterface);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
        {
        m_portableUiViewProxy.onDrawView(canvas);

        super.onDraw(canvas);
        }

    /**
     * Get the platform UI view proxy for an IPortableUiView instance.
     * 
     * @return The platform UI view proxy for an IPortableUiView instance.
     * @see com.obtenix.android.dgn.IPortableUiView#getPortableUiViewProxy()
     */
    @Override
    public PortableUiViewProxy getPortableUiViewProxy()
        {
        return m_portableUiViewProxy;
        }

    /**
     * Get the Android view that this IPortableUiView implementation wraps.
     * 
     * @return The Android view that this IPortableUiView implementation wraps.
     * @see com.obtenix.android.dgn.IPortableUiView#getView()
     */
    @Override
    public View getView()
        {
        return this;
        }

    /**
     * Null until the first beforeTextChanged call.
     */
    private String m_text;

    /**
     * Set once and never cleared; every JavaScript notification checks it first.
     */
    private boolean m_jsViewDestroyed = false;

    /**
     * Field initializers run after the EditText constructor, in declaration order, and before the
     * constructor body adds the listeners. The proxy must stay above the interface fields that
     * call getPortableUiViewProxy(), or they throw a NullPointerException.
     */
    protected PortableUiEditTextViewProxy m_portableUiViewProxy = new PortableUiEditTextViewProxy( this);

    private int m_onTextChangedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface( "_OnChange");
    private int m_onBlurInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface( "_OnBlur");
    private int m_onFocusInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface( "_OnFocus");
    private int m_onReturnKeyInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface( "_OnReturnKeyPress");
    private int m_onExplicitKeyboardClose = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface( "_OnExplicitKeyboardCloseAndroid");

    /**
     * The JavaScript view that wraps this IPortableUiView instance has been deleted and therefore
     * IPortableUiView callbacks are not possible.
     * 
     * @see com.obtenix.android.dgn.IPortableUiView#onJavaScriptViewDestroyed()
     */
    @Override
    public void onJavaScriptViewDestroyed()
    {
    // The flag is raised first so that any callback arriving during or after the teardown skips
    // the destroyed interfaces.
    m_jsViewDestroyed = true;

    getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onTextChangedInterface);
    getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onBlurInterface);
    getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onFocusInterface);
        getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onReturnKeyInterface);
        getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onExplicitKeyboardClose);
    }

    /**
     * Applies the dimension measured by the view proxy as this view's measured dimension.
     * 
     * @see com.obtenix.android.dgn.IPortableUiView#onViewProxyMeasurement(int, int)
     * @param width The measured width of the View.
     * @param height The measured height of the View.
     */
    @Override
    public void onViewProxyMeasurement(int width, int height)
        {
        this.setMeasuredDimension(width, height);
        }
    
    /**
     * Creates the portableUiView.
     *
     * @param context The context.
     *
     * @return The newly created IPortableUiView;
     */
    public static IPortableUiView createPortableUiView( Context context)
        {
        return new PortableUiEditTextView(context);
        }

    static class PortableUiEditTextViewProxy extends PortableUiTextView.PortableUiTextViewProxy
        {
        /**
         * Initializes a new instance of the {@link PortableUiEditTextViewProxy} class.
         *
         * @param view The platform UI view that the view proxy controls.
         */
        public PortableUiEditTextViewProxy( IPortableUiView view)
            {
            super(view);
            }

        static class ReturnKeyType
        {
        public static final int Default = 0;
        public static final int Go = 1;
        public static final int Search = 2;
        public static final int Send = 3;
        public static final int Next = 4;
        public static final int Done = 5;
        }

        static class KeyboardType
        {
        public static final int Default = 0;
        public static final int Numbers = 1;
        public static final int Email = 2;
        public static final int Url = 3;
        public static final int Decimal = 4;
        public static final int Phone = 5;
        }

        /**
         * One set of input-type bits shared by the setters below. Each setter changes only its own
         * bits and writes the whole value with setInputType, so settings from earlier calls carry
         * over. Starts at 0, with no class bits; until a setter sets a class, the field's own
         * input type is kept under the bits.
         */
        private int m_inputTypeFlags = 0;

        @Override
        public EditText getViewAsEditText()
            {
            return (EditText) this.getView();
            }

        public void View_RequestKeyboardOpen()
            {
                EditText editText = getViewAsEditText();
                editText.requestFocus();
                // showSoftInput only acts on the view that holds input focus, so focus is
                // requested first.
                InputMethodManager mgr =  (InputMethodManager) this.getContext().getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(editText, 0);
            }

        public void View_RequestKeyboardClose()
            {
                EditText editText = getViewAsEditText();
                InputMethodManager imm = (InputMethodManager) this.getContext().getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }

        /**
         * The setters here only ever set this bit and never clear it, so auto-correction stays off
         * once disabled.
         */
        public void View_TextInputViewDisableAutoCorrection()
            {
                m_inputTypeFlags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                EditText editText = getViewAsEditText();
                editText.setInputType((((m_inputTypeFlags & InputType.TYPE_MASK_CLASS) == 0) ? editText.getInputType() : 0) | m_inputTypeFlags);
            }

        public void View_TextInputViewSetSecureTextEntry(boolean secureTextEntry)
            {
                // A number field takes the number password variation: TYPE_CLASS_TEXT added to
                // TYPE_CLASS_NUMBER would make the phone class.
                boolean numberField = (m_inputTypeFlags & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER;
                if(secureTextEntry && numberField)
                    {
                    m_inputTypeFlags |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                    }
                else if(secureTextEntry)
                    {
                    m_inputTypeFlags |= InputType.TYPE_CLASS_TEXT;
                    m_inputTypeFlags |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    }
                else
                    {
                    // Turning secure entry off clears only the password variation; TYPE_CLASS_TEXT
                    // stays set.
                    m_inputTypeFlags &= ~(numberField ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                getViewAsEditText().setInputType(m_inputTypeFlags);
            }

        public void View_TextInputViewSetKeyboardType(int keyboardType)
        {
            // Class and variation bits are cleared first, so switching type leaves none of the old
            // ones behind. Email gives TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, and a
            // later Numbers call leaves only TYPE_CLASS_NUMBER. NO_SUGGESTIONS and PASSWORD bits
            // survive. A value outside 0 to 5 matches no case and leaves no class bit set.
            m_inputTypeFlags &= ~InputType.TYPE_CLASS_TEXT;
            m_inputTypeFlags &= ~InputType.TYPE_CLASS_NUMBER;

            m_inputTypeFlags &= ~InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            m_inputTypeFlags &= ~InputType.TYPE_TEXT_VARIATION_URI;
            m_inputTypeFlags &= ~InputType.TYPE_NUMBER_FLAG_DECIMAL;
            m_inputTypeFlags &= ~InputType.TYPE_CLASS_PHONE;

            switch(keyboardType)
            {
            case KeyboardType.Default:
                m_inputTypeFlags |= InputType.TYPE_CLASS_TEXT;
                break;
            case KeyboardType.Numbers:
                m_inputTypeFlags |= InputType.TYPE_CLASS_NUMBER;
                break;
            case KeyboardType.Email:
                m_inputTypeFlags |= InputType.TYPE_CLASS_TEXT;
                m_inputTypeFlags |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case KeyboardType.Url:
                m_inputTypeFlags |= InputType.TYPE_CLASS_TEXT;
                m_inputTypeFlags |= InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case KeyboardType.Decimal:
                m_inputTypeFlags |= InputType.TYPE_CLASS_NUMBER;
                m_inputTypeFlags |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case KeyboardType.Phone:
                m_inputTypeFlags |= InputType.TYPE_CLASS_PHONE;
                break;
                }
                getViewAsEditText().setInputType(m_inputTypeFlags);
        }

        public void View_TextInputViewSetReturnKeyType(int returnKeyType)
            {
            // IME_NULL is 0, so each |= amounts to plain assignment, and values outside 0 to 5
            // fall back to IME_NULL. The editor action listener counts only DONE and NEXT as a
            // return; Go, Search and Send notify JavaScript only through its key-event test.
            int imeOptions = EditorInfo.IME_NULL;
            switch (returnKeyType)
                {
                case ReturnKeyType.Default:
                    imeOptions = EditorInfo.IME_NULL;
                    break;
                case ReturnKeyType.Go:
                    imeOptions |= EditorInfo.IME_ACTION_GO;
                    break;
                case ReturnKeyType.Search:
                    imeOptions |= EditorInfo.IME_ACTION_SEARCH;
                    break;
                case ReturnKeyType.Send:
                    imeOptions |= EditorInfo.IME_ACTION_SEND;
                    break;
                case ReturnKeyType.Next:
                    imeOptions |= EditorInfo.IME_ACTION_NEXT;
                    break;
                case ReturnKeyType.Done:
                    imeOptions |= EditorInfo.IME_ACTION_DONE;
                    break;
                default:
                    imeOptions = EditorInfo.IME_NULL;
                    break;
                }
            getViewAsEditText().setImeOptions(imeOptions);
            }

        public void View_SetUserInputCharacterLimit(int maxChar)
            {
            // Replaces any existing filters with a single length limit. Text already longer than
            // maxChar is kept; only later edits are held to the limit.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxChar);
            getViewAsEditText().setFilters(FilterArray);
            }
        
        public void View_SetEditable(boolean editable)
            {
              PortableUiEditTextView view = (PortableUiEditTextView)this.getView();
              // Disabling the view blocks focus and input as a whole; there is no separate
              // read-only mode here.
              view.setEnabled(editable);
            }
        
        public void View_SetTextSelectionIndices(int startIndex, int endIndex)
            {
            PortableUiEditTextView view = (PortableUiEditTextView)this.getView();
            // Indices are not clamped here, unlike the restore in the listeners. Values beyond the
            // text length make setSelection throw IndexOutOfBoundsException.
            view.setSelection(startIndex, endIndex);
            }

        @Override
        public void View_SetDisableTouches( boolean disableTouches)
            {
                EditText view = getViewAsEditText();
                if (disableTouches)
                {
                    // A touch listener that returns true consumes every event before onTouchEvent,
                    // while the false one lets events through. Each call replaces the listener
                    // rather than removing it.
                    view.setOnTouchListener(new View.OnTouchListener() 
                    {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) 
                            {
                                return true;
                            }
                    });
                }
                else
                {
                    view.setOnTouchListener(new OnTouchListener() 
                    {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) 
                            {
                                    return false;
                            }
                    });
                }
                super.View_SetDisableTouches(disableTouches);
            }
        }
    }
