/*
 * Stand-in for PersistentSearch's SearchBox (com.quinny898.library.persistentsearch), which no
 * registry serves. Written from the calls SearchActivity makes: a working search bar built from
 * plain views, namely a menu button, an EditText, a clear button, a microphone button (shown once
 * voice recognition is enabled and the device has a recognizer) and, below them, the list of
 * suggestions (SearchResult) that the caller adds. Typing, the keyboard's search key, a tap on a
 * suggestion and the clear and menu buttons each reach the caller's listeners.
 */
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SearchBox extends LinearLayout {

    /** Request code of the voice recognizer; the activity's onActivityResult receives it. */
    public static final int VOICE_RECOGNITION_CODE = 1234;

    public interface MenuListener {
        void onMenuClick();
    }

    public interface SearchListener {
        void onSearchOpened();

        void onSearchClosed();

        void onSearchTermChanged(String term);

        void onSearch(String searchTerm);

        void onResultClick(SearchResult result);

        void onSearchCleared();
    }

    /** Suggestions added since the term last changed; callers may add from any thread. */
    private final List<SearchResult> mSearchables = new ArrayList<SearchResult>();

    private EditText mEditText;
    private ImageButton mMicButton;
    private ImageButton mClearButton;
    private ListView mResultList;
    private ArrayAdapter<SearchResult> mResultAdapter;

    private MenuListener mMenuListener;
    private SearchListener mSearchListener;
    private Activity mVoiceActivity;
    private boolean mSearchOpen = false;
    /** True while the text is set by the box itself, so no term-changed call is made. */
    private boolean mQuiet = false;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);

        ImageButton menuButton = newButton(context, android.R.drawable.ic_menu_revert, "Menu");
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setHint("Search");
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mClearButton = newButton(context, android.R.drawable.ic_menu_close_clear_cancel, "Clear");
        mClearButton.setVisibility(GONE);
        mMicButton = newButton(context, android.R.drawable.ic_btn_speak_now, "Voice search");
        mMicButton.setVisibility(GONE);

        bar.addView(menuButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(mEditText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(mClearButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(mMicButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mResultAdapter = new ResultAdapter(context);
        mResultList = new ListView(context);
        mResultList.setAdapter(mResultAdapter);
        mResultList.setVisibility(GONE);
        addView(mResultList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuListener != null) {
                    mMenuListener.onMenuClick();
                }
            }
        });

        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing is a term change to "" as well, so the caller can offer its defaults.
                mEditText.setText("");
                if (mSearchListener != null) {
                    mSearchListener.onSearchCleared();
                }
            }
        });

        mMicButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceRecognition();
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                if (mQuiet) {
                    return;
                }
                // Suggestions belong to a term, so a new term starts an empty set.
                synchronized (mSearchables) {
                    mSearchables.clear();
                }
                if (mSearchListener != null) {
                    mSearchListener.onSearchTermChanged(s.toString());
                }
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enterKey) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        search();
                    }
                    return true;
                }
                return false;
            }
        });

        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !mSearchOpen) {
                    openSearch(false);
                }
            }
        });

        mEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSearchOpen) {
                    openSearch(false);
                }
            }
        });

        mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResult result = mResultAdapter.getItem(position);
                setTextQuietly(result.title);
                closeSearch();
                if (mSearchListener != null) {
                    mSearchListener.onResultClick(result);
                }
            }
        });
    }

    private static ImageButton newButton(Context context, int icon, String description) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(description);
        return button;
    }

    public void setMenuListener(MenuListener listener) {
        mMenuListener = listener;
    }

    public void setSearchListener(SearchListener listener) {
        mSearchListener = listener;
    }

    /**
     * Shows the microphone button when the device has a speech recognizer. Its result comes back
     * to the activity's onActivityResult with VOICE_RECOGNITION_CODE and
     * RecognizerIntent.EXTRA_RESULTS.
     */
    public void enableVoiceRecognition(Activity activity) {
        mVoiceActivity = activity;
        boolean available = activity.getPackageManager()
                .queryIntentActivities(newVoiceIntent(), 0).size() > 0;
        mMicButton.setVisibility(available ? VISIBLE : GONE);
    }

    private Intent newVoiceIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");
        return intent;
    }

    private void startVoiceRecognition() {
        if (mVoiceActivity == null) {
            return;
        }
        try {
            mVoiceActivity.startActivityForResult(newVoiceIntent(), VOICE_RECOGNITION_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "Voice search is not available.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a suggestion for the current term. It is shown by the next openSearch. Safe to call
     * from a background thread.
     */
    public void addSearchable(SearchResult result) {
        synchronized (mSearchables) {
            mSearchables.add(result);
        }
    }

    /**
     * Opens the box with the suggestions added so far, and with the keyboard when asked.
     */
    public void openSearch(boolean openKeyboard) {
        List<SearchResult> snapshot;
        synchronized (mSearchables) {
            snapshot = new ArrayList<SearchResult>(mSearchables);
        }
        mResultAdapter.clear();
        mResultAdapter.addAll(snapshot);
        mResultList.setVisibility(snapshot.isEmpty() ? GONE : VISIBLE);
        boolean wasOpen = mSearchOpen;
        mSearchOpen = true;
        if (openKeyboard) {
            mEditText.requestFocus();
            mEditText.setSelection(mEditText.getText().length());
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        if (!wasOpen && mSearchListener != null) {
            mSearchListener.onSearchOpened();
        }
    }

    /**
     * Shows a term as already searched: the text is set without a term-changed call, and the
     * suggestions stay closed.
     */
    public void preSearch(String term) {
        setTextQuietly(term);
        mResultList.setVisibility(GONE);
        mSearchOpen = false;
    }

    /**
     * Puts text into the box as if typed (for example a voice result), so the listener hears the
     * new term.
     */
    public void populateEditText(String text) {
        mEditText.setText(text);
        mEditText.setSelection(mEditText.getText().length());
    }

    private void search() {
        String term = mEditText.getText().toString().trim();
        if (term.length() == 0) {
            return;
        }
        closeSearch();
        if (mSearchListener != null) {
            mSearchListener.onSearch(term);
        }
    }

    private void closeSearch() {
        mResultList.setVisibility(GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        if (mSearchOpen) {
            mSearchOpen = false;
            if (mSearchListener != null) {
                mSearchListener.onSearchClosed();
            }
        }
    }

    private void setTextQuietly(String text) {
        mQuiet = true;
        mEditText.setText(text);
        mEditText.setSelection(mEditText.getText().length());
        mQuiet = false;
    }

    /** One suggestion row: the title with its icon on the left. */
    private static class ResultAdapter extends ArrayAdapter<SearchResult> {

        private final int mIconSize;

        ResultAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, new ArrayList<SearchResult>());
            mIconSize = (int) (24 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) super.getView(position, convertView, parent);
            Drawable icon = getItem(position).icon;
            if (icon != null) {
                icon.setBounds(0, 0, mIconSize, mIconSize);
            }
            row.setCompoundDrawables(icon, null, null, null);
            row.setCompoundDrawablePadding(mIconSize / 2);
            return row;
        }
    }
}
