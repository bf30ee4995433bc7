/*
 * Holds the client's tuning values for connection pooling, worker threads, timeouts, socket
 * buffers, write-buffer water marks, TCP no-delay, the insecure flag and the pool mode. The
 * constructor resolves every raw value: zero, negative or null inputs become defaults, and the
 * idle timeout is capped at half the read timeout. SnoopyConfigBuilder only collects raw values
 * and hands them to that constructor in one positional call. As a result, defaults() yields a
 * fully defaulted config. The Lombok setters write fields directly, so values set through them
 * skip that resolution.
 */
package org.bitbucket.lorridor.snoopy.client;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.bitbucket.lorridor.snoopy.client.bootstrap.ConnectionPoolMode;
import org.bitbucket.lorridor.snoopy.client.bootstrap.ConnectionPoolStatsListener;
import org.bitbucket.lorridor.snoopy.util.ByteUnit;

/**
 * The generated setters assign fields as given, with none of the defaults or clamping the
 * constructor applies.
 */
@Getter
@Setter
public class SnoopyConfig {
	private int maximumHostConnections;
	private int workerExecutorThreads;
	private int maximumHostIdleConnections;

	/**
	 * Read together with its unit field; the constructor sets or defaults both of them as a pair.
	 */
	private long maximumConnectionIdleDuration;
	private TimeUnit maximumConnectionIdleDurationUnit;

	private long connectionTimeout;
	private TimeUnit connectionTimeoutUnit;

	private long readTimeout;
	private TimeUnit readTimeoutUnit;

	/**
	 * When defaulted or clamped, this holds whole seconds and the unit is SECONDS.
	 */
	private long idleTimeout;
	private TimeUnit idleTimeoutUnit;

	private long writeTimeout;
	private TimeUnit writeTimeoutUnit;

	private long sendBufferSize;
	private long receiveBufferSize;

	private long writeBufferLowWaterMark;
	private long writeBufferHighWaterMark;

	private boolean tcpNoDelay;

	private boolean insecure;

	private ConnectionPoolMode connectionPoolMode;
	private ConnectionPoolStatsListener connectionPoolStatsListener;
	
	/**
	 * Every builder field starts at zero, null or false, so each resolved value takes its default;
	 * tcpNoDelay and insecure stay false.
	 */
	public static SnoopyConfig defaults() {
		return builder().build();
	}

