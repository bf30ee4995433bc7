package org.bitbucket.lorridor.snoopy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bitbucket.lorridor.snoopy.client.Snoopy;
import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.client.http.SnoopyHttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReadTest {

    static LocalServer server;
    static Snoopy snoopy;

    @BeforeAll
    static void start() {
        server = new LocalServer()
                .handle("/text", exchange -> LocalServer.respond(exchange, 200, "text/plain; charset=UTF-8", "héllo wörld"));
        snoopy = Snoopy.builder().config(SnoopyConfig.defaults()).build();
    }

    @AfterAll
    static void stop() {
        snoopy.shutdown();
        server.close();
    }

    @Test
    void getReadsTextBodyAndHead() {
        SnoopyHttpResponse response = snoopy.get(server.uri("/text")).execute().blockingGet();
        assertEquals(200, response.status().code());
        assertEquals("héllo wörld", response.bodyAsString().blockingGet());
    }
}
