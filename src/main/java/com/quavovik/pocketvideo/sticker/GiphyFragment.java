/*
 * Hosts a GIF picker screen: a search field, GIF and sticker tabs, and a ViewPager whose pages
 * come from GiphyPagerAdapter with this fragment as their click listener. A search entered with
 * Enter, or passed in the "text" argument, goes to both pages through the pager adapter. Picking a
 * GIF or pressing cancel closes the screen by popping the back stack and reports to the pick
 * listener with a 500 duration, passing null settings on cancel. A "mode" argument of 1 shows the
 * title and hides the tabs.
 */
package com.quavovik.pocketvideo.sticker;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.GIF;
import com.quavovik.pocketvideo.model.GifSettings;
import com.quavovik.pocketvideo.util.Analytics;

public class GiphyFragment extends Fragment implements GifAdapter.OnGifClickListener {

    private GiphyPagerAdapter pagerAdapter;
    private GifPickListener pickListener;
    private EditText searchField;
    private int mode = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_giphy, container, false);

        if (getArguments() != null) {
            mode = getArguments().getInt("mode", 0);
        }

        View title = v.findViewById(R.id.title);
        if (mode == 1) {
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        TextView back = v.findViewById(R.id.cancel);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
                if (pickListener != null) {
                    pickListener.onGifPicked(null, 500);
                }
            }
        });

        searchField = v.findViewById(R.id.search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enter in the field arrives as a trailing newline; the search runs only when the
                // text ends with one.
                if (editable.length() > 0) {
                    CharSequence lastChar = editable.subSequence(editable.length() - 1, editable.length());
                    if (lastChar.toString().equalsIgnoreCase("\n")) {
                        // The newline is stripped, e.g. "cats\n" searches "cats".
                        String term = editable.toString().substring(0, editable.toString().length() - 1);
                        Analytics.getInstance().logGiphySearch(term);
                        // Resetting the text calls afterTextChanged again, but it no longer ends
                        // in a newline, so no second search starts.
                        searchField.setText(term);
                        pagerAdapter.search(term);
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    }
                }
            }
        });

        TabLayout tabs = (TabLayout) v.findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.gifs));
        tabs.addTab(tabs.newTab().setText(R.string.stickers));
        final ViewPager viewPager = (ViewPager) v.findViewById(R.id.wrapper);
        // Passing this makes a GIF or sticker click in either page reach onGifClick.
        this.pagerAdapter = new GiphyPagerAdapter(getChildFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        // Page swipes move the tab indicator, and the tab listener below moves the pager, keeping
        // both in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        if (mode == 1) {
            tabs.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onGifClick(GIF gif) {
        getActivity().getSupportFragmentManager().popBackStack();
        GifSettings gs = new GifSettings(gif);
        if (pickListener != null) {
            pickListener.onGifPicked(gs, 500);
        }
    }

    /**
     * May be set at any time; picks and cancels without a listener only close the screen.
     */
    public void setGifPickListener(GifPickListener listener) {
        this.pickListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle b = getArguments();
        // A "text" argument runs its search each time the fragment starts, after onCreateView has
        // created searchField and pagerAdapter.
        if (b != null) {
            if (b.containsKey("text")) {
                String text = b.getString("text");
                searchField.setText(text);
                pagerAdapter.search(text);
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
        }
    }
}