	/**
	 * Prints only some fields; timeout units, the read, idle and write timeouts, insecure, the
	 * pool mode and the listener are left out.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("maximumHostConnections", this.maximumHostConnections)
				.append("maximumHostIdleConnections", this.maximumHostIdleConnections)
				.append("maximumConnectionIdleDuration", this.maximumConnectionIdleDuration)
				.append("maximumConnectionIdleDurationUnit", this.maximumConnectionIdleDurationUnit)
				.append("workerExecutorThreads", this.workerExecutorThreads)
				.append("tcpNoDelay", this.tcpNoDelay)
				.append("connectionTimeout", this.connectionTimeout)
				.append("sendBufferSize", this.sendBufferSize)
				.append("receiveBufferSize", this.receiveBufferSize)
				.append("writeBufferLowWaterMark", this.writeBufferLowWaterMark)
				.append("writeBufferHighWaterMark", this.writeBufferHighWaterMark)
				.toString();
	}

	/**
	 * Compares every field except connectionPoolStatsListener, so two configs that differ only in
	 * their listener are equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof SnoopyConfig)) {
			return false;
		}
		SnoopyConfig rhs = (SnoopyConfig) other;
		return new EqualsBuilder()
				.append(this.maximumHostConnections, rhs.maximumHostConnections)
				.append(this.maximumHostIdleConnections, rhs.maximumHostIdleConnections)
				.append(this.maximumConnectionIdleDuration, rhs.maximumConnectionIdleDuration)
				.append(this.maximumConnectionIdleDurationUnit, rhs.maximumConnectionIdleDurationUnit)
				.append(this.workerExecutorThreads, rhs.workerExecutorThreads)
				.append(this.tcpNoDelay, rhs.tcpNoDelay)
				.append(this.connectionTimeout, rhs.connectionTimeout)
				.append(this.connectionTimeoutUnit, rhs.connectionTimeoutUnit)
				.append(this.readTimeout, rhs.readTimeout)
				.append(this.readTimeoutUnit, rhs.readTimeoutUnit)
				.append(this.idleTimeout, rhs.idleTimeout)
				.append(this.idleTimeoutUnit, rhs.idleTimeoutUnit)
				.append(this.writeTimeout, rhs.writeTimeout)
				.append(this.writeTimeoutUnit, rhs.writeTimeoutUnit)
				.append(this.sendBufferSize, rhs.sendBufferSize)
				.append(this.receiveBufferSize, rhs.receiveBufferSize)
				.append(this.writeBufferLowWaterMark, rhs.writeBufferLowWaterMark)
				.append(this.writeBufferHighWaterMark, rhs.writeBufferHighWaterMark)
				.append(this.insecure, rhs.insecure)
				.append(this.connectionPoolMode, rhs.connectionPoolMode)
				.isEquals();
	}

	/**
	 * Uses the same field set as equals, listener excluded; the two methods must change together
	 * to keep equal objects hashing alike.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(this.maximumHostConnections)
				.append(this.maximumHostIdleConnections)
				.append(this.maximumConnectionIdleDuration)
				.append(this.maximumConnectionIdleDurationUnit)
				.append(this.workerExecutorThreads)
				.append(this.tcpNoDelay)
				.append(this.connectionTimeout)
				.append(this.connectionTimeoutUnit)
				.append(this.readTimeout)
				.append(this.readTimeoutUnit)
				.append(this.idleTimeout)
				.append(this.idleTimeoutUnit)
				.append(this.writeTimeout)
				.append(this.writeTimeoutUnit)
				.append(this.sendBufferSize)
				.append(this.receiveBufferSize)
				.append(this.writeBufferLowWaterMark)
				.append(this.writeBufferHighWaterMark)
				.append(this.insecure)
				.append(this.connectionPoolMode)
				.toHashCode();
	}

	/**
	 * All input resolution happens here. The order matters: host connections before idle
	 * connections, and read timeout before idle timeout, because the later values are derived from
	 * the earlier ones.
	 */
	public SnoopyConfig(int maximumHostConnections, int maximumHostIdleConnections,
						long maximumConnectionIdleDuration, TimeUnit maximumConnectionIdleDurationUnit,
						int workerExecutorThreads,
						long connectionTimeout, TimeUnit connectionTimeoutUnit,
						long readTimeout, TimeUnit readTimeoutUnit,
						long idleTimeout, TimeUnit idleTimeoutUnit,
						long writeTimeout, TimeUnit writeTimeoutUnit,
						long sendBufferSize,
						long receiveBufferSize,
						long writeBufferLowWaterMark,
						long writeBufferHighWaterMark,
						boolean tcpNoDelay,
						boolean insecure,
						ConnectionPoolMode connectionPoolMode,
						ConnectionPoolStatsListener connectionPoolStatsListener) {

		// A zero or negative value means one connection per available processor; for example, 0 on
		// an 8-processor machine gives 8.
		this.maximumHostConnections = maximumHostConnections <= 0 ? Runtime.getRuntime().availableProcessors() : maximumHostConnections;
		// Reads the already-resolved host limit, so passing 0 for both on 8 processors gives 8 and
		// 8.
		this.maximumHostIdleConnections = maximumHostIdleConnections <= 0? this.maximumHostConnections: maximumHostIdleConnections;

		// A duration without a unit, or a unit without a positive duration, discards both and
		// falls back to 10 minutes.
		if(maximumConnectionIdleDuration <= 0 || Objects.isNull(maximumConnectionIdleDurationUnit)) {
			this.maximumConnectionIdleDuration = 10;
			this.maximumConnectionIdleDurationUnit = TimeUnit.MINUTES;
		}
		else {
			this.maximumConnectionIdleDuration = maximumConnectionIdleDuration;
			this.maximumConnectionIdleDurationUnit = maximumConnectionIdleDurationUnit;
		}

		if(connectionTimeout <= 0 || Objects.isNull(connectionTimeoutUnit)) {
			this.connectionTimeout = 10;
			this.connectionTimeoutUnit = TimeUnit.SECONDS;
		}
		else {
			this.connectionTimeout = connectionTimeout;
			this.connectionTimeoutUnit = connectionTimeoutUnit;
		}

		// Must be resolved before the idle timeout, which is derived from it.
		if(readTimeout <= 0 || Objects.isNull(readTimeoutUnit)) {
			this.readTimeout = 10;
			this.readTimeoutUnit = TimeUnit.SECONDS;
		}
		else {
			this.readTimeout = readTimeout;
			this.readTimeoutUnit = readTimeoutUnit;
		}

		// The idle timeout may not exceed half of the read timeout
		if(idleTimeout <= 0 || Objects.isNull(idleTimeoutUnit) || idleTimeoutUnit.toSeconds(idleTimeout) > (this.readTimeoutUnit.toSeconds(this.readTimeout) >> 1)) {
			// The shift halves the read timeout in whole seconds, rounding down. A 10 s read
			// timeout gives 5 s, 3 s gives 1 s, and anything under 2 s gives 0. An idle request of
			// 8 s against a 10 s read timeout exceeds 5 and becomes 5 s. The comparison also
			// truncates the request to seconds, so 1500 ms against a 10 s read timeout compares as
			// 1 and is kept as 1500 ms.
			this.idleTimeout = (this.readTimeoutUnit.toSeconds(this.readTimeout) >> 1);
			this.idleTimeoutUnit = TimeUnit.SECONDS;
		}
		else {
			this.idleTimeout = idleTimeout;
			this.idleTimeoutUnit = idleTimeoutUnit;
		}

		if(writeTimeout <= 0 || Objects.isNull(writeTimeoutUnit)) {
			this.writeTimeout = 10;
			this.writeTimeoutUnit = TimeUnit.SECONDS;
		}
		else {
			this.writeTimeout = writeTimeout;
			this.writeTimeoutUnit = writeTimeoutUnit;
		}


		// Only exactly 0 selects the processor count; negative values pass through unchanged,
		// unlike maximumHostConnections.
		this.workerExecutorThreads = workerExecutorThreads == 0? Runtime.getRuntime().availableProcessors() : workerExecutorThreads;
		this.tcpNoDelay = tcpNoDelay;
		// Only 0 selects the default. ByteUnit computes 8 KiB as a double, which is cast to int
		// and widened back to long. Negative sizes are kept.
		this.sendBufferSize = sendBufferSize == 0 ? (int) ByteUnit.KIB.toBytes(8.0) : sendBufferSize;
		this.receiveBufferSize = receiveBufferSize == 0 ? (int) ByteUnit.KIB.toBytes(8.0) : receiveBufferSize;
		this.writeBufferLowWaterMark = writeBufferLowWaterMark == 0 ? (int) ByteUnit.KIB.toBytes(8.0) : writeBufferLowWaterMark;
		// The low and high marks are defaulted independently; nothing here checks that the low
		// mark stays below the high one.
		this.writeBufferHighWaterMark= writeBufferHighWaterMark == 0 ? (int) ByteUnit.KIB.toBytes(32.0) : writeBufferHighWaterMark;
		this.insecure = insecure;
		// A null mode, which is the builder's default, resolves to FIXED.
		this.connectionPoolMode = Optional.ofNullable(connectionPoolMode).orElse(ConnectionPoolMode.FIXED);

		// Stored as given and may be null; it takes part in neither equals nor hashCode.
		this.connectionPoolStatsListener = connectionPoolStatsListener;
	}

