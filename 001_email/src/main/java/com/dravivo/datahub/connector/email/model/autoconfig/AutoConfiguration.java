/*
 * Finds incoming and outgoing mail server settings for an email address. getEmailProvider takes
 * the domain after '@' and queries a public ISP configuration database over HTTPS. If the reply is
 * not 200, it looks up the domain's MX record, cuts the mail host down to its last two labels and
 * queries the database again. A returned XML document is accepted only if it lists cleartext
 * password authentication; it is then parsed into an EmailProvider, with SMTP servers as outgoing
 * and IMAP or POP3 servers as incoming. All methods are static, and the only state is the logger.
 */
package com.dravivo.datahub.connector.email.model.autoconfig;

import com.dravivo.datahub.connector.email.model.Protocol;
import com.dravivo.datahub.connector.email.utils.LibraryPropertiesProvider;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AutoConfiguration {

  static Logger logger = LoggerFactory.getLogger(AutoConfiguration.class);

  /**
   * Name of the element holding the connection type, for example SSL or STARTTLS, in both incoming
   * and outgoing server entries.
   */
  public static final String SOCKET_TYPE = "socketType";

  AutoConfiguration() {

  }

  /**
   * Throws ReceiveMailsException when neither lookup yields a provider, when the document lacks
   * cleartext password authentication, or when I/O or XML parsing fails.
   */
  public static EmailProvider getEmailProvider(String emailID) throws ReceiveMailsException {

    String server = emailID.substring(emailID.indexOf('@') + 1);
    try {
      EmailProvider emailProvider = getEmailProviderFromISPDB(server);
      // Null here only means a non-200 reply. A document without cleartext password authentication
      // throws instead and skips this fallback.
      if (emailProvider == null) {
        logger.debug("mail provider is not found in ISP DB, trying fallback by querying on MX records on server {}",
            server);
        String emailDomain = getEmailDomainFromMXRecords(server);
        // DNS failures also end up here, because getEmailDomainFromMXRecords returns null instead
        // of throwing.
        if (emailDomain == null || emailDomain.isEmpty()) {
          logger.debug("Mail server domain is not found in MX records for the server {}", server);
        } else {
          emailProvider = getEmailProviderFromISPDB(emailDomain);
          if (emailProvider == null) {
            logger
                .debug("In the fallback, mail provider is not found in ISP DB for email domain {} for email Id {}",
                    emailDomain, emailID);
          }
        }
      }
      if (emailProvider == null) {
        throw new ReceiveMailsException(String.format("Unable to find mail server config for the server %s", server));
      }
      return emailProvider;
    } catch (IOException | ParserConfigurationException | SAXException e) {
      // A ReceiveMailsException from the lookup is not caught here and propagates with its own
      // message.
      throw new ReceiveMailsException("Error while processing auto config data for email address " + emailID);
    }
  }

  /**
   * Returns the last two labels of the first MX host, or null when there is no record, the host is
   * blank, or any exception occurs.
   */
  public static String getEmailDomainFromMXRecords(String server) {
    try {
      Hashtable<Object, Object> env = new Hashtable<>();
      // Uses the JNDI DNS provider; the server it asks comes from the auto.config.mxDNS library
      // property.
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
      env.put(Context.PROVIDER_URL, LibraryPropertiesProvider.getProperty("auto.config.mxDNS"));
      InitialDirContext ctx = new InitialDirContext(env);
      Attributes allAttr;
      // The context is closed in finally, so a failed lookup still releases it.
      try {
        allAttr = ctx.getAttributes(server, new String[]{"MX"});
      } finally {
        ctx.close();
      }
      Attribute mxAttr = allAttr.get("MX");
      if (mxAttr != null && mxAttr.getAll().hasMoreElements()) {
        // An MX value reads like "10 mx.example.com.", preference then host, so index 1 is the
        // host. Only the first value returned is used, without sorting by preference. A value with
        // no space throws and ends in the catch, which returns null.
        String mxRec = mxAttr.getAll().nextElement().toString().split(" ")[1];
        if (mxRec == null || mxRec.isBlank()) {
          return null;
        }
        // DNS returns fully qualified names with a trailing dot, which is dropped before the dots
        // are counted.
        mxRec = mxRec.endsWith(".") ? mxRec.substring(0, mxRec.length() - 1) : mxRec;
        //for subdomain part in the MX server ex. alt1.gmail-smtp-in.l.google.com or alt2.gmail-smtp-in.l.google.com
        if (!mxRec.isBlank() && mxRec.chars().filter(ch -> ch == '.').count() > 1) {
          // Applies to names with two dots or more. For
          // "alt1.gmail-smtp-in.l.google.com", tld is ".com", root is "google" and the result is
          // "google.com"; "mx.example.com" gives "example.com". A bare domain is returned unchanged.
          String tld = mxRec.substring(mxRec.lastIndexOf("."));
          mxRec = mxRec.substring(0, mxRec.lastIndexOf("."));
          if (!mxRec.isBlank() && mxRec.contains(".")) {
            String root = mxRec.substring(mxRec.lastIndexOf(".") + 1);
            mxRec = root + tld;
          }
        }
        return mxRec;
      }
    } catch (Exception e) {
      logger.debug("Unable to get domain information from MX records for the server {}", server);
      return null;
    }
    return null;
  }

  /**
   * Returns null for any non-200 status so the caller can try a fallback; a 200 reply without
   * cleartext password authentication throws instead.
   */
  private static EmailProvider getEmailProviderFromISPDB(String server) throws IOException, ParserConfigurationException, SAXException , ReceiveMailsException{
    URL url = new URL("https://autoconfig.thunderbird.net/v1.1/" + server);
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setRequestMethod("GET");
    con.setInstanceFollowRedirects(true);
    con.connect();
    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
      // An XML declaration is put in front of the body, and the body lines are rejoined with
      // newlines before parsing.
      String xmlString = "<?xml version=\"1.0\"?>";
      try (InputStream inputStream = con.getInputStream();
          InputStreamReader ir = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
        xmlString += new BufferedReader(ir).lines().collect(Collectors.joining("\n"));
      }
      con.disconnect();
      // Exact substring match on the raw text, done before parsing; a document that lists only
      // other authentication methods is rejected.
      if(!xmlString.contains("<authentication>password-cleartext</authentication>")){
        throw new ReceiveMailsException("Clear text password is not supported");
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // These JAXP settings limit which protocols the parser may use to load any external DTD or
      // schema the document references.
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      DocumentBuilder builder = factory.newDocumentBuilder();
      try (ByteArrayInputStream input = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8))) {
        Document doc = builder.parse(input);
        // normalize merges adjacent text nodes so getTextContent reads whole values.
        doc.getDocumentElement().normalize();
        EmailProvider emailProvider = new EmailProvider();
        // Outgoing servers are parsed before incoming; both lists keep document order and may be
        // empty.
        emailProvider.setOutgoingServers(getOutgoingServers(doc));
        emailProvider.setIncomingServers(getIncomingServers(doc));
        return emailProvider;
      }
    } else {
      logger.debug("Unable to fetch mail server config due to response code {} for the server {}",
          con.getResponseCode(), server);
      con.disconnect();
      return null;
    }
  }

  /**
   * Keeps only outgoingServer elements whose type attribute is smtp in any case; hostname, port
   * and socketType are each read from their first matching child element.
   */
  private static List<OutgoingServer> getOutgoingServers(Document doc) {
    NodeList outgoingServerNodeList = doc.getElementsByTagName("outgoingServer");
    List<OutgoingServer> outgoingServers = new ArrayList<>();
    for (int temp = 0; temp < outgoingServerNodeList.getLength(); temp++) {
      OutgoingServer outgoingServer = new OutgoingServer();
      Node outgoingServerNode = outgoingServerNodeList.item(temp);
      if (outgoingServerNode.getNodeType() == Node.ELEMENT_NODE) {
        Element eElement = (Element) outgoingServerNode;
        String type = eElement.getAttribute("type");
        if (type.equalsIgnoreCase("smtp")) {
          outgoingServer.setType(Protocol.SMTP);
          // getElementsByTagName searches all descendants, and item(0) takes the first match.
          outgoingServer.setHostname(eElement.getElementsByTagName("hostname").item(0).getTextContent());
          outgoingServer.setPort(Integer.parseInt(eElement.getElementsByTagName("port").item(0).getTextContent()));

          String socketType = eElement.getElementsByTagName(SOCKET_TYPE).item(0).getTextContent();
          // SSL sets useSSL, STARTTLS sets useTLS, and any other socket type leaves both unset.
          if (socketType.equalsIgnoreCase("SSL")) {
            outgoingServer.setUseSSL(true);
          } else if (socketType.equalsIgnoreCase("STARTTLS")) {
            outgoingServer.setUseTLS(true);
          }

          outgoingServers.add(outgoingServer);
        }
      }
    }
    return outgoingServers;
  }

  /**
   * Keeps incomingServer elements of type imap or pop3 in any case and skips other types. The
   * socket type text is both stored as read and used to pick the protocol.
   */
  private static List<IncomingServer> getIncomingServers(Document doc) {
    NodeList nList = doc.getElementsByTagName("incomingServer");
    List<IncomingServer> incomingServersList = new ArrayList<>();
    for (int temp = 0; temp < nList.getLength(); temp++) {
      Node nNode = nList.item(temp);
      IncomingServer incomingServer = new IncomingServer();
      if (nNode.getNodeType() == Node.ELEMENT_NODE) {
        String type = ((Element) nNode).getAttribute("type");

        if (type.equalsIgnoreCase("imap") || type.equalsIgnoreCase("pop3")) {
          Element eElement = (Element) nNode;
          String socketType = eElement.getElementsByTagName(SOCKET_TYPE).item(0).getTextContent();
          setProtocolFromTypeAndSocketType(incomingServer, type, socketType);
          incomingServer.setHostname(eElement.getElementsByTagName("hostname").item(0).getTextContent());
          incomingServer.setPort(Integer.parseInt(eElement.getElementsByTagName("port").item(0).getTextContent()));
          incomingServer
              .setSocketType(eElement.getElementsByTagName(SOCKET_TYPE).item(0).getTextContent());
          incomingServersList.add(incomingServer);
        }
      }
    }
    return incomingServersList;
  }

  /**
   * Maps the pair to a Protocol: imap with SSL gives IMAPS, while imap with anything else, for
   * example STARTTLS, gives IMAP; pop3 gives POP3S or POP3 the same way. Other types leave the
   * type unset, but the caller already filters them out.
   */
  private static void setProtocolFromTypeAndSocketType(IncomingServer incomingServer, String type,
      String socketType) {
    if (type.equalsIgnoreCase("imap") && socketType.equalsIgnoreCase("SSL")) {
      incomingServer.setType(Protocol.IMAPS);
    } else if (type.equalsIgnoreCase("imap")) {
      incomingServer.setType(Protocol.IMAP);
    } else if (type.equalsIgnoreCase("pop3") && socketType.equalsIgnoreCase("SSL")) {
      incomingServer.setType(Protocol.POP3S);
    } else if (type.equalsIgnoreCase("pop3")) {
      incomingServer.setType(Protocol.POP3);
    }
  }
}
