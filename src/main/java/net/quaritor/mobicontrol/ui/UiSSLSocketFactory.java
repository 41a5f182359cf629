/*
 * An Apache HTTP client SocketFactory whose sockets come from the given SSLContext. connectSocket
 * takes the socket the client passes in, or a new one from createSocket. It optionally binds it
 * locally, connects with the params' connection timeout and sets the read timeout. It then
 * completes the TLS handshake and checks the host name against the certificate with the platform's
 * default verifier. Only a socket that passes is returned.
 */
package net.quaritor.mobicontrol.ui;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTPS sockets for the app catalog client, made from the agent's SSL context for the catalog
 * host (its trusted root certificates); the server's name must match its certificate.
 */
public class UiSSLSocketFactory implements SocketFactory {
    private final SSLContext sslContext;

    public UiSSLSocketFactory(final SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket connectSocket(final Socket sock, final String host, final int port, final InetAddress localAddress,
                                int localPort, final HttpParams params) throws IOException {
        // The cast requires a passed-in socket to be an SSLSocket, such as one from createSocket;
        // any other type throws ClassCastException.
        final SSLSocket socket = (SSLSocket) (sock != null ? sock : createSocket());
        // Binding happens only when a local address or a positive port is given. A negative port
        // becomes 0, meaning any free port.
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
        }
        socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        // The explicit handshake makes the session and the peer certificate available before the
        // host name check.
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
            // The socket is closed before throwing, so a rejected connection is not left open.
            socket.close();
            throw new SSLException("The certificate of " + host + " does not match its name");
        }
        return socket;
    }

    @Override
    public boolean isSecure(final Socket sock) {
        // Every socket made here is an SSL socket, so this is always true.
        return true;
    }
}
