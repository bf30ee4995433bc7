/*
 * Builds the Netty pipeline for an HTTP/1.1 client connection from settings fixed at build time.
 * initialize puts TLS handlers at the head of the pipeline when the URI's scheme is secure.
 * installHandlers adds a traffic counter at the head, then appends a read-timeout handler, the
 * HTTP codec and the inbound and outbound Snoopy handlers. uninstallHandlers removes those five by
 * the same names.
 */
package org.bitbucket.lorridor.snoopy.client.http;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.OpenSsl;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import lombok.Builder;

import org.bitbucket.lorridor.snoopy.client.ChannelInitializer;
import org.bitbucket.lorridor.snoopy.client.handlers.SnoopyInboundMessageHandler;
import org.bitbucket.lorridor.snoopy.client.handlers.SnoopyInboundMessageTimeoutHandler;
import org.bitbucket.lorridor.snoopy.client.handlers.SnoopyInboundTrafficHandler;
import org.bitbucket.lorridor.snoopy.client.handlers.SnoopySslHandler;
import org.bitbucket.lorridor.snoopy.client.http.handlers.SnoopyHttpRequestOutboundHandler;
import org.bitbucket.lorridor.snoopy.model.Scheme;

public class SnoopyHttp11ChannelInitializer implements ChannelInitializer {
    /**
     * Pipeline names must be unique, so a second installHandlers without uninstallHandlers in
     * between makes Netty reject the repeated name with IllegalArgumentException.
     */
    protected static final String SNOOPY_RESPONSE_HANDLER        = "snoopy-response-handler";
    protected static final String SNOOPY_REQUEST_HANDLER         = "snoopy-request-handler";
    protected static final String SNOOPY_SSL_HANDLER             = "snoopy-ssl-handler";
    protected static final String HTTP_HANDLER                   = "http-handler";
    protected static final String SSL_HANDLER                    = "ssl-handler";
    protected static final String PROTOCOL_NEGOTIATION_HANDLER   = "protocol-handler";
    protected static final String READ_TIMEOUT_HANDLER           = "read-timeout-handler";
    protected static final String TRAFFIC_COUNTER                = "traffic-handler";

    private final long           readTimeOut;
    private final TimeUnit       readTimeOutUnit;
    private final long           idleTime;
    private final TimeUnit       idleTimeUnit;
    private final int            maxInitialLineSize;
    private final int            maxChunkSize;
    private final int            maxHeaderSize;
    private final boolean        failOnMissingResponse;
    private final boolean        validateHeaders;
    private final long           trafficCheckInterval;
    private final TimeUnit       trafficCheckIntervalUnit;
    /**
     * When true, TLS accepts any server certificate; when false the default trust store decides.
     */
    private final boolean        insecure;

    /**
     * Lombok's builder leaves unset fields at Java defaults: an unset timeout is 0 with a null
     * unit, and insecure is false. No value is checked here.
     */
    @Builder
    protected SnoopyHttp11ChannelInitializer(long readTimeOut, TimeUnit readTimeOutUnit, long idleTime, TimeUnit idleTimeUnit, int maxInitialLineSize
            , int maxHeaderSize, int maxChunkSize, boolean failOnMissingResponse, boolean validateHeaders, long trafficCheckInterval
            , TimeUnit trafficCheckIntervalUnit, boolean insecure) {
        this.readTimeOut              = readTimeOut;
        this.readTimeOutUnit          = readTimeOutUnit;
        this.idleTime                 = idleTime;
        this.idleTimeUnit             = idleTimeUnit;
        this.maxInitialLineSize       = maxInitialLineSize;
        this.maxChunkSize             = maxChunkSize;
        this.maxHeaderSize            = maxHeaderSize;
        this.failOnMissingResponse    = failOnMissingResponse;
        this.validateHeaders          = validateHeaders;
        this.trafficCheckInterval     = trafficCheckInterval;
        this.trafficCheckIntervalUnit = trafficCheckIntervalUnit;
        this.insecure                 = insecure;
    }

