/*
 * Starts the SOAP server script and tinyproxy once per class as child processes. Each test then
 * sends executeWSMethod calls through its own Start and checks the encoded results: response
 * bodies, fault text, status codes, refused connections, proxy credentials and argument errors.
 */
package ixvetix.blueant.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WebService calls against the stand-in SOAP server (stubs/SoapServer.java) and tinyproxy, both started here. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
  static final String WS = "https://localhost:18443/ws";
  /**
   * Nothing started here listens on this port, so connections to it are refused.
   */
  static final String CLOSED = "https://localhost:18444/ws";
  /**
   * The body contains Envelope, so the server answers with a LoginResponse rather than a fault.
   */
  static final String LOGIN = "<soap:Envelope><LoginRequestParameter>anna</LoginRequestParameter></soap:Envelope>";
  static Process server;
  static Process proxy;

  /**
   * Polls the port every 100 ms, at most 300 times (about 30 seconds), and returns the process
   * once a connection succeeds.
   */
  static Process start(int port, String... command) throws Exception {
    Process process = new ProcessBuilder(command).inheritIO().start();
    for (int i = 0; i < 300; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        return process;
      } catch (java.io.IOException notYet) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException(command[0] + " did not listen on " + port);
  }

  @BeforeClass
  public static void startServers() throws Exception {
    // Runs the server as a single-file Java source on this JVM; its relative paths need the
    // project root as the working directory.
    server = start(18443, System.getProperty("java.home") + "/bin/java", "stubs/SoapServer.java", "18443");
    Path target = Paths.get("target").toAbsolutePath();
    // The proxy accepts only user app with password secret, and its pid and log files go under
    // target.
    Path conf = Files.writeString(target.resolve("tinyproxy.conf"), "Port 18888\nListen 127.0.0.1\nBasicAuth app secret\n"
        + "PidFile \"" + target.resolve("tinyproxy.pid") + "\"\nLogFile \"" + target.resolve("tinyproxy.log") + "\"\n");
    // The -d flag keeps tinyproxy in the foreground, so destroy in stopServers reaches it.
    proxy = start(18888, "tinyproxy", "-d", "-c", conf.toString());
  }

  @AfterClass
  public static void stopServers() {
    server.destroy();
    proxy.destroy();
  }

  /**
   * Builds the six arguments: the URL, the body quoted as JSON, the certificate file Start wrote,
   * its password, a proxy object or literal null, and the method name.
   */
  static String call(Start app, String url, String body, String proxy, String method) throws Exception {
    return app.exec("WebService", "executeWSMethod", "[\"" + url + "\"," + JSONObject.quote(body)
        + ",\"client.p12\",\"changeit\"," + proxy + ",\"" + method + "\"]");
  }

  static String proxy(String user, String pass) {
    return "{\"url\":\"localhost\",\"port\":18888,\"user\":\"" + user + "\",\"pass\":\"" + pass + "\"}";
  }

  @Test
  public void callReturnsResponseFaultTextOrStatus() throws Exception {
    Start app = new Start();
    String response = call(app, WS, LOGIN, "null", "Login");
    assertTrue(response, response.contains(" S01 WebService1 s<soap:Envelope"));
    assertTrue(response, response.contains("<LoginResponse><request>&lt;soap:Envelope&gt;&lt;LoginRequestParameter&gt;anna"));
    assertTrue(response, response.contains("<client>CN=Mobile Client</client>"));
    // A body without Envelope gets a 500 with a SOAP fault, and the fault string comes back as the
    // failure text.
    assertTrue(call(app, WS, "plain text", "null", "Login").endsWith(" F09 WebService2 sNot a SOAP envelope"));
    // A wrong path gets a plain 404 with no fault, so only the status is reported.
    assertTrue(call(app, "https://localhost:18443/other", LOGIN, "null", "Login").endsWith(" F09 WebService3 sERROR_404"));
  }

  @Test
  public void connectionFailures() throws Exception {
    Start app = new Start();
    assertTrue(call(app, CLOSED, LOGIN, "null", "Login").endsWith(" F09 WebService1 sCONNECTION_PROBLEM"));
    // tinyproxy's 500 page for a plain http target it can't reach has no SOAP fault. The failure above
    // dropped the client, so this call builds one with the proxy; an empty body leaves tinyproxy
    // nothing unread, which would reset the connection before the page is read.
    assertEquals("26 F09 WebService2 sERROR_500",
        call(app, "http://localhost:18444/ws", "", proxy("app", "secret"), "Login"));
  }

  @Test
  public void proxyWithBasicCredentials() throws Exception {
    Start app = new Start();
    String response = call(app, WS, LOGIN, proxy("app", "secret"), "Login");
    assertTrue(response, response.contains(" S01 WebService1 s") && response.contains("<LoginResponse>"));
    // With a wrong proxy password the call fails with ERROR_401 instead of reaching the server.
    assertTrue(call(app, WS, LOGIN, proxy("app", "wrong"), "Login").endsWith(" F09 WebService2 sERROR_401"));
  }

  @Test
  public void missingArgumentsAndUnknownActionsAreReported() throws Exception {
    Start app = new Start();
    // With no arguments the plugin fails with a JSON error; 27 counts the characters after it.
    assertEquals("27 F08 WebService1 sJSON error", app.exec("WebService", "executeWSMethod", "[]"));
    // The arguments are complete, so the failure comes from the unknown action name alone.
    assertEquals("31 F07 WebService2 sInvalid action", app.exec("WebService", "send",
        "[\"" + WS + "\",\"\",\"client.p12\",\"changeit\",null,\"Login\"]"));
  }
}