	public static SnoopyConfigBuilder builder() {
		return new SnoopyConfigBuilder();
	}
	
	/**
	 * Holds unvalidated values whose zero, null and false initial states mean "use the default" to
	 * the constructor; each build() call creates a new SnoopyConfig from the current values.
	 */
	public static class SnoopyConfigBuilder {
		private int maximumHostConnections;
		private int maximumHostIdleConnections;

		private long maximumConnectionIdleDuration;
		private TimeUnit maximumConnectionIdleDurationUnit;

		private int workerExecutorThreads;

		private long connectionTimeout;
		private TimeUnit connectionTimeoutUnit;

		private long readTimeout;
		private TimeUnit readTimeoutUnit;

		private long idleTimeout;
		private TimeUnit idleTimeoutUnit;

		private long writeTimeout;
		private TimeUnit writeTimeoutUnit;

		private long sendBufferSize;
		private long receiveBufferSize;

		private long writeBufferLowWaterMark;
		private long writeBufferHighWaterMark;

		private boolean tcpNoDelay;
		private boolean insecure;

		private ConnectionPoolStatsListener connectionPoolStatsListener;

		/**
		 * Writes the same field as connectionPoolMode(...), so whichever of these calls comes last
		 * wins.
		 */
		public SnoopyConfigBuilder fixedConnectionPool() {
			this.connectionPoolMode = ConnectionPoolMode.FIXED;
			return this;
		}

