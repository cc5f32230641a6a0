/*
 * Splash step that shows a progress dialog while RadioDAO fetches and parses the settings on a
 * background thread, then closes itself and opens the player. The player starts only after
 * pegadados returns, so the static URLs, stream and marquee text are already set, from the server
 * or from fallbacks.
 */
package com.uc.radiopalavradefefm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

public class DialogClass extends Activity {

	private Intent i;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		i = new Intent(this, ActivityPlayer.class);
		new listartask().execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class listartask extends AsyncTask<Void, Void, Void> {
		private RadioDAO dao;
		ProgressDialog dialog;
	
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(DialogClass.this);
			dialog.setMessage("aguarde...processando...");
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			dao = new RadioDAO();
			dao.pegadados();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			DialogClass.this.finish();
			startActivity(i);
		};
	}
}
