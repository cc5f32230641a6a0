/*
 * Opens ActivityPlayer's site address through WebviewActivity's loadUrl, passing the app-name
 * string resource.
 */
package com.uc.radiopalavradefefm;

import android.os.Bundle;

public class site extends WebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(ActivityPlayer.UrlSite, getResources().getString(R.string.app_name));
    }
}
