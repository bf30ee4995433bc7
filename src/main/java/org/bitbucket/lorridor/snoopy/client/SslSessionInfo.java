package org.bitbucket.lorridor.snoopy.client;

import java.security.cert.Certificate;

import lombok.Builder;
import lombok.Getter;

/**
 * Details of an established TLS session, handed to a {@link HandshakeCallback}.
 */
@Getter
@Builder
public class SslSessionInfo {
    private final Certificate[] certificates;
    private final String cipherSuite;
    private final String host;
    private final int port;
    private final String protocol;
}
