package org.bitbucket.lorridor.snoopy.client;

import java.net.URI;

import lombok.Setter;
import lombok.experimental.Accessors;
import org.bitbucket.lorridor.snoopy.client.http.HttpClient;
import org.bitbucket.lorridor.snoopy.client.http.HttpClientImpl;
import org.bitbucket.lorridor.snoopy.client.http.HttpGetRequestBuilder;
import org.bitbucket.lorridor.snoopy.client.http.HttpPostRequestBuilder;
import org.bitbucket.lorridor.snoopy.client.http.HttpRequestBodyBuilder;
import org.bitbucket.lorridor.snoopy.client.http.HttpRequestBuilder;

/**
 * The core HTTP client of this library.
 * <p>
 * To create a Snoopy instance, you must provide it with a SnoopyConfig object that describes the 
 * configurable aspects of the client's behavior (connection counts, timeouts, etc).
 * <p>
 * We pass the SnoopyConfig object to Snoopy as so:
 * <pre>
 * Snoopy httpClient = Snoopy.builder()
 *         .config(SnoopyConfig.defaults())
 *         .build();
 * </pre>
 */
public class Snoopy implements HttpClient {
	
	public static final String VERSION = "0.9.15";
	
	private final HttpClient httpClient;
	
	/**
	 * Every request method below goes to one HttpClientImpl, built once from this config.
	 */
	public Snoopy(SnoopyConfig config) {
		this.httpClient = new HttpClientImpl(config);
	}
	
	@Override
	public void shutdown() {
		httpClient.shutdown();
	}
	
	/**
	 * Each verb returns the delegate's builder as is. put, patch and delete give a body builder;
	 * head and options give a plain one.
	 */
	@Override
	public HttpPostRequestBuilder post(URI uri) {
		return httpClient.post(uri);
	}

	@Override
	public HttpGetRequestBuilder get(URI uri) {
		return httpClient.get(uri);
	}

	@Override
	public HttpRequestBuilder head(URI uri) {
		return httpClient.head(uri);
	}

	@Override
	public HttpRequestBodyBuilder put(URI uri) {
		return httpClient.put(uri);
	}

	@Override
	public HttpRequestBodyBuilder patch(URI uri) {
		return httpClient.patch(uri);
	}

	@Override
	public HttpRequestBodyBuilder delete(URI uri) {
		return httpClient.delete(uri);
	}

	@Override
	public HttpRequestBuilder options(URI uri) {
		return httpClient.options(uri);
	}
	
	/**
	 * Set the config through the fluent config(...) setter that Lombok generates, then call
	 * build().
	 */
	public static SnoopyBuilder builder() {
		return new SnoopyBuilder();
	}
	
	// -----------------------------------------------------------------------------
	// Builder:
	
	@Setter @Accessors(fluent=true)
	public static class SnoopyBuilder {
		private SnoopyConfig config;
		
		SnoopyBuilder() {}
		
		public Snoopy build() {
			// Passes the config exactly as set, so it is null when config(...) was never called.
			return new Snoopy(this.config);
		}
		
		@Override
		public String toString() {
			return "Snoopy.SnoopyBuilder(config=" + this.config + ")";
		}
	}
}
