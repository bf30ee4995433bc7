/*
 * A RequestBody that also exposes a name and a Content-Disposition value for a form part.
 */
package org.bitbucket.lorridor.snoopy.client.http;

public interface RequestBodyPart extends RequestBody {
    CharSequence contentType();

    CharSequence name();

    CharSequence contentDisposition();
}
