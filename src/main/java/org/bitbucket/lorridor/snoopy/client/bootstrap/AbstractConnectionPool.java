package org.bitbucket.lorridor.snoopy.client.bootstrap;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoop;
import io.reactivex.rxjava3.core.Single;

import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.bitbucket.lorridor.snoopy.client.SnoopySchedulers;
import org.bitbucket.lorridor.snoopy.util.StopWatch;
import org.bitbucket.lorridor.snoopy.util.Utils;

/**
 * Base pool that keeps idle connections in a queue. connectionsTotal counts open connections and
 * idleConnectionsTotal the queued ones; increment and decrement keep them within
 * 0..maxConnections, and every change is reported to the stats listener. Subclasses decide in
 * acquire0 whether to reuse a connection or open a new one.
 */
public abstract class AbstractConnectionPool implements ConnectionPool {

  protected final Queue<Connection> connectionsQueue;
  protected final Bootstrap bootstrap;
  protected final int maxConnections;
  protected final int maxIdleConnections;
  /**
   * In nanoseconds, as {@link Connection#getIdleTime()}.
   */
  protected final long maxIdleConnectionDuration;
  protected final AtomicInteger connectionsTotal;
  protected final AtomicInteger idleConnectionsTotal;
  protected final ConnectionPoolHandler handler;
  protected final ConnectionPoolStatsListener statsListener;
  protected final EventLoop executor;
  protected final String name;

  AbstractConnectionPool(Bootstrap bootstrap, ConnectionPoolHandler handler, int maxConnections, int maxIdleConnections,
      long maxIdleConnectionDuration, String name, ConnectionPoolStatsListener statsListener,
      Supplier<Queue<Connection>> queueSupplier) {
    this.bootstrap = bootstrap;
    // Every connect runs on this one event loop, which is chosen once at construction.
    this.executor = bootstrap.config().group().next();
    this.maxConnections = maxConnections;
    this.maxIdleConnections = maxIdleConnections;
    this.maxIdleConnectionDuration = maxIdleConnectionDuration;
    this.connectionsQueue = queueSupplier.get();
    connectionsTotal = new AtomicInteger(0);
    idleConnectionsTotal = new AtomicInteger(0);
    this.handler = handler;
    this.statsListener = Optional.ofNullable(statsListener).orElse(ConnectionPoolStatsListener.DO_NOTHING_STATS_LISTENER);
    this.name = name;

    // Bootstrap.clone copies this handler, so every channel the pool opens is reported to the
    // handler before it is used.
    this.bootstrap.handler(new ChannelInitializer<Channel>() {
      @Override
      protected void initChannel(Channel ch) {
        handler.channelCreated(ch);
      }
    });
  }

  @Override
  public Single<Connection> acquire() {
    // acquire0 can block and throw. Any failure becomes an error Single instead of propagating to
    // the subscriber. A caller on executor would block the loop that its connect needs, so its
    // acquire runs on an io thread instead.
    if (executor.inEventLoop()) {
      return Single.fromCallable(this::acquire0).subscribeOn(SnoopySchedulers.io());
    }
    try {
      return Single.just(acquire0());
    } catch (Throwable throwable) {
      return Single.error(throwable);
    }
  }

  @Override
  public void release(Connection connection) {
    if (Objects.isNull(connection))
      return;

    // A dead channel, or one past the idle limit, gives up its slot, so a new connection can be
    // opened in its place.
    if (!connection.isValid() || idleConnectionsTotal.get() >= maxIdleConnections) {
      updateConnectionsTotal(connectionsTotal.updateAndGet(this::decrement));
      connection.channel().close();
      return; // unusable connection is not returned to the pool
    }

    // The handler hears about a release before the connection is queued, so no acquirer can take
    // it while its handlers are still installed.
    postRelease(connection);
    if (this.connectionsQueue.offer(connection)) {
      updateIdleConnections(idleConnectionsTotal.updateAndGet(this::incrementIdleConnections));
    }

  }

  @Override
  public void shutdown() {
  }

  /**
   * Closes the idle connections that are invalid or idle for longer than maxIdleConnectionDuration.
   */
  @Override
  public void cleanUp() {
    for (Connection connection : connectionsQueue) {
      if ((!connection.isValid() || connection.getIdleTime() > maxIdleConnectionDuration)
          && connectionsQueue.remove(connection)) {
        updateIdleAndTotalConnections(idleConnectionsTotal.updateAndGet(this::decrement),
            connectionsTotal.updateAndGet(this::decrement));
        connection.channel().close();
      }
    }
  }

  protected abstract Connection acquire0();

