/*
 * Stand-in for the app's SOAP web service, which can't be had here: a small HTTPS server on
 * 127.0.0.1 that requires a client certificate. Run from the project's root:
 *   java stubs/SoapServer.java PORT
 * A POSTed SOAP envelope to /ws is answered with <METHODResponse> (METHOD from the SOAPAction header)
 * carrying the request back and the client certificate's subject; a body that is no SOAP envelope
 * gets HTTP 500 with a SOAP fault; any other path 404.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class SoapServer {
  static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>";

  public static void main(String[] args) throws Exception {
    char[] pass = "changeit".toCharArray();
    KeyStore store = KeyStore.getInstance("pkcs12");
    store.load(new FileInputStream("stubs/server.p12"), pass);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, pass);
    // the store's trusted entry is the app's client certificate
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(store);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
      @Override
      public void configure(HttpsParameters params) {
        SSLParameters tls = getSSLContext().getDefaultSSLParameters();
        tls.setNeedClientAuth(true);
        params.setSSLParameters(tls);
      }
    });
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction"));
      String method = action.substring(action.lastIndexOf('/') + 1);
      X509Certificate client = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
      int code = 200;
      String answer;
      if (!exchange.getRequestURI().getPath().equals("/ws")) {
        code = 404;
        answer = "Not found";
      } else if (!body.contains("Envelope")) {
        code = 500;
        answer = String.format(ENVELOPE, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Not a SOAP envelope</faultstring></soap:Fault>");
      } else {
        answer = String.format(ENVELOPE, "<" + method + "Response><request>" + escape(body) + "</request><client>"
            + escape(client.getSubjectX500Principal().getName()) + "</client></" + method + "Response>");
      }
      byte[] out = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      exchange.sendResponseHeaders(code, out.length);
      exchange.getResponseBody().write(out);
      exchange.close();
    });
    server.start();
    System.out.println("SOAP stand-in listening on https://127.0.0.1:" + args[0] + "/ws");
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
