package org.bitbucket.lorridor.snoopy.model;

import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Protocol values
 */
public enum Protocol {

    /**
     * forValue compares these strings ignoring case and takes the first match, so they must stay
     * distinct ignoring case.
     */
    HTTP2("h2"),

    HTTP11("http/1.1"),

    HTTP1("http/1.0"),

    SPDY31("spdy/3.1"),

    SPDY3("spdy/3"),

    SPDY2("spdy/2"),

    SPDY1("spdy/1"),

    FTP("ftp");

    private final String value;

    /**
     * @param value string value
     */
    Protocol(String value) {
        this.value = value;
    }

    /**
     * Returns protocol value
     *
     * @return protocol value
     */
    public String value() {
        return value;
    }

    /**
     * Resolves the protocol for matching string value
     *
     * @param value target value
     * @return resolved protocol
     * @throws IllegalArgumentException if not matching protocol found
     */
    public static Protocol forValue(String value) {
        // Null and blank input fail with the same IllegalArgumentException as an unknown value.
        // "H2" resolves to HTTP2.
        return Optional.ofNullable(value)
                .filter(StringUtils::isNoneBlank)
                .map(it -> Arrays.stream(Protocol.values())
                    .filter(protocol -> protocol.value().equalsIgnoreCase(value))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Invalid protocol value")))
                .orElseThrow(() -> new IllegalArgumentException("Invalid protocol value"));
    }
}
