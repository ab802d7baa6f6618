package com.dravivo.datahub.connector.email.utils;

import com.dravivo.datahub.connector.email.model.Message;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents set of objects utils for email
 */
public final class EmailUtils {

    private static final Logger logger = LoggerFactory.getLogger(EmailUtils.class);
    private static final Pattern CHARSET_PARAMETER = Pattern.compile("charset\\s*=\\s*\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    private EmailUtils() {

    }

    /**
     * Set message email content
     *
     * @param message          email object
     * @param content          {@link String} or {@link InputStream}
     * @param contentType      mime message content-type
     * @param sanitizeEmailBody if set to true, it will remove potentially dangerous HTML tags (JavaScript, meta, e.t.c.)
     * @throws ReceiveMailsException if content type is neither {@link String} nor {@link InputStream}
     */
    public static void setEmailContent(final Message message, final Object content, final String contentType, boolean sanitizeEmailBody) throws ReceiveMailsException {
        if (content instanceof InputStream) {
            // The stream is read to its end and closed by mkString, decoded with the charset taken
            // from the content-type header; sanitizing happens only after the whole body is in
            // memory.
            message.setContent(sanitizeEmailBody ? Jsoup.clean(mkString((InputStream) content, getCharSet(contentType)), prepareSafeListForEmailContent()) : mkString((InputStream) content, getCharSet(contentType)));
        } else if (content instanceof String) {
            String text = (String) content;
            message.setContent(sanitizeEmailBody ? Jsoup.clean(text, prepareSafeListForEmailContent()) : text);
        } else {
            // A null content also lands here, since null matches neither instanceof test.
            throw new ReceiveMailsException("Retrieved content from an email, but is wasn't possible to determine what type of content it was");
        }
    }

    /**
     * Hide potentially dangerous HTML tags we don't need by extending default {@link Safelist#relaxed} settings
     * @return pre-defined safelist for email content sanitization
     */
    public static Safelist prepareSafeListForEmailContent() {
        // The relaxed list is extended so img src may also use data: and cid: URLs, which inline
        // images referenced by Content-ID rely on. Layout attributes are kept on every tag, and
        // relative URLs are kept as written instead of being dropped for lacking a base URI.
        return Safelist.relaxed()
                .addProtocols("img", "src", "http", "https", "data", "cid", "mailto")
                .addAttributes(":all", "class", "style", "bgcolor", "align", "border", "cellpadding", "cellspacing")
                .preserveRelativeLinks(true);
    }

    /**
     * Convert InputStream to string
     *
     * @param inputStream stream to read
     * @param charset     text encoding
     * @return converted inputStream
     */
    public static String mkString(final InputStream inputStream, final String charset) {
        try (Scanner scanner = new Scanner(inputStream, charset)) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as one token. An empty stream has no token and gives an empty string.
            // Closing the Scanner also closes the stream.
            scanner.useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Get all charsets being used.
     * If an unknown encoding is used will rely on UTF-8
     *
     * @param contentHeader that potentially contains the charset i.e multipart/mixed; charset="us-ascii"
     * @return charset of the emailContent
     */
    private static String getCharSet(final String contentHeader) {
        String charset = "UTF-8";
        try {
            // The value of the charset parameter, e.g. iso-8859-15 in text/plain; charset="iso-8859-15".
            Matcher parameter = CHARSET_PARAMETER.matcher(contentHeader);
            String name = parameter.find() ? parameter.group(1) : null;
            if (name != null) {
                // The whole value is compared, ignoring case, with the canonical names. If nothing
                // matches, the result stays UTF-8.
                for (String charSetName : Charset.availableCharsets().keySet()) {
                    if (charSetName.equalsIgnoreCase(name)) {
                        charset = charSetName;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // A null header throws NullPointerException in the matcher, which ends up here; UTF-8
            // is then returned.
            logger.info("Failed to determine the charset from the email part: " + contentHeader, ex);
        }
        return charset;

    }

    /**
     * Converts an Address[] to a List<String>
     *
     * @param addressArray that contains all the mailAddresses
     * @return list of string elements
     */
    public static List<String> toListOfStrings(final Address[] addressArray) {
        List<String> outputList = new ArrayList<>();
        // A null array gives an empty list, never null.
        if (addressArray == null) return outputList;
        for (Address address : addressArray) {
            if (address instanceof InternetAddress) {
                InternetAddress inetAdd = (InternetAddress) address;
                // The Unicode form keeps non-ASCII personal names readable instead of
                // MIME-encoded.
                outputList.add(inetAdd.toUnicodeString());
            } else {
                outputList.add(address.toString());
            }

        }
        return outputList;
    }
}
