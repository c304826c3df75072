package com.mirino.gamecenter;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that shows the game center page; activity_main inflates it as appCenterView.
 */
public class GameCenterWebView extends WebView {

    public GameCenterWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
