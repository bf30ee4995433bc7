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
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.bitbucket.lorridor.snoopy.util.StopWatch;
import org.bitbucket.lorridor.snoopy.util.Utils;

/**
 * Base pool that keeps idle connections in a lock-free queue. connectionCounter counts open
 * connections, and increment and decrement keep it within 0..maxConnections. Subclasses decide in
 * acquire0 whether to reuse a connection or open a new one.
 */
public abstract class AbstractConnectionPool implements ConnectionPool {

  protected final Queue<Connection> connectionsQueue = new ConcurrentLinkedQueue<>();
  protected final io.netty.bootstrap.Bootstrap bootstrap;
  protected final int maxConnections;
  protected final AtomicInteger connectionCounter;
  protected final ConnectionPoolHandler handler;
  protected final EventLoop executor;
  protected final String name;

  AbstractConnectionPool(Bootstrap bootstrap, ConnectionPoolHandler handler, int maxConnections, String name) {
    this.bootstrap = bootstrap;
    // Every connect runs on this one event loop, which is chosen once at construction.
    this.executor = bootstrap.config().group().next();
    this.maxConnections = maxConnections;
    connectionCounter = new AtomicInteger(0);
    this.handler = handler;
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
    // the subscriber.
    try {
      Connection connection = acquire0();
      return Single.just(connection);
    } catch (Throwable throwable) {
      return Single.error(throwable);
    }
  }

  @Override
  public void release(Connection connection) {
    if (Objects.isNull(connection))
      return;

    // A dead channel gives up its slot, so a new connection can be opened in its place.
    if (!connection.channel().isActive() || !connection.channel().isWritable() || !connection.channel().isOpen()) {
      connectionCounter.updateAndGet(this::decrement);
      return; // unusable connection is not returned to the pool
    }

    // The handler hears about a release only when the connection was actually queued.
    if (this.connectionsQueue.offer(connection)) {
      handler.released(connection);
    }

  }

  @Override
  public void shutdown() {
  }

  protected abstract Connection acquire0();

  protected Connection createNewConnection(int connectionCount) {
    try {

      CompletableFuture<Connection> connectionFuture = new CompletableFuture<>();

      // connect rejects any thread other than executor, so off-loop callers must hand it over.
      if (executor.inEventLoop()) {
        connect(connectionFuture);
      } else {
        executor.execute(() -> connect(connectionFuture));
      }

      // Blocks the caller until the connect succeeds or fails.
      Connection newConnection = connectionFuture.get();
      handler.acquired(newConnection);
      return newConnection;
    } catch (ConnectionException exc) {
      // Every failure branch gives back the slot that the caller reserved with increment.
      connectionCounter.updateAndGet(this::decrement);
      throw exc;
    } catch (ExecutionException exc) {
      connectionCounter.updateAndGet(this::decrement);
      // A ConnectionException cause is rethrown as is. Any other cause is wrapped with a generic
      // message.
      throw Optional.ofNullable(exc.getCause())
          .filter(ConnectionException.class::isInstance)
          .map(ConnectionException.class::cast)
          .orElse(new ConnectionException("Connection failed", exc));
    } catch (InterruptedException exc) {
      connectionCounter.updateAndGet(this::decrement);
      throw new ConnectionException(String.format("Connection interrupted, %s", Utils.currentThreadDetails()), exc);
    } catch (Exception exc) {
      connectionCounter.updateAndGet(this::decrement);
      throw new ConnectionException(exc);
    } catch (Throwable throwable) {
      connectionCounter.updateAndGet(this::decrement);
      throw throwable;
    }
  }

  protected void connect(CompletableFuture<Connection> connectionFuture) {
    if (!executor.inEventLoop()) {
      connectionFuture.completeExceptionally(new ConnectionException("Not in event loop"));
      return;
    }

    // The clone is bound to executor, so the channel lives on the same loop that runs this code.
    io.netty.bootstrap.Bootstrap bootstrap = this.bootstrap.clone(executor);
    StopWatch stopWatch = new StopWatch();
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
