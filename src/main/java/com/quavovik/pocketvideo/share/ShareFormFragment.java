/*
 * Collects the share form: title, description, comma-separated tags, a category, an optional
 * channel and optional shop details. The category and channel fields ask the activity to load
 * their lists, and only on success open the matching picker fragment. The chosen IDs and labels
 * live on the activity, not in this fragment. Submit validates the form, builds a string map into
 * activity.videoFile.mMetaInfo, and then either opens a sign-in page in the browser when no auth
 * token exists or calls activity.uploadVideo. The text fields survive recreation through the
 * saved-instance Bundle.
 */
package com.quavovik.pocketvideo.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.util.DensityUtils;

import java.util.HashMap;
import java.util.Locale;

public class ShareFormFragment extends Fragment {
    private EditText titleInput;
    private EditText descriptionInput;
    private TextView categoryView;
    private TextView channelView;
    private EditText tagsInput;
    private EditText shopNameInput;
    private EditText shopUrlInput;
    private EditText shopAddressInput;
    private EditText shopPhoneInput;

    public ShareActivity activity;

    /**
     * Reads the label from the activity, so it shows whatever channel the picker last selected.
     */
    private void updateChannelName() {
        String name = activity.getChannelLabel();
        channelView.setText(name);
    }

    /**
     * The picker opens only when the load callback reports success. On failure nothing is shown.
     */
    private void chooseChannel() {
        activity.loadChannels(new ShareActivity.ListCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    activity.showChannelFragment();
                }
            }
        });
    }

    /**
     * Checks run in order (title, then description, then category), and only the first failure is
     * shown. An error of -1 means no error.
     */
    private void submit() {
        int error = -1;

        String title = titleInput.getText().toString();
        if (title == null || title.isEmpty()) {
            error = R.string.cchan_error_title;
        } else {
            String desc = descriptionInput.getText().toString();
            if (desc == null || desc.isEmpty()) {
                error = R.string.cchan_error_description;
            } else if (activity.selectedCategoryId == -1) {
                error = R.string.cchan_error_select_category;
            } else {
                // For example, "a , b,c" becomes ["a","b","c"]. An empty field gives one empty
                // string, so tag1 is still put as "".
                String[] tags = tagsInput.getText().toString().split("\\s*,\\s*");
                HashMap<String, String> meta = new HashMap<String, String>();

                // Every submission carries a fixed movid value of "2".
                meta.put("movid", "2");
                meta.put("title", title);
                meta.put("cateid", String.valueOf(activity.selectedCategoryId));

                // The channel is sent only for a positive ID. Zero or a negative ID leaves
                // channelid out.
                if (activity.selectedChannelId > 0) {
                    meta.put("channelid", String.valueOf(activity.selectedChannelId));
                }

                // At most five tags are kept. Seven tags fill tag1 through tag5, and the last two
                // are dropped.
                if (tags != null && tags.length > 0) {
                    meta.put("tag1", tags[0]);
                }

                if (tags != null && tags.length > 1) {
                    meta.put("tag2", tags[1]);
                }

                if (tags != null && tags.length > 2) {
                    meta.put("tag3", tags[2]);
                }

                if (tags != null && tags.length > 3) {
                    meta.put("tag4", tags[3]);
                }

                if (tags != null && tags.length > 4) {
                    meta.put("tag5", tags[4]);
                }

                meta.put("maintext", desc);

                // 店舗情報
                String shopName = shopNameInput.getText().toString();
                // Each shop field is optional and is added only when it is non-empty.
                if (shopName != null && !shopName.isEmpty()) {
                    meta.put("shopname", shopName);
                }

                String shopUrl = shopUrlInput.getText().toString();
                if (shopUrl != null && !shopUrl.isEmpty()) {
                    meta.put("shopurl", shopUrl);
                }

                String shopAddress = shopAddressInput.getText().toString();
                if (shopAddress != null && !shopAddress.isEmpty()) {
                    meta.put("shopaddress", shopAddress);
                }

                String shopPhone = shopPhoneInput.getText().toString();
                if (shopPhone != null && !shopPhone.isEmpty()) {
                    meta.put("shoptel", shopPhone);
                }

                // The metadata is stored before the token check, so it stays on videoFile even
                // when the user is sent away to sign in.
                activity.videoFile.mMetaInfo = meta;

                // Without a token the user has to sign in on the web first
                String selfieToken = DensityUtils.getAuthToken();
                // With no token, the browser opens a URL built by DensityUtils.serverUrl and
                // nothing is uploaded. The user must press share again afterwards.
                if (selfieToken == null || selfieToken.isEmpty()) {
                    this.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(DensityUtils.serverUrl("https://www.cchan.tv/ccauth/selfie"))));
                    return;
                }

                activity.uploadVideo();

                // Returning here skips the error dialog below after a valid submission.
                return;
            }
        }

        if (error != -1) {
            showError(error);
        }
    }

    private void updateCategoryName() {
        String name = activity.getCategoryLabel();
        categoryView.setText(name);
    }

    private void chooseCategory() {
        activity.loadCategories(new ShareActivity.ListCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    activity.showCategoryFragment();
                }
            }
        });
    }

    /**
     * Shows the message with an OK button whose handler does nothing, so the dialog only
     * dismisses.
     */
    private void showError(int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(resId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cchan, container, false);

        titleInput = (EditText)view.findViewById(R.id.title);
        descriptionInput = (EditText)view.findViewById(R.id.description);
        tagsInput = (EditText)view.findViewById(R.id.tags);
        categoryView = (TextView)view.findViewById(R.id.category);
        channelView = (TextView)view.findViewById(R.id.channel);

        shopNameInput = (EditText)view.findViewById(R.id.shop_name);
        shopUrlInput = (EditText)view.findViewById(R.id.shop_url);
        shopAddressInput = (EditText)view.findViewById(R.id.shop_address);
        shopPhoneInput = (EditText)view.findViewById(R.id.shop_phone);

        LinearLayout categoryBtn = (LinearLayout)view.findViewById(R.id.category_field);
        categoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCategory();
            }
        });

        LinearLayout channelBtn = (LinearLayout)view.findViewById(R.id.channel_field);
        channelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseChannel();
            }
        });

        Button submitBtn = (Button)view.findViewById(R.id.share);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // The labels are refreshed on every view creation, so they show the activity's selection
        // when returning from a picker.
        updateCategoryName();
        updateChannelName();

        String locale = Locale.getDefault().toString();
        // The channel field is shown only when the default locale string starts with "ja". For
        // example, "ja_JP" shows it and "en_US" hides it.
        if (!locale.startsWith("ja")) {
            channelBtn.setVisibility(View.GONE);
        }

        // Only the text fields are restored here. The category and channel selection come from the
        // activity through the label updates above.
        if (savedInstanceState != null) {
            titleInput.setText(savedInstanceState.getString("mTitleView"));
            descriptionInput.setText(savedInstanceState.getString("mDescriptionView"));
            tagsInput.setText(savedInstanceState.getString("mTagsView"));

            shopNameInput.setText(savedInstanceState.getString("mShopNameView"));
            shopUrlInput.setText(savedInstanceState.getString("mShopUrlView"));
            shopAddressInput.setText(savedInstanceState.getString("mShopAddressView"));
            shopPhoneInput.setText(savedInstanceState.getString("mShopPhoneView"));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("CChanFragment", "onSaveInstanceState()");

        // These keys must match the ones read back in onCreateView.
        outState.putString("mTitleView", titleInput.getText().toString());
        outState.putString("mDescriptionView", descriptionInput.getText().toString());
        outState.putString("mTagsView", tagsInput.getText().toString());

        outState.putString("mShopNameView", shopNameInput.getText().toString());
        outState.putString("mShopUrlView", shopUrlInput.getText().toString());
        outState.putString("mShopAddressView", shopAddressInput.getText().toString());
        outState.putString("mShopPhoneView", shopPhoneInput.getText().toString());
    }
}
