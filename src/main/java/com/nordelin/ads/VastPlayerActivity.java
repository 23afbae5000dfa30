/*
 * Hosts a fullscreen activity with no title bar that plays one VAST ad from a configuration passed
 * in its launch intent. onCreate reads the intent extras and may adjust the configuration. It then
 * builds a VastPlayerManager, which relays player events and listens for finish requests, and
 * places an AdView driven by that manager in a black frame. onDestroy has the manager unregister
 * its receiver.
 */
package com.nordelin.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.nordelin.ads.tiny.TinyAdConfiguration;

public class VastPlayerActivity extends Activity {

    private AdView mPlayer;
    private VastPlayerManager mVastPlayerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        TinyAdConfiguration adConfiguration = (TinyAdConfiguration) intent.getSerializableExtra("AD_CONFIGURATION");
        // Defaults to -1 when the launching intent carries no identifier, and the manager then
        // broadcasts with that value.
        long adManagerBroadcastIdentifier = intent.getLongExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", -1);
        boolean playMoreEnabled = intent.getBooleanExtra("PLAY_MORE", false);

        // Play-more mode changes this configuration object to non-fullscreen with sound on before
        // the manager and AdView are built from it, so both see the changed values.
        if (playMoreEnabled) {
            adConfiguration.getVastAd().setFullscreenEnabled(false);
            adConfiguration.getPlacementInfo().setSoundEnabled(true);
        }

        FrameLayout mainFrame = new FrameLayout(this);
        mainFrame.setBackgroundColor(Color.BLACK);

        setContentView(mainFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mVastPlayerManager = new VastPlayerManager(this, adConfiguration, adManagerBroadcastIdentifier);
        mPlayer = new AdView(mVastPlayerManager, this);
        mainFrame.addView(mPlayer);
    }

    @Override
    protected void onDestroy (){
        mVastPlayerManager.destroy();
        super.onDestroy();
    }
}
