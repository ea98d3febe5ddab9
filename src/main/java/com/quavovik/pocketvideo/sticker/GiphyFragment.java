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

    private StickerPagerAdapter2 pagerAdapter;
    private GifPickListener pickListener;
    private EditText searchField;
    private int mode = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_giphy, container, false);

        if (i() != null) {
            mode = i().getInt("mode", 0);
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
                m().f().c();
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
                if (editable.length() > 0) {
                    CharSequence lastChar = editable.subSequence(editable.length() - 1, editable.length());
                    if (lastChar.toString().equalsIgnoreCase("\n")) {
                        String term = editable.toString().substring(0, editable.toString().length() - 1);
                        Analytics.getInstance().logGiphySearch(term);
                        searchField.setText(term);
                        pagerAdapter.search(term);
                        InputMethodManager imm = (InputMethodManager)m().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    }
                }
            }
        });

        TabLayout tabs = (TabLayout) v.findViewById(R.id.tabs);
        tabs.a(tabs.a().c(R.string.gifs));
        tabs.a(tabs.a().c(R.string.stickers));
        final ViewPager viewPager = (ViewPager) v.findViewById(R.id.wrapper);
        this.pagerAdapter = new StickerPagerAdapter2(m().f(), this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.a(new TabLayout.f(tabs));
        tabs.setOnTabSelectedListener(new TabLayout.b() {
            @Override
            public void a(TabLayout.e tab) {
                viewPager.setCurrentItem(tab.c());
            }

            @Override
            public void b(TabLayout.e tab) {

            }

            @Override
            public void c(TabLayout.e tab) {

            }
        });

        if (mode == 1) {
            tabs.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public void onGifClick(GIF gif) {
        m().f().c();
        GifSettings gs = new GifSettings(gif);
        if (pickListener != null) {
            pickListener.onGifPicked(gs, 500);
        }
    }

    public void setGifPickListener(GifPickListener listener) {
        this.pickListener = listener;
    }

    @Override
    public void e() {
        super.e();
        Bundle b = i();
        if (b != null) {
            if (b.containsKey("text")) {
                String text = b.getString("text");
                searchField.setText(text);
                pagerAdapter.search(text);
                InputMethodManager imm = (InputMethodManager)m().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
        }
    }
}
