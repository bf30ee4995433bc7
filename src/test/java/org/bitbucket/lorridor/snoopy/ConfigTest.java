/*
 * Checks SnoopyConfig's builder rules and the Scheme and Protocol lookups with plain assertions
 * and no server. Each test builds a fresh config and reads it back through getters, so a changed
 * default or clamping rule in the builder shows up here as a failed equality.
 */
package org.bitbucket.lorridor.snoopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;

import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.client.bootstrap.ConnectionPoolMode;
import org.bitbucket.lorridor.snoopy.model.Protocol;
import org.bitbucket.lorridor.snoopy.model.Scheme;
import org.junit.jupiter.api.Test;

/**
 * Job 1's rules: SnoopyConfig's defaults and idle cap; and Scheme and Protocol lookups (job 19).
 */
class ConfigTest {

    @Test
    void defaultsApplyToUnsetSettings() {
        // The defaults for host connections, idle connections and worker threads follow the
        // machine's processor count, so the expected value is read at run time instead of being
        // written as a constant.
        int processors = Runtime.getRuntime().availableProcessors();
        SnoopyConfig config = SnoopyConfig.defaults();
        assertEquals(processors, config.getMaximumHostConnections());
        assertEquals(processors, config.getMaximumHostIdleConnections());
        assertEquals(processors, config.getWorkerExecutorThreads());
        assertEquals(10, config.getMaximumConnectionIdleDuration());
        assertEquals(TimeUnit.MINUTES, config.getMaximumConnectionIdleDurationUnit());
        // Timeouts are compared in milliseconds, so the default may be stored in any unit as long
        // as it amounts to ten seconds.
        assertEquals(TimeUnit.SECONDS.toMillis(10), config.getConnectionTimeoutUnit().toMillis(config.getConnectionTimeout()));
        assertEquals(TimeUnit.SECONDS.toMillis(10), config.getReadTimeoutUnit().toMillis(config.getReadTimeout()));
        assertEquals(TimeUnit.SECONDS.toMillis(10), config.getWriteTimeoutUnit().toMillis(config.getWriteTimeout()));
        assertEquals(5, config.getIdleTimeout());
        assertEquals(TimeUnit.SECONDS, config.getIdleTimeoutUnit());
        assertEquals(8192, config.getSendBufferSize());
        assertEquals(8192, config.getReceiveBufferSize());
        assertEquals(8192, config.getWriteBufferLowWaterMark());
        assertEquals(32768, config.getWriteBufferHighWaterMark());
        assertEquals(ConnectionPoolMode.FIXED, config.getConnectionPoolMode());
        assertNull(config.getConnectionPoolStatsListener());
        // An empty builder must produce a config equal to defaults(), which shows that equals
        // compares the values and not the object identity.
        assertEquals(config, SnoopyConfig.builder().build());
        // Configs that differ in a timeout, its unit or the pool mode are not equal.
        assertNotEquals(config, SnoopyConfig.builder().readTimeout(10000).readTimeoutUnit(TimeUnit.MICROSECONDS).build());
        // The hash must also differ when only the pool mode changes, here from FIXED to CACHED.
        assertNotEquals(config.hashCode(), SnoopyConfig.builder().cachedConnectionPool().build().hashCode());
    }

    @Test
    void givenSettingsKeepTheirValuesAndPairs() {
        // Builds with an idle-connection maximum of 0 and an idle duration of 30 with no unit; the
        // assertions below show how the builder repairs both.
        SnoopyConfig config = SnoopyConfig.builder().maximumHostConnections(3).maximumHostIdleConnections(0)
                .maximumConnectionIdleDuration(30).readTimeout(4).readTimeoutUnit(TimeUnit.SECONDS)
                .idleTimeout(1500).idleTimeoutUnit(TimeUnit.MILLISECONDS).cachedConnectionPool().build();
        assertEquals(3, config.getMaximumHostConnections());
        // An idle-connection maximum of 0 is raised to the host-connection maximum, which is 3
        // here.
        assertEquals(3, config.getMaximumHostIdleConnections());
        // A duration with no unit is replaced as a pair.
        assertEquals(10, config.getMaximumConnectionIdleDuration());
        assertEquals(TimeUnit.MINUTES, config.getMaximumConnectionIdleDurationUnit());
        // 1500 ms is below half of the 4-second read timeout (2000 ms), so the idle timeout and
        // its unit are kept as given.
        assertEquals(1500, config.getIdleTimeout());
        assertEquals(TimeUnit.MILLISECONDS, config.getIdleTimeoutUnit());
        assertEquals(ConnectionPoolMode.CACHED, config.getConnectionPoolMode());
    }

    @Test
    void idleTimeoutIsCappedAtHalfTheReadTimeout() {
        SnoopyConfig config = SnoopyConfig.builder().readTimeout(5).readTimeoutUnit(TimeUnit.SECONDS)
                .idleTimeout(3).idleTimeoutUnit(TimeUnit.SECONDS).build();
        // Half of the 5-second read timeout is 2.5 s, and the result is 2 in seconds, so the
        // capped half is rounded down.
        assertEquals(2, config.getIdleTimeout());
        assertEquals(TimeUnit.SECONDS, config.getIdleTimeoutUnit());
    }

    @Test
    void schemeAndProtocolLookups() {
        // The lookup ignores case: "HTTPS" and "https" both resolve to the same constant.
        assertEquals(Scheme.HTTPS, Scheme.forValue("HTTPS"));
        assertEquals(443, Scheme.forValue("https").port());
        // A scheme with no default port reports -1.
        assertEquals(-1, Scheme.forValue("file").port());
        // Blank and unknown names throw IllegalArgumentException instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> Scheme.forValue(" "));
        assertThrows(IllegalArgumentException.class, () -> Scheme.forValue("gopher"));
        // Protocol tokens also resolve case-insensitively, as "H2" shows.
        assertEquals(Protocol.HTTP2, Protocol.forValue("H2"));
        assertEquals(Protocol.HTTP11, Protocol.forValue("http/1.1"));
        // A null name is rejected with IllegalArgumentException, and so is an unsupported protocol
        // such as "http/3".
        assertThrows(IllegalArgumentException.class, () -> Protocol.forValue(null));
        assertThrows(IllegalArgumentException.class, () -> Protocol.forValue("http/3"));
    }
}