		public SnoopyConfigBuilder cachedConnectionPool() {
			this.connectionPoolMode = ConnectionPoolMode.CACHED;
			return this;
		}

		public SnoopyConfigBuilder singleConnectionPool() {
			this.connectionPoolMode = ConnectionPoolMode.SINGLE;
			return this;
		}
		/**
		 * Null until one of the mode methods is called; build() then passes null, which the
		 * constructor turns into FIXED.
		 */
		private ConnectionPoolMode connectionPoolMode;

        /**
         * Package-private; callers outside the package obtain a builder through
         * SnoopyConfig.builder().
         */
        SnoopyConfigBuilder() {
        }

		public SnoopyConfigBuilder maximumHostConnections(int maximumHostConnections) {
			this.maximumHostConnections = maximumHostConnections;
			return this;
		}

		public SnoopyConfigBuilder maximumHostIdleConnections(int maximumHostIdleConnections) {
			this.maximumHostIdleConnections = maximumHostIdleConnections;
			return this;
		}


		/**
		 * Takes effect only if a unit is also set; otherwise the constructor uses 10 minutes.
		 */
		public SnoopyConfigBuilder maximumConnectionIdleDuration(long maximumConnectionIdleDuration) {
			this.maximumConnectionIdleDuration = maximumConnectionIdleDuration;
			return this;
		}

		public SnoopyConfigBuilder maximumConnectionIdleDurationUnit(TimeUnit maximumConnectionIdleDurationUnit) {
			this.maximumConnectionIdleDurationUnit = maximumConnectionIdleDurationUnit;
			return this;

		}

		public SnoopyConfigBuilder workerExecutorThreads(int workerExecutorThreads) {
			this.workerExecutorThreads = workerExecutorThreads;
			return this;
		}

		public SnoopyConfigBuilder connectionTimeout(long connectionTimeout) {
			this.connectionTimeout = connectionTimeout;
			return this;
		}

		public SnoopyConfigBuilder connectionTimeoutUnit(TimeUnit connectionTimeoutUnit) {
			this.connectionTimeoutUnit = connectionTimeoutUnit;
			return this;
		}

		public SnoopyConfigBuilder readTimeout(long readTimeout) {
			this.readTimeout = readTimeout;
			return this;
		}

		public SnoopyConfigBuilder readTimeoutUnit(TimeUnit readTimeoutUnit) {
			this.readTimeoutUnit = readTimeoutUnit;
			return this;
		}

		/**
		 * A value whose length in seconds is above half the resolved read timeout is replaced by
		 * that half.
		 */
		public SnoopyConfigBuilder idleTimeout(long idleTimeout) {
			this.idleTimeout = idleTimeout;
			return this;
		}

		public SnoopyConfigBuilder idleTimeoutUnit(TimeUnit idleTimeoutUnit) {
			this.idleTimeoutUnit = idleTimeoutUnit;
			return this;
		}

		public SnoopyConfigBuilder writeTimeout(long writeTimeout) {
			this.writeTimeout = writeTimeout;
			return this;
		}

		public SnoopyConfigBuilder writeTimeoutUnit(TimeUnit writeTimeoutUnit) {
			this.writeTimeoutUnit = writeTimeoutUnit;
			return this;
		}

		public SnoopyConfigBuilder sendBufferSize(long sendBufferSize) {
			this.sendBufferSize = sendBufferSize;
			return this;
		}

