/*
 * Shows the channels held in the host activity's channels list, labelled by index 1 of each raw
 * ArrayList entry. The fragment reuses the category row layout. A tap passes the row position to
 * activity.selectChannel, and back pops the fragment back stack. The public activity field must be
 * set before onCreateView, because the adapter and the click handler both dereference it.
 */
package com.quavovik.pocketvideo.share;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.util.DensityUtils;

import java.util.ArrayList;

public class ChannelFragment extends Fragment {
    private ListView list;

    public ShareActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cchan_list, container, false);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(R.string.cchan_select_channel);

        (view.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        list = (ListView) view.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position maps one-to-one onto activity.channels, since the adapter shows
                // that list unfiltered.
                activity.selectChannel(position);
            }
        });

        ChannelAdapter adapter = new ChannelAdapter(getActivity());
        list.setAdapter(adapter);

        // Initialises DensityUtils with the host activity on each view creation.
        DensityUtils.init(getActivity());

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private class ChannelAdapter extends ArrayAdapter<ArrayList> {
        private Context context;

        public ChannelAdapter(Context context) {
            // Wraps activity.channels directly, so the list follows that collection's size.
            super(context, R.layout.cchan_category_row, activity.channels);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                view = inflater.inflate(R.layout.cchan_category_row, parent, false);
            }

            // Index 1 of each channel entry supplies the visible name.
            ArrayList category = activity.channels.get(position);

            TextView text = (TextView) view.findViewById(R.id.name);
            text.setText((CharSequence)category.get(1));

            return view;
        }
    }
}
