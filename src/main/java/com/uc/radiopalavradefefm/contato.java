/*
 * Opens ActivityPlayer.UrlContato in the web screen under the title Contato.
 */
package com.uc.radiopalavradefefm;

import android.os.Bundle;

public class contato extends WebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(ActivityPlayer.UrlContato, "Contato");
    }
}
