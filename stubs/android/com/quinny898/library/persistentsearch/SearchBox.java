/*
 * Stand-in for the persistentsearch library's SearchBox, which no registry serves: a search bar
 * with a menu button, a logo that opens the text field when tapped, a mic button and a list of
 * suggestions under it. Its listeners hear menu taps, text changes, searches (the keyboard's
 * search action or a tapped suggestion) and mic taps.
 */
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;

import java.util.ArrayList;

public class SearchBox extends LinearLayout {
    /** The request code that micClick's speech recognition answers with. */
    public static final int VOICE_RECOGNITION_CODE = 1234;

    public interface MenuListener {
        void onMenuClick();
    }

    public interface SearchListener {
        void onSearchOpened();

        void onSearchClosed();

        void onSearchTermChanged();

        void onSearch(String result);

        void onSearchCleared();
    }

    public interface MicListener {
        void onMicClick();
    }

    private final MaterialMenuDrawable menuIcon = new MaterialMenuDrawable(Color.DKGRAY);
    private final TextView logo;
    private final EditText search;
    private final ListView results;
    private final ArrayAdapter<SearchResult> resultsAdapter;
    private MenuListener menuListener;
    private SearchListener searchListener;
    private MicListener micListener;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ImageView menu = new ImageView(context);
        menu.setImageDrawable(menuIcon);
        menu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null) {
                    menuListener.onMenuClick();
                }
            }
        });
        bar.addView(menu);

        logo = new TextView(context);
        logo.setTextColor(Color.DKGRAY);
        logo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });
        bar.addView(logo, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        search = new EditText(context);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setVisibility(GONE);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchListener == null) {
                    return;
                }
                if (s.length() == 0) {
                    searchListener.onSearchCleared();
                }
                searchListener.onSearchTermChanged();
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(getSearchText());
                return true;
            }
        });
        bar.addView(search, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // Here the mic is a plain "Mic" text label, where the library's SearchBox shows a
        // microphone icon; a tap still only reaches the MicListener.
        TextView mic = new TextView(context);
        mic.setText("Mic");
        mic.setTextColor(Color.DKGRAY);
        mic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (micListener != null) {
                    micListener.onMicClick();
                }
            }
        });
        bar.addView(mic);

        resultsAdapter = new ArrayAdapter<SearchResult>(context, android.R.layout.simple_list_item_1);
        results = new ListView(context);
        results.setAdapter(resultsAdapter);
        results.setVisibility(GONE);
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String title = resultsAdapter.getItem(position).title;
                setSearchString(title);
                search(title);
            }
        });
        addView(results, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLogoText(String text) {
        logo.setText(text);
    }

    public void setMenuListener(MenuListener listener) {
        menuListener = listener;
    }

    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    public void setOnMicClickListener(MicListener listener) {
        micListener = listener;
    }

    public MaterialMenuDrawable getMenuIcon() {
        return menuIcon;
    }

    /**
     * Starts speech recognition; the activity gets the phrases in onActivityResult under
     * VOICE_RECOGNITION_CODE.
     */
    public void micClick(Activity activity) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        activity.startActivityForResult(intent, VOICE_RECOGNITION_CODE);
    }

    /**
     * Opens the box with the best of the recognised phrases (the recogniser lists them best
     * first) as its text.
     */
    public void populateEditText(ArrayList<String> matches) {
        openSearch();
        setSearchString(matches.get(0));
    }

    public void setSearchString(String text) {
        search.setText(text);
        search.setSelection(search.getText().length());
    }

    public String getSearchText() {
        return search.getText().toString();
    }

    private void openSearch() {
        if (search.getVisibility() == VISIBLE) {
            return;
        }
        logo.setVisibility(GONE);
        search.setVisibility(VISIBLE);
        search.requestFocus();
        if (searchListener != null) {
            searchListener.onSearchOpened();
        }
    }

    public void closeSearch() {
        clearSearchable();
        search.setVisibility(GONE);
        logo.setVisibility(VISIBLE);
        if (searchListener != null) {
            searchListener.onSearchClosed();
        }
    }

    private void search(String text) {
        if (searchListener != null) {
            searchListener.onSearch(text);
        }
    }

    public void clearSearchable() {
        resultsAdapter.clear();
        results.setVisibility(GONE);
    }

    public void addSearchable(SearchResult result) {
        resultsAdapter.add(result);
        results.setVisibility(VISIBLE);
    }
}
