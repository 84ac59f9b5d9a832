package com.peldelin.u71403p135068;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the module screens. A module builds its screen in create()
 * and frees what it holds in destroy().
 */
public class AppBuilderModule extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so a module can set its content view in create().
        create();
    }

    @Override
    protected void onDestroy() {
        // destroy() runs before the base activity tears down.
        destroy();
        super.onDestroy();
    }

    public void create() {
    }

    public void destroy() {
    }

    /**
     * Tells whether an ad banner takes part of the screen height.
     * This app has no ad service.
     */
    public boolean hasAdView() {
        return false;
    }
}
