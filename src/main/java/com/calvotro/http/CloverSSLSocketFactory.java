package com.calvotro.http;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

public class CloverSSLSocketFactory extends SSLSocketFactory {

  private static final String STRONG_CIPHER1 = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";
  private static final String STRONG_CIPHER2 = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";

  private static final String STRONG_PROTO1 = "TLSv1.2";
  private static final String STRONG_PROTO2 = "TLSv1";

  private static final String WEAK_PROTO_SSLV3 = "SSLv3";

  private static final String[] STRONG_CIPHERS1 = {STRONG_CIPHER1};
  private static final String[] STRONG_CIPHERS2 = {STRONG_CIPHER2};

  private static final String[] STRONG_PROTOS1 = {STRONG_PROTO1};
  private static final String[] STRONG_PROTOS2 = {STRONG_PROTO2};

  public CloverSSLSocketFactory(final KeyStore keyStore, final String password,
                                final KeyStore trustStore)
      throws NoSuchAlgorithmException,
      KeyManagementException, KeyStoreException, UnrecoverableKeyException {
    // Passes no random source and no host name resolver to the parent.
    super("TLS", keyStore, password, trustStore, null, null);
    // Use a strict hostname verifier.
    this.setHostnameVerifier(STRICT_HOSTNAME_VERIFIER);
  }

  @Override
  public Socket createSocket() throws IOException {
    // Limits each new socket to one protocol and one cipher suite. isSecure later rejects a
    // session that did not end up with a matching pair.
    final SSLSocket sslSocket = (SSLSocket) super.createSocket();
    final List<String> supportedProtocols = Arrays.asList(sslSocket.getSupportedProtocols());

    // On a Clover C100 that does not offer SSLv3, every supported protocol is enabled. Elsewhere
    // TLSv1.2 is used when offered, otherwise TLSv1.
    if ("Clover".equals(Build.MANUFACTURER) &&
        "C100".equals(Build.MODEL) &&
        !supportedProtocols.contains(WEAK_PROTO_SSLV3)) {
      sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
    } else if (supportedProtocols.contains(STRONG_PROTO1)) {
      sslSocket.setEnabledProtocols(STRONG_PROTOS1);
    } else {
      sslSocket.setEnabledProtocols(STRONG_PROTOS2);
    }
    final List<String> supportedCiphers = Arrays.asList(sslSocket.getSupportedCipherSuites());
    // Prefers the GCM suite, otherwise the CBC suite. Both contain ECDHE_RSA_WITH_AES_256, which
    // isSecure checks for.
    if (supportedCiphers.contains(STRONG_CIPHER1)) {
      sslSocket.setEnabledCipherSuites(STRONG_CIPHERS1);
    } else {
      sslSocket.setEnabledCipherSuites(STRONG_CIPHERS2);
    }
    return sslSocket;
  }

  /**
   * Layers TLS over the given (e.g. proxy-tunnelled) socket, after setting the host name on the
   * socket's address so the TLS layer sees it.
   */
  @Override
  public Socket createSocket(final Socket socket, final String host, final int port, final boolean
      autoClose) throws IOException {
    injectHostname(socket, host);
    return super.createSocket(socket, host, port, autoClose);
  }

  @Override
  public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
                              int localPort, org.apache.http.params.HttpParams params)
      throws IOException {
    // setHostname is looked up by reflection because SSLSocket declares no such method. When the
    // socket class lacks it, the error is only logged and the connection proceeds without SNI.
    if (sock instanceof SSLSocket) {
      try {
        Method setHostnameMethod = sock.getClass().getMethod("setHostname", String.class);
        setHostnameMethod.invoke(sock, host);
        Log.d("clover", "SNI enabled");
      } catch (Exception ex) {
        Log.d("clover", "SNI not usable...", ex);
      }
    }
    return super.connectSocket(sock, host, port, localAddress, localPort, params);
  }

  /**
   * Writes the private hostName field of the socket's InetAddress so that later lookups see the
   * requested host. Any failure is logged and otherwise ignored.
   */
  private void injectHostname(final Socket socket, final String host) {
    try {
      final Field field = InetAddress.class.getDeclaredField("hostName");
      field.setAccessible(true);
      field.set(socket.getInetAddress(), host);
    } catch (final Exception ex) {
      Log.d("clover", "injectHostname had exception: " + ex.toString());
    }
  }

  // Validate that we are using a strong enough cipher and protocol,
  // regardless of what the server asked for or the bugs in the system stack
  //
  // This ensures that socket.isSecure always validate the strength of connection, since in
  // all too many systems a weaker cipher or protocol may be accepted unless we explicitly
  // set them above and then validate here that what was negotiated remains strong.
  @Override
  public boolean isSecure(final Socket socket) {
    // Both tests are substring matches. Any suite containing ECDHE_RSA_WITH_AES_256 passes, and so
    // does any protocol name containing TLSv1, such as TLSv1.2.
    if (super.isSecure(socket)) {
      final SSLSession session = ((SSLSocket) socket).getSession();
      if (session.getCipherSuite().contains("ECDHE_RSA_WITH_AES_256") && session.getProtocol()
          .contains("TLSv1")) {
        return true;
      } else {
        Log.e("clover", "Cipher or protocol not strong enough: " + session.getCipherSuite() + " "
            + session.getProtocol());
        return false;
      }
    } else {
      return false;
    }
  }
}
