/*
 * Posts SOAP XML over HTTPS with a client certificate, optionally through a proxy. One HttpClient
 * is kept in a static field and shared by all instances. The first sendRequest after it becomes
 * null builds it from that instance's certificate, password and proxy. Later instances reuse it,
 * whatever their own settings, until clearHttpClient resets it. HTTP error statuses come back as
 * exceptions whose message is the SOAP fault text or ERROR_ followed by the status.
 */
package ixvetix.blueant.mobile.plugins;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cordova.CordovaInterface;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WsClientHelper {
  private String url;
  private CordovaInterface context;
  private String certPath;
  private String certPassword;
  private JSONObject proxySettings;
  
  /**
   * Null means the next sendRequest must build a new client. It is set only in sendRequest and
   * reset only by clearHttpClient.
   */
  private static HttpClient httpClient = null;
  
  public static void clearHttpClient() {
	  httpClient = null;
  }
  
	public WsClientHelper(String url, CordovaInterface context, String certPath, String certPassword, JSONObject proxySettings) {
		this.url = url;
		this.context = context;
		this.certPath = certPath;
		this.certPassword = certPassword;
		this.proxySettings = proxySettings;
	}
	
	public String sendRequest(String xml, String method) throws Exception {
		if (httpClient == null) {
			httpClient = createHttpClient();
			// The proxy is applied only when the settings hold a non-empty url. The port defaults
			// to 8080, and credentials are added only for a non-empty user.
			if (this.proxySettings != null && this.proxySettings.optString("url").equals("") == false) {
				String proxyUrl = this.proxySettings.optString("url");
				int proxyPort = this.proxySettings.optInt("port", 8080);
				String proxyUser = this.proxySettings.optString("user");
				String proxyPassword = this.proxySettings.optString("pass");
					// Use proxy
			    HttpHost proxy = new HttpHost(proxyUrl, proxyPort);
			    httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			    
			    if (proxyUser.equals("") == false) {
			    	System.out.println("credentials...");
			    	// Set credentials
				    ((DefaultHttpClient) httpClient).getCredentialsProvider().setCredentials(new AuthScope(proxyUrl, proxyPort),
				        new UsernamePasswordCredentials(proxyUser, proxyPassword));
			    }
			}
		}
		HttpPost httpPost = new HttpPost(this.url);
		httpPost.setEntity(new StringEntity(xml, "UTF-8"));
		// A null method falls back to the Login action name.
		httpPost.addHeader("SOAPAction", "http://soap-api.example/"+( method == null ? "Login" : method) );
		// retry counts attempts only for NullPointerException. Starting at 2, one repeat is made
		// and the second failure is rethrown.
		int retry = 2;
		while (true) {
			HttpResponse resp;
			try {
				System.out.println("Executing request...");
				resp = httpClient.execute(httpPost);
				int code = resp.getStatusLine().getStatusCode();
			    // A 5xx without a faultstring is reported as ERROR_ and its status, as a 4xx is.
			    if (code >= 500) {
			    	// check if soap fault in response
			    	System.out.println("CODE "+code);
			    	String content = EntityUtils.toString(resp.getEntity());
			    	if (content.contains("faultstring")) {
				    	// 13 is the length of the opening tag, so the substring starts at the
				    	// fault text. For example, <faultstring>Bad login</faultstring> yields
				    	// "Bad login".
				    	String faultString = content.substring(content.indexOf("<faultstring>") + 13);				    	
				    	faultString = faultString.substring(0, faultString.indexOf("</faultstring>"));
				    	throw new Exception(faultString);
			    	}
			    	throw new Exception("ERROR_"+code);
			    } 
			    else if (code >= 400) {
			    	System.out.println(EntityUtils.toString(resp.getEntity(), "UTF-8"));
			    	throw new Exception("ERROR_"+code);
			    }
			} catch (IOException e) {
				httpPost.abort();
				e.printStackTrace();
				throw new ClientProtocolException("CONNECTION_PROBLEM");
			} catch (NullPointerException npe) {
				if (--retry == 0) {
					httpPost.abort();
					throw npe;
				}
				continue;
			}
			// Reached only when the status is below 400; the body is decoded as UTF-8.
			return EntityUtils.toString(resp.getEntity(), "UTF-8");
		} 
	}
  
	/**
	 * Loads the PKCS#12 file from the app's private files directory and uses it for client
	 * authentication. The same password unlocks both the store and its key.
	 */
	private HttpClient createHttpClient() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("pkcs12");
		FileInputStream instream = this.context.getActivity().openFileInput(this.certPath);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		SSLContext sc = SSLContext.getInstance("TLS");
		keyStore.load(instream, this.certPassword.toCharArray());
		kmf.init(keyStore, this.certPassword.toCharArray());			
    // Only the first key manager from the factory is given to the TLS context.
    KeyManager keyManager = kmf.getKeyManagers()[0];
    KeyManager[] keyManagers = new KeyManager[1];
    keyManagers[0] = keyManager;
		
    sc.init(keyManagers, this.defaultTrustManagers(), new SecureRandom());
    SSLSocketFactory socketFactory = new MySSLSocketFactory(sc, "");
    HttpClient client = new DefaultHttpClient();
    SchemeRegistry sr = new SchemeRegistry();
    // https on port 443; http, on port 80, serves the connection to a proxy.
    ClientConnectionManager ccm = new ThreadSafeClientConnManager(client.getParams(), sr);
    sr.register(new Scheme("https", socketFactory, 443));
    sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    // 10000 ms applies both to connecting and to waiting for data on the socket.
    int timeoutConnection = 10000;
    HttpParams params = client.getParams();
    HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
    HttpConnectionParams.setSoTimeout(params, timeoutConnection);
    // The returned client uses the scheme registry through ccm and the timeout params. The first
    // DefaultHttpClient only supplies those params.
    return new DefaultHttpClient(ccm, params);
	}
	
	private TrustManager[] defaultTrustManagers() {
	  // Trust managers of the platform's default trust store, validating the server certificate chain
	  try {
	    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    tmf.init((KeyStore) null);
	    return tmf.getTrustManagers();
	  } catch (GeneralSecurityException e) {
	    // A failure here is wrapped as an unchecked exception, which sendRequest's callers still
	    // catch as an Exception.
	    throw new IllegalStateException(e);
	  }
	}
}