    @Override
    public void initialize(URI uri, Channel channel) {
        try {
            Scheme scheme = Scheme.forValue(uri.getScheme());
            // A URI without a port reads as -1 and falls back to the scheme's own port; a URI with
            // port 8443 keeps 8443.
            int    port   = uri.getPort() == -1 ? scheme.port() : uri.getPort();

            // Plain schemes add nothing here. Secure ones use OpenSSL when available, else the JDK
            // engine, and advertise only http/1.1 through ALPN. If no protocol matches, the
            // handshake goes on without one, and a server choice outside the list is accepted.
            if (scheme.isSecure()) {
                //Secure channel
                SslContext sslContext = SslContextBuilder.forClient()
                        .sslProvider(OpenSsl.isAvailable() ? SslProvider.OPENSSL : SslProvider.JDK)
                        .trustManager(insecure ? InsecureTrustManagerFactory.INSTANCE : null)
                        .applicationProtocolConfig(new ApplicationProtocolConfig(
                                ApplicationProtocolConfig.Protocol.ALPN,
                                ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                                ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT, "http/1.1"))
                        .build();
                // Both go in at the head, so the later addFirst puts the SslHandler before
                // SnoopySslHandler, which then sees decrypted data.
                channel.pipeline().addFirst(SNOOPY_SSL_HANDLER, new SnoopySslHandler<>());
                // Host and port give the engine its peer identity, which it can use for server
                // name indication.
                SslHandler sslHandler = sslContext.newHandler(channel.alloc(), uri.getHost(), port);
                channel.pipeline().addFirst(SSL_HANDLER, sslHandler);
            }
        } catch (Exception exc) {
            // build throws the checked SSLException, so every failure is rethrown unchecked.
            throw new IllegalStateException(exc);
        }
    }

    @Override
    public void installHandlers(Channel channel) {
        // Added at the head, so if initialize ran first on a secure channel it sits before the
        // SslHandler and counts the encrypted bytes.
        channel.pipeline().addFirst(TRAFFIC_COUNTER, SnoopyInboundTrafficHandler.builder()
                                                                                .checkInterval(trafficCheckInterval)
                                                                                .checkIntervalUnit(trafficCheckIntervalUnit)
                                                                                .build());
        // The following four are appended in order behind any handlers already present. Inbound
        // data flows head to tail, so responses are decoded by the codec before they reach the
        // response handler.
        channel.pipeline().addLast(READ_TIMEOUT_HANDLER, SnoopyInboundMessageTimeoutHandler.builder()
                                                                                           .readTimeout(readTimeOut)
                                                                                           .readTimeoutUnit(readTimeOutUnit)
                                                                                           .idleTime(idleTime)
                                                                                           .idleTimeUnit(idleTimeUnit)
                                                                                           .build());
        // The codec takes header size before chunk size. failOnMissingResponse makes it raise an
        // error if the channel closes while responses are still owed.
        channel.pipeline().addLast(HTTP_HANDLER, new HttpClientCodec(maxInitialLineSize, maxHeaderSize, maxChunkSize, failOnMissingResponse
                , validateHeaders));
        channel.pipeline().addLast(SNOOPY_RESPONSE_HANDLER, new SnoopyInboundMessageHandler<>(HttpObject.class));
        // Outbound writes travel tail to head, so this handler's output passes through the codec
        // encoder and then TLS.
        channel.pipeline().addLast(SNOOPY_REQUEST_HANDLER, new SnoopyHttpRequestOutboundHandler());
    }

    @Override
    public void uninstallHandlers(Channel channel) {
        // Netty throws NoSuchElementException for a missing name, so this needs a prior
        // installHandlers; the SSL handlers from initialize stay in place.
        channel.pipeline().remove(TRAFFIC_COUNTER);
        channel.pipeline().remove(READ_TIMEOUT_HANDLER);
        channel.pipeline().remove(HTTP_HANDLER);
        channel.pipeline().remove(SNOOPY_RESPONSE_HANDLER);
        channel.pipeline().remove(SNOOPY_REQUEST_HANDLER);
    }

    /**
     * Nothing to release, since the SslContext is built anew in each initialize call and not kept.
     */
    @Override
    public void shutdown() {
        //to be overridden
    }
}
