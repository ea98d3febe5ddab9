/*
 * Builds the home screen: it starts the AppLovin and MoPub ad SDKs, initializes the tutorial
 * manager, wires the toolbar and settings button, and shows ProjectsFragment in R.id.wrapper. An
 * AppLovin banner is created in code and added to R.id.ad_container. The MoPub banner is looked up
 * and loaded only from the SDK initialization callback, which is why onDestroy checks it for null.
 */
package com.quavovik.pocketvideo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubView;
import com.quavovik.pocketvideo.projects.ProjectsFragment;
import com.quavovik.pocketvideo.setting.SettingsActivity;
import com.quavovik.pocketvideo.share.UploadQueue;
import com.quavovik.pocketvideo.util.TutorialManager;
import com.quavovik.pocketvideo.view.PushableImageView;

public class MainActivity extends AppCompatActivity {

  private MoPubView topAdView;
  private PushableImageView settingsButton;
  private Toolbar toolbar;
  private AppLovinAdView bannerAdView;



  /**
   * The callback fills topAdView, so the field stays null until MoPub initialization finishes.
   */
  private SdkInitializationListener createSdkInitListener() {
    return new SdkInitializationListener() {
      @Override public void onInitializationFinished() {
        topAdView = (MoPubView) findViewById(R.id.topAdview);
        topAdView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
        topAdView.loadAd();
      }
    };
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    AppLovinSdk.initializeSdk(this);
    SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID").build();
    MoPub.initializeSdk(this, sdkConfiguration, createSdkInitListener());


    TutorialManager.getInstance().init(this);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    settingsButton = (PushableImageView) findViewById(R.id.setting_btn);
    settingsButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
      }

    });

    // Called only for its side effect; the returned queue is not kept.
    UploadQueue.getInstance();

    getSupportFragmentManager().beginTransaction()
        .replace(R.id.wrapper, new ProjectsFragment())
        .commit();

    // The banner fills the container's width, and its height is the banner size in dp converted to
    // pixels for this screen.
    bannerAdView = new AppLovinAdView( AppLovinAdSize.BANNER, this );
    FrameLayout layout = (FrameLayout) findViewById(R.id.ad_container);
    layout.addView( bannerAdView );

    FrameLayout.LayoutParams adViewLayoutParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        AppLovinSdkUtils.dpToPx( this, AppLovinAdSize.BANNER.getHeight() )
    );

    bannerAdView.setLayoutParams( adViewLayoutParams );
    bannerAdView.loadNextAd();
  }

  @Override
  protected void onDestroy() {
    // The ad view only exists once the ad SDK has finished initializing
    if (topAdView != null) {
      topAdView.destroy();
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }




}
