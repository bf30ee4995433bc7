package org.bitbucket.lorridor.snoopy.util;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.bitbucket.lorridor.snoopy.client.bootstrap.Connection;

/**
 * Releases connections and buffers.
 */
public class IOUtils {

    /**
     * Hands the connection back to its pool
     *
     * @param connection connection, may be null
     * @return true if a connection was released
     */
    public static boolean release(Connection connection) {
        if (Objects.isNull(connection)) {
            return false;
        }
        connection.release();
        return true;
    }

    /**
     * Releases the buffer
     *
     * @param buffer buffer, may be null
     * @return true if the buffer was released
     */
    public static boolean release(ByteBuf buffer) {
        return Objects.nonNull(buffer) && buffer.refCnt() > 0 && ReferenceCountUtil.release(buffer);
    }

    private IOUtils() {
        throw new AssertionError("IOUtils cannot be instantiated");
    }
}
