/*
 * Holds an immutable, named snapshot of a pool's connection counts: maximum, active, idle and
 * total. Snapshots have value semantics: equals, hashCode and toString all cover the same five
 * fields. Two snapshots are therefore equal only when the name and every count match.
 */
package org.bitbucket.lorridor.snoopy.client.bootstrap;

import lombok.Builder;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class ConnectionPoolStats {

    private final String name;
    private final int maxConnections;
    private final int activeConnectionsTotal;
    private final int idleConnectionsTotal;
    private final int connectionsTotal;

    @Builder
    public ConnectionPoolStats(String name, int maxConnections, int activeConnectionsTotal, int idleConnectionsTotal, int connectionsTotal) {
        this.name = name;
        this.maxConnections = maxConnections;
        this.activeConnectionsTotal = activeConnectionsTotal;
        this.idleConnectionsTotal = idleConnectionsTotal;
        this.connectionsTotal = connectionsTotal;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The instanceof test also rejects null, so equals(null) returns false.
        if (!(obj instanceof ConnectionPoolStats)) {
            return false;
        }
        ConnectionPoolStats rhs = (ConnectionPoolStats) obj;
        // Ints are compared by value and the name by its own equals, with two null names counted
        // as equal.
        return new EqualsBuilder()
                .append(maxConnections, rhs.maxConnections)
                .append(activeConnectionsTotal, rhs.activeConnectionsTotal)
                .append(idleConnectionsTotal, rhs.idleConnectionsTotal)
                .append(connectionsTotal, rhs.connectionsTotal)
                .append(name, rhs.name)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Appends the same fields as equals, so equal snapshots always give the same hash code.
        return new HashCodeBuilder()
                .append(maxConnections)
                .append(activeConnectionsTotal)
                .append(idleConnectionsTotal)
                .append(connectionsTotal)
                .append(name)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Prints the class name followed by all five fields as name=value pairs.
        return new ToStringBuilder(this)
                .append("name", name)
                .append("maxConnections", maxConnections)
                .append("activeConnectionsTotal", activeConnectionsTotal)
                .append("idleConnectionsTotal", idleConnectionsTotal)
                .append("connectionsTotal", connectionsTotal)
                .toString();
    }

    public String getName() {
        return name;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public int getActiveConnectionsTotal() {
        return activeConnectionsTotal;
    }

    public int getIdleConnectionsTotal() {
        return idleConnectionsTotal;
    }

    public int getConnectionsTotal() {
        return connectionsTotal;
    }
}
