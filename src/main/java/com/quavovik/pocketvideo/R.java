package com.quavovik.pocketvideo;

public final class R {

    public static final class drawable {
        public static final int above_shadow = 2131230809;
        public static final int below_shadow = 2131230839;
        public static final int notification_action_background = 2131230996;
        public static final int notification_bg = 2131230997;
        public static final int notification_bg_low = 2131230998;
        public static final int notification_bg_low_normal = 2131230999;
        public static final int notification_bg_low_pressed = 2131231000;
        public static final int notification_bg_normal = 2131231001;
        public static final int notification_bg_normal_pressed = 2131231002;
        public static final int notification_icon_background = 2131231003;
        public static final int notification_template_icon_bg = 2131231004;
        public static final int notification_template_icon_low_bg = 2131231005;
        public static final int notification_tile_bg = 2131231006;
        public static final int notify_panel_notification_icon_bg = 2131231007;
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130968782, 2130968790, 2130968791};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 2130968824, 2130968893, 2130968926, 2130968932};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
        public static final int[] SlidingUpPanelLayout = new int[]{2130969020, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031};
        public static final int SlidingUpPanelLayout_umanoAnchorPoint = 0;
        public static final int SlidingUpPanelLayout_umanoClipPanel = 1;
        public static final int SlidingUpPanelLayout_umanoDragView = 2;
        public static final int SlidingUpPanelLayout_umanoFadeColor = 3;
        public static final int SlidingUpPanelLayout_umanoFlingVelocity = 4;
        public static final int SlidingUpPanelLayout_umanoInitialState = 5;
        public static final int SlidingUpPanelLayout_umanoOverlay = 6;
        public static final int SlidingUpPanelLayout_umanoPanelHeight = 7;
        public static final int SlidingUpPanelLayout_umanoParallaxOffset = 8;
        public static final int SlidingUpPanelLayout_umanoScrollInterpolator = 9;
        public static final int SlidingUpPanelLayout_umanoScrollableView = 10;
        public static final int SlidingUpPanelLayout_umanoShadowHeight = 11;
    }
}
