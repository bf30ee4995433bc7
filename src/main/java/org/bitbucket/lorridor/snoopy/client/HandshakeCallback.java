/*
 * Listener handed SslSessionInfo after a handshake, with a no-op default.
 */
package org.bitbucket.lorridor.snoopy.client;

public interface HandshakeCallback {
    HandshakeCallback DO_NOTHING_HANDSHAKE_CALLBACK = (sslSessionInfo) -> {
    };

    void onHandshake(SslSessionInfo sslSessionInfo);

}
