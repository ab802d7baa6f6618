/*
 * Feeds EmailUtils.setEmailContent a byte stream encoded in one charset and checks that
 * Message.getContent returns the original text, so the charset has to be read from the content
 * type.
 */
package com.dravivo.datahub.connector.email.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravivo.datahub.connector.email.model.Message;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

/**
 * A body part that arrives as a stream is decoded with the charset its content type names.
 */
class EmailUtilsTest {

    @Test
    void decodesStreamedBodiesWithTheCharsetOfTheirContentType() throws Exception {
        // Polish letters in ISO-8859-2 and the euro sign in ISO-8859-15 only survive if the right
        // charset is used. The second content type quotes the name and writes it in capitals.
        assertEquals("Zażółć", content("Zażółć", "ISO-8859-2", "text/plain; charset=iso-8859-2"));
        assertEquals("5 €", content("5 €", "ISO-8859-15", "text/plain; charset=\"ISO-8859-15\""));
        // An empty stream yields an empty string, not null.
        assertEquals("", content("", "UTF-8", "text/plain; charset=UTF-8"));
    }

    private static String content(String text, String charset, String contentType) throws Exception {
        Message message = new Message();
        EmailUtils.setEmailContent(message,
                new ByteArrayInputStream(text.getBytes(Charset.forName(charset))), contentType, false);
        return message.getContent();
    }
}
