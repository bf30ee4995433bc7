/*
 * Builds POST requests that carry either a body set directly or, when parts were added, a
 * multipart/form-data body assembled at build. The nested body writes each part as a boundary
 * head, the part's own pieces and a line break, then the closing boundary, handing out one piece
 * per next call. Its length is known only when every part's length is known; otherwise the body
 * builder switches the request to chunked transfer encoding.
 */
package org.bitbucket.lorridor.snoopy.client.http;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.util.BufferSupplier;

/**
 * HTTP client POST request builder; its parts, if any, are sent as one multipart/form-data body.
 */
public class HttpPostRequestBuilder extends HttpRequestBodyBuilder {

  /**
   * Kept in call order, which becomes the order of the parts on the wire.
   */
  private final List<RequestBodyPart> parts = new ArrayList<>();

  HttpPostRequestBuilder() {
    super(HttpMethod.POST);
  }

  /**
   * Adds a part to send in a multipart/form-data body, after the parts added before it.
   *
   * @param part {@link RequestBodyPart}
   * @return the HttpRequest object
   */
  public HttpPostRequestBuilder part(RequestBodyPart part) {
    parts.add(part);
    return this;
  }

  /**
   * Builds an HTTP request, whose body is the multipart/form-data of the parts when any were added.
   */
  @Override
  public SnoopyHttpRequest build() {
    // With no parts, any body set earlier through body is kept; with parts, the multipart body
    // replaces it.
    if (!parts.isEmpty()) {
      body(new MultipartBody(parts));
    }
    return super.build();
  }

  @Override
  public HttpPostRequestBuilder version(HttpVersion version) {
    super.version(version);
    return this;
  }

  @Override
  public HttpPostRequestBuilder config(SnoopyConfig config) {
    super.config(config);
    return this;
  }

  @Override
  public HttpPostRequestBuilder uri(URI uri) {
    super.uri(uri);
    return this;
  }

  @Override
  public HttpPostRequestBuilder host(CharSequence host) {
    super.host(host);
    return this;
  }

  @Override
  public HttpPostRequestBuilder keepConnectionAlive() {
    super.keepConnectionAlive();
    return this;
  }

  /**
   * Each part as a boundary line, its headers, a blank line and its bytes, then the closing boundary.
   */
  private static class MultipartBody implements RequestBody {
    private final List<RequestBodyPart> parts;
    /**
     * A fresh random UUID with its dashes removed, 32 hex characters, so each body gets its own
     * boundary.
     */
    private final String boundary = UUID.randomUUID().toString().replace("-", "");
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final AtomicBoolean completed = new AtomicBoolean(false);
    /**
     * Cursor that next moves through: index is the current part, headSent whether that part's head
     * is out, endSent whether the closing boundary is out.
     */
    private int index;
    private boolean headSent;
    private boolean endSent;

    MultipartBody(List<RequestBodyPart> parts) {
      // Copied, so parts added to the builder after build do not change this body.
      this.parts = new ArrayList<>(parts);
    }

    private byte[] head(RequestBodyPart part) {
      // Boundary line, Content-Disposition, an optional Content-Type line, then the blank line
      // that ends the part's headers; a null content type drops that line.
      return String.format("--%s\r\nContent-Disposition: %s\r\n%s\r\n", boundary, part.contentDisposition(),
              Objects.isNull(part.contentType()) ? "" : String.format("Content-Type: %s\r\n", part.contentType()))
          .getBytes(StandardCharsets.UTF_8);
    }

    private byte[] end() {
      // With the 32-character boundary this is 2 + 32 + 2 + 2 = 38 bytes.
      return String.format("--%s--\r\n", boundary).getBytes(StandardCharsets.UTF_8);
    }

    private static HttpContent content(BufferSupplier<ByteBuf> bufferSupplier, byte[] bytes) {
      return new DefaultHttpContent(bufferSupplier.allocate(bytes.length).writeBytes(bytes));
    }

    @Override
    public HttpContent next(BufferSupplier<ByteBuf> bufferSupplier) {
      if (index < parts.size()) {
        RequestBodyPart part = parts.get(index);
        // The head goes out as its own piece before any of the part's bytes.
        if (!headSent) {
          headSent = true;
          return content(bufferSupplier, head(part));
        }
        HttpContent partContent = part.next(bufferSupplier);
        if (Objects.nonNull(partContent)) {
          return partContent;
        }
        // A null piece means the part is done, so it is completed, the cursor moves to the next
        // part and the CRLF that ends this part is sent.
        part.complete();
        index++;
        headSent = false;
        return content(bufferSupplier, "\r\n".getBytes(StandardCharsets.UTF_8));
      }
      if (!endSent) {
        endSent = true;
        return content(bufferSupplier, end());
      }
      // Null after the closing boundary tells the caller the body is finished.
      return null;
    }

    @Override
    public CharSequence contentType() {
      return String.format("multipart/form-data; boundary=%s", boundary);
    }

    @Override
    public long contentLength() {
      // Adds up exactly what next writes: each head, each part's bytes and its 2-byte CRLF, plus
      // the closing boundary; one part with a 70-byte head and 10 bytes gives 70 + 10 + 2 + 38 =
      // 120.
      long length = end().length;
      for (RequestBodyPart part : parts) {
        // A single part of unknown length makes the whole length unknown, which the body builder
        // turns into chunked transfer encoding.
        if (part.contentLength() < 0) {
          return -1L;
        }
        length += head(part).length + part.contentLength() + 2;
      }
      return length;
    }

    @Override
    public boolean pause() {
      return !completed.get() && paused.compareAndSet(false, true);
    }

    @Override
    public boolean resume() {
      return canResume() && paused.compareAndSet(true, false);
    }

    @Override
    public boolean isPaused() {
      return paused.get();
    }

    @Override
    public boolean canResume() {
      return !completed.get();
    }

    @Override
    public void complete() {
      completed.set(true);
    }
  }
}
