/*
 * A preference row that inflates a custom share layout and fills its icon and title according to
 * type. On each bind it finds both views by id, then decodes a Facebook or Twitter bitmap and sets
 * the matching string. For Mail it clears both the icon and the title.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavovik.pocketvideo.PocketVideoApplication;
import com.quavovik.pocketvideo.R;

public class SharePreference extends Preference {
    public enum SharePreferenceType {
        Facebook,
        Twitter,
        Mail
    }
    Context context;
    /**
     * Rows show Facebook unless the type is set.
     */
    public SharePreferenceType type = SharePreferenceType.Facebook;
    ImageView iconView;
    TextView titleView;

    public SharePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.setLayoutResource(R.layout.share_preference);
    }

    protected void onBindView(View view) {
        super.onBindView(view);
        iconView = (ImageView)view.findViewById(R.id.fb_pref_icon);
        titleView = (TextView)view.findViewById(R.id.fb_pref_title);

        if(type == SharePreferenceType.Facebook) {
        	// The bitmap is decoded with application resources on every bind, while the title
        	// strings come from the constructor's context.
        	Resources res = PocketVideoApplication.getContext().getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.img_sharefb);
            iconView.setImageBitmap(bitmap);
            titleView.setText(context.getResources().getString(R.string.post_to_your_facebook_wall));
        } else if(type == SharePreferenceType.Twitter) {
            Resources res = PocketVideoApplication.getContext().getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.img_sharetwitter);
            iconView.setImageBitmap(bitmap);
            titleView.setText(context.getResources().getString(R.string.tweet_about_unda));
        } else {
            // Mail and any other type leave both the icon and the title empty.
            iconView.setImageBitmap(null);
            titleView.setText(null);
        }
    }
}
