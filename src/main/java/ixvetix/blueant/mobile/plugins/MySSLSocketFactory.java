package ixvetix.blueant.mobile.plugins;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Socket factory for the https scheme whose sockets come from the given SSLContext, so its client
 * key and trust managers serve each connection, tunnels through a proxy included. The second
 * argument, an empty string at the only caller, is not used.
 */
public class MySSLSocketFactory extends SSLSocketFactory {
  /**
   * The context must already be initialised, or getSocketFactory throws IllegalStateException.
   */
  public MySSLSocketFactory(SSLContext context, String unused) {
    super(context.getSocketFactory());
  }
}
