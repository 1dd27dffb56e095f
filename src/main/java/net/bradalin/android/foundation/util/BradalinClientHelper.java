package net.bradalin.android.foundation.util;

import net.bradalin.android.foundation.app.ABradalinApp;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.restlet.Client;
import org.restlet.ext.httpclient.HttpClientHelper;

public class BradalinClientHelper extends HttpClientHelper {

	public BradalinClientHelper(Client client) {
		super(client);
	}

	@Override
	protected void configure(SchemeRegistry schemeRegistry) {
		// HTTPS connections use the app-wide socket factory from ABradalinApp on port 443, while
		// plain HTTP keeps the default factory on port 80.
		schemeRegistry.register(new Scheme("https", ABradalinApp.getSSLSocketFactory(), 443));
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	}

}
