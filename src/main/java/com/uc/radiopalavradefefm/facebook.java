/*
 * Opens ActivityPlayer's Facebook address through WebviewActivity's loadUrl, passing the text
 * "Facebook".
 */
package com.uc.radiopalavradefefm;

import android.os.Bundle;

public class facebook extends WebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(ActivityPlayer.UrlFacebook, "Facebook");
    }
}
