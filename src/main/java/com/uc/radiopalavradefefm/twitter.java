/*
 * Opens ActivityPlayer's Twitter address through WebviewActivity's loadUrl, passing the text
 * "Twitter".
 */
package com.uc.radiopalavradefefm;

import android.os.Bundle;

public class twitter extends WebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(ActivityPlayer.UrlTwitter, "Twitter");
    }
}
