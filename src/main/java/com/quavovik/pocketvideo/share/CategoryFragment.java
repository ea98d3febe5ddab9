/*
 * Shows the categories held in the host activity's categories list, labelled by index 1 of each
 * raw ArrayList entry. A tap passes the row position straight to activity.selectCategory, and back
 * pops the fragment back stack. The public activity field must be assigned before onCreateView,
 * because both the adapter and the click handler dereference it.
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

public class CategoryFragment extends Fragment {
    private ListView list;

    public ShareActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cchan_list, container, false);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(R.string.cchan_select_category);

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
                // The position is passed unchanged, so it indexes activity.categories in the same
                // order the rows are shown.
                activity.selectCategory(position);
            }
        });

        CategoryAdapter adapter = new CategoryAdapter(getActivity());
        list.setAdapter(adapter);

        // Initialises DensityUtils with the host activity each time the view is created, after the
        // adapter is attached.
        DensityUtils.init(getActivity());

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private class CategoryAdapter extends ArrayAdapter<ArrayList> {
        private Context context;

        public CategoryAdapter(Context context) {
            // Wraps activity.categories directly, so the row count is that list's size.
            super(context, R.layout.cchan_category_row, activity.categories);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                view = inflater.inflate(R.layout.cchan_category_row, parent, false);
            }

            // The label is taken from index 1 of the entry; index 0 is not read here.
            ArrayList category = activity.categories.get(position);

            TextView text = (TextView) view.findViewById(R.id.name);
            text.setText((CharSequence)category.get(1));

            return view;
        }
    }
}
