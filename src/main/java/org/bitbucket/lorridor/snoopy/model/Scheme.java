package org.bitbucket.lorridor.snoopy.model;

import java.util.Arrays;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Scheme values
 */
public enum Scheme {

    /**
     * forValue matches these values ignoring case and returns the first hit, so they must stay
     * distinct ignoring case. Null, blank or unknown input throws IllegalArgumentException.
     */
    HTTP("http", "Hypertext transport protocol", 80, false),

    HTTPS("https", "Secure hypertext transport protocol", 443, true),

    /**
     * -1 means the scheme has no default port. Callers of port() must check for it before using
     * the result as a port number.
     */
    FILE("file", "Addressing files on local or network file systems", -1, false),

    FTP("ftp", "File transfer protocol", 21, false),

    /**
     * FTPS has the same port as FTP, so port() alone cannot tell them apart; isSecure() does.
     */
    FTPS("ftps", "Secure file transfer protocol", 21, true);

    private final int port;
    private final boolean secure;
    private final String description;
    private final String value;

    /**
     * @param value       scheme value
     * @param description scheme description
     * @param port        scheme default port, default port is -1 for unspecified default port
     * @param secure      whether scheme requires secure data transfer
     */
    Scheme(@NonNull String value, @NonNull String description, int port, boolean secure) {
        // Lombok @NonNull adds null checks, so a null value or description fails when the enum
        // class is initialized.
        this.value = value;
        this.description = description;
        this.port = port;
        this.secure = secure;
    }

    /**
     * The scheme value of the current enum
     *
     * @return scheme value as string
     */
    public String value() {
        return value;
    }

    /**
     * The port number assigned to the current scheme
     *
     * @return the port number assigned to the current scheme
     */
    public int port() {
        return port;
    }

    /**
     * The description of the current scheme
     *
     * @return the description of the current scheme
     */
    public String description() {
        return description;
    }

    /**
     * Whether scheme is secure scheme
     *
     * @return true if scheme is secure scheme, false otherwise
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Returns the matching scheme enum for target scheme string value
     *
     * @param value target scheme value
     * @return scheme enum value
     * @throws IllegalArgumentException in case of invalid scheme value
     * @see #value()
     */
    public static Scheme forValue(String value) {
        // Return the first matching scheme value,
        // otherwise throw exception
        return Optional.ofNullable(value)
                .filter(StringUtils::isNoneBlank)
                .map(it -> Arrays.stream(Scheme.values())
                    .filter(s -> s.value().equalsIgnoreCase(value))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Invalid argument value")))
                .orElseThrow(() -> new IllegalArgumentException("Invalid argument value"));
    }
}