		public SnoopyConfigBuilder receiveBufferSize(long receiveBufferSize) {
			this.receiveBufferSize = receiveBufferSize;
			return this;
		}

		public SnoopyConfigBuilder writeBufferLowWaterMark(long writeBufferLowWaterMark) {
			this.writeBufferLowWaterMark = writeBufferLowWaterMark;
			return this;
		}

		public SnoopyConfigBuilder writeBufferHighWaterMark(long writeBufferHighWaterMark) {
			this.writeBufferHighWaterMark = writeBufferHighWaterMark;
			return this;
		}

		public SnoopyConfigBuilder tcpNoDelay(boolean tcpNoDelay) {
			this.tcpNoDelay = tcpNoDelay;
			return this;
		}

		public SnoopyConfigBuilder insecure(boolean insecure) {
			this.insecure = insecure;
			return this;
		}

		public SnoopyConfigBuilder connectionPoolMode(ConnectionPoolMode connectionPoolMode) {
			this.connectionPoolMode = connectionPoolMode;
			return this;
		}

		/**
		 * Passed through untouched; the constructor does not substitute anything for null.
		 */
		public SnoopyConfigBuilder connectionPoolStatsListener(ConnectionPoolStatsListener connectionPoolStatsListener) {
			this.connectionPoolStatsListener = connectionPoolStatsListener;
			return this;
		}

		/**
		 * Arguments are positional and match the constructor's parameter order, where
		 * workerExecutorThreads sits after the idle-duration pair. Several neighbours share int or
		 * long types, so reordering either side would silently swap values without a compile
		 * error.
		 */
		public SnoopyConfig build() {
			return new SnoopyConfig(this.maximumHostConnections, this.maximumHostIdleConnections,
					this.maximumConnectionIdleDuration, this.maximumConnectionIdleDurationUnit,
					this.workerExecutorThreads,
					this.connectionTimeout, this.connectionTimeoutUnit,
					this.readTimeout, this.readTimeoutUnit,
					this.idleTimeout, this.idleTimeoutUnit,
					this.writeTimeout, this.writeTimeoutUnit,
					this.sendBufferSize, this.receiveBufferSize,
					this.writeBufferLowWaterMark, this.writeBufferHighWaterMark,
					this.tcpNoDelay, this.insecure,
					this.connectionPoolMode,
					this.connectionPoolStatsListener);
		}

        /**
         * Unlike SnoopyConfig.toString, this lists every builder field, including units and the
         * listener.
         */
        @Override
		public String toString() {
            return "SnoopyConfig.SnoopyConfigBuilder(maximumHostConnections=" + this.maximumHostConnections
                    + ", maximumHostIdleConnections=" + this.maximumHostIdleConnections
                    + ", maximumConnectionIdleDuration=" + this.maximumConnectionIdleDuration
                    + ", maximumConnectionIdleDurationUnit=" + this.maximumConnectionIdleDurationUnit
                    + ", workerExecutorThreads=" + this.workerExecutorThreads
                    + ", connectionTimeout=" + this.connectionTimeout
                    + ", connectionTimeoutUnit=" + this.connectionTimeoutUnit
                    + ", readTimeout=" + this.readTimeout
                    + ", readTimeoutUnit=" + this.readTimeoutUnit
                    + ", idleTimeout=" + this.idleTimeout
                    + ", idleTimeoutUnit=" + this.idleTimeoutUnit
                    + ", writeTimeout=" + this.writeTimeout
                    + ", writeTimeoutUnit=" + this.writeTimeoutUnit
                    + ", sendBufferSize=" + this.sendBufferSize
                    + ", receiveBufferSize=" + this.receiveBufferSize
                    + ", writeBufferLowWaterMark=" + this.writeBufferLowWaterMark
                    + ", writeBufferHighWaterMark=" + this.writeBufferHighWaterMark
                    + ", tcpNoDelay=" + this.tcpNoDelay
                    + ", insecure=" + this.insecure
                    + ", connectionPoolMode=" + this.connectionPoolMode
                    + ", connectionPoolStatsListener=" + this.connectionPoolStatsListener
					+ ")";
		}
    }
}
