/*
 * Loads the station settings by fetching the XML at ActivityPlayer.url and reading its first
 * string element. The facebook, twitter, stream, site, contato and widget values are copied into
 * static fields of ActivityPlayer and RadioService. When the response does not parse into a
 * document, those fields get the offline defaults from ActivityPlayer instead. DialogClass calls
 * it from doInBackground.
 */
package com.uc.radiopalavradefefm;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RadioDAO {
	
	private String resposta;
	NodeList nl;
	HttpConnection hc = new HttpConnection();

	public void pegadados() {

		resposta = HttpConnection.getSetDataWeb(ActivityPlayer.url, "");

		Document doc = HttpConnection.getDomElement(resposta);
		if (doc != null) {
			Element e = (Element) doc.getElementsByTagName("string").item(0);
			ActivityPlayer.UrlFacebook = hc.getValue(e, "facebook");
			ActivityPlayer.UrlTwitter = hc.getValue(e, "twitter");
			RadioService.url = hc.getValue(e, "stream");
			ActivityPlayer.UrlSite = hc.getValue(e, "site");
			ActivityPlayer.UrlContato = hc.getValue(e, "contato");
			ActivityPlayer.MsgRolando = hc.getValue(e, "widget");

		} else {
			ActivityPlayer.MsgRolando = ActivityPlayer.msgrola;
			RadioService.url = ActivityPlayer.stream_off;
			ActivityPlayer.UrlFacebook = ActivityPlayer.site_off;
			ActivityPlayer.UrlTwitter = ActivityPlayer.site_off;
			ActivityPlayer.UrlSite = ActivityPlayer.site_off;
			ActivityPlayer.UrlContato = ActivityPlayer.site_off;
			
		}
	}
	
}