  /**
   * Takes a slot for a new connection, then connects on the pool's event loop and waits for it.
   */
  protected Connection createNewConnection() {
    updateConnectionsTotal(connectionsTotal.updateAndGet(this::increment));
    CompletableFuture<Connection> connectionFuture = new CompletableFuture<>();
    try {

      // connect rejects any thread other than executor, so off-loop callers must hand it over.
      if (executor.inEventLoop()) {
        connect(connectionFuture);
      } else {
        executor.execute(() -> connect(connectionFuture));
      }

      // Blocks the caller until the connect succeeds or fails.
      Connection newConnection = connectionFuture.get();
      postAcquire(newConnection);
      return newConnection;
    } catch (ConnectionException exc) {
      // Every failure branch gives back the slot taken above.
      updateConnectionsTotal(connectionsTotal.updateAndGet(this::decrement));
      throw exc;
    } catch (ExecutionException exc) {
      updateConnectionsTotal(connectionsTotal.updateAndGet(this::decrement));
      // A ConnectionException cause is rethrown as is. Any other cause is wrapped with a generic
      // message.
      throw Optional.ofNullable(exc.getCause())
          .filter(ConnectionException.class::isInstance)
          .map(ConnectionException.class::cast)
          .orElse(new ConnectionException("Connection failed", exc));
    } catch (InterruptedException exc) {
      updateConnectionsTotal(connectionsTotal.updateAndGet(this::decrement));
      // The connect goes on; a channel it still opens has no slot, so it is closed.
      connectionFuture.thenAccept(connection -> connection.channel().close());
      throw new ConnectionException(String.format("Connection interrupted, %s", Utils.currentThreadDetails()), exc);
    } catch (Exception exc) {
      updateConnectionsTotal(connectionsTotal.updateAndGet(this::decrement));
      throw new ConnectionException(exc);
    } catch (Throwable throwable) {
      updateConnectionsTotal(connectionsTotal.updateAndGet(this::decrement));
      throw throwable;
    }
  }

  protected void connect(CompletableFuture<Connection> connectionFuture) {
    if (!executor.inEventLoop()) {
      connectionFuture.completeExceptionally(new ConnectionException("Not in event loop"));
      return;
    }

    // The clone is bound to executor, so the channel lives on the same loop that runs this code.
    Bootstrap bootstrap = this.bootstrap.clone(executor);
    StopWatch stopWatch = StopWatch.builder().build();
    stopWatch.start();

    ChannelFuture channelFuture = bootstrap.connect();

    // A future that is already complete, such as one that failed immediately, is handled inline.
    if (channelFuture.isDone()) {
      handleConnectFuture(stopWatch.time(), channelFuture, connectionFuture);
      return;
    }

    channelFuture.addListener((ChannelFutureListener) future -> {
      handleConnectFuture(stopWatch.time(), future, connectionFuture);
    });
  }

  protected void handleConnectFuture(long connectionTime,
      ChannelFuture channelFuture,
      CompletableFuture<Connection> connectionFuture) {
    // A connected channel that is not active, writable and open is force-closed by validate and
    // reported as a failure.
    if (channelFuture.isSuccess() && validate(channelFuture.channel())) {

      // Releasing the connection routes it back into this pool's release.
      Connection newConnection = Connection.builder()
          .channel(channelFuture.channel())
          .onRelease(this::release)
          .connectionTime(connectionTime)
          .build();

      connectionFuture.complete(newConnection);
      return;
    }

    connectionFuture.completeExceptionally(
        Optional.ofNullable(channelFuture.cause())
            .map(this::mapException)
            .orElse(new ConnectionException("Connection failed")));
  }

  /**
   * A null or blank message falls back to "Connection failed".
   */
  protected ConnectionException mapException(Throwable throwable) {
    return new ConnectionException(
        Optional.ofNullable(throwable.getMessage())
            .filter(StringUtils::isNotBlank)
            .orElse("Connection failed"),
        throwable);
  }

  /**
   * Never goes below zero: decrement(0) returns 0.
   */
  protected int decrement(int value) {
    if (value > 0) {
      value--;
      return value;
    }

    return value;
  }

  /**
   * Saturates at the limit. With maxConnections 3, increment(3) returns 3.
   */
  protected int increment(int value) {
    if (value < maxConnections) {
      value++;
      return value;
    }

    return value;
  }

  /**
   * Saturates at the idle limit.
   */
  protected int incrementIdleConnections(int value) {
    return value < maxIdleConnections ? value + 1 : value;
  }

  protected void postAcquire(Connection connection) {
    handler.acquired(connection);
  }

  protected void postRelease(Connection connection) {
    handler.released(connection);
  }

  protected void updateIdleConnections(int idleConnections) {
    updateIdleAndTotalConnections(idleConnections, connectionsTotal.get());
  }

  protected void updateConnectionsTotal(int connections) {
    updateIdleAndTotalConnections(idleConnectionsTotal.get(), connections);
  }

  /**
   * Sends the pool's counts to the stats listener; active connections are the open ones that are not idle.
   */
  protected void updateIdleAndTotalConnections(int idleConnections, int connections) {
    statsListener.stats(ConnectionPoolStats.builder()
        .name(name)
        .maxConnections(maxConnections)
        .activeConnectionsTotal(connections - idleConnections)
        .idleConnectionsTotal(idleConnections)
        .connectionsTotal(connections)
        .build());
  }

  protected boolean validate(Channel channel) {
    if (channel.isActive() && channel.isWritable() && channel.isOpen())
      return true;

    try {
      // Closes immediately without going through the pipeline. Errors are ignored because the
      // channel is being discarded.
      channel.unsafe().closeForcibly();
    } catch (Exception ignored) {
    }

    return false;
  }

}
