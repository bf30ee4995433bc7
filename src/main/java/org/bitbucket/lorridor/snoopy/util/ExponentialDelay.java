package org.bitbucket.lorridor.snoopy.util;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A wrapper class for resolving the delay of a retry strategy
 */
public class ExponentialDelay {

    @Getter
    private final long lower;

    @Getter
    private final long upper;

    @Getter
    private final double growBy;

    @Getter
    private final TimeUnit unit;

    /**
     * @param unit    {@link TimeUnit}
     * @param upper   highest delay value
     * @param lower   lowest delay value
     * @param growBy  exponential grow by
     */
    @Builder
    public ExponentialDelay(TimeUnit unit, long upper, long lower, double growBy) {
        // Checked only when assertions are enabled (-ea). Without them, lower > upper or a
        // non-positive growBy is accepted.
        assert Objects.nonNull(unit) && lower <= upper && growBy > 0d : "Invalid arguments";
        this.lower = lower;
        this.upper = upper;
        this.growBy = growBy;
        this.unit = unit;
    }

    /**
     * Resolves the delay value for the current attempt
     *
     * @param attempt target attempt
     *
     * @return delay value for the current attempt
     */
    public long calculate(long attempt) {

        // Zero and negative attempts both give the lower bound.
        if (attempt <= 0) {
            return this.lower;
        }

        // The delay is growBy * 2^(attempt-1), clamped to [lower, upper]. From attempt 64 the
        // shift would overflow, so the factor is capped at Long.MAX_VALUE. Example: growBy 100 and
        // attempt 4 give 8 * 100 = 800 before clamping.
        final double expFactor = (attempt >= Long.SIZE) ? Long.MAX_VALUE : 1L << (attempt - 1);
        final double delay = expFactor * this.growBy;
        final long result = Math.round(delay);
        return result < this.lower ? this.lower : Math.min(result, this.upper);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("unit", this.unit)
                .append("lower", this.lower)
                .append("upper", this.upper)
                .append("growBy", this.growBy)
                .build();
    }
}
