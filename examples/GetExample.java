import java.net.URI;

import org.bitbucket.lorridor.snoopy.client.Snoopy;
import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.client.http.SnoopyHttpResponse;

/**
 * GETs the URL given as the first argument and prints the response status and body.
 */
public class GetExample {
    public static void main(String[] args) {
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.defaults()).build();
        try {
            SnoopyHttpResponse response = snoopy.get(URI.create(args[0])).execute().blockingGet();
            System.out.println(response.status());
            System.out.println(response.bodyAsString().blockingGet());
        } finally {
            snoopy.shutdown();
        }
    }
}
