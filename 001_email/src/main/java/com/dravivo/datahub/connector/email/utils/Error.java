/*
 * Lists the email connector's error conditions, each pairing a numeric code with a message text.
 * toString renders a constant as "EC", then the code as zero-padded three-digit uppercase hex,
 * then ": " and the description. getMessage either returns that text as it is or uses it as a
 * format string, so descriptions containing %s can take a value such as a server name or email
 * address. Codes are not unique: 70 and 71 are each used by two constants, so the printed code
 * alone does not tell those pairs apart.
 */
package com.dravivo.datahub.connector.email.utils;

public enum Error
{
	EMPTY_PROTOCOL(1, "Incoming/Outgoing protocol not set."),
	EMPTY_SERVER_HOST(2, "Server host is not set."),
	EMPTY_SERVER_PORT(3, "Server port is not set."),
	SUPPORTED_SMTP_ONLY(4, "SMTP protocol should be only used for sending the mail."),
	/**
	 * Pass the server to getMessage to fill the %s, e.g. getMessage("imap.example.org").
	 */
	EMAIL_SERVER_CONFIG_NOT_FOUND(5, "Unable to fetch mail server config for the server %s"),
	ERROR_PROCESSING_AUTO_CONFIG(6, "Error while processing auto config data for email address %s"),
	NOT_SUPPORTED_CLEAR_TEXT_PASSWORD(7, "Clear text password is not supported."),
	EMPTY_INCOMING_EMAIL_CONFIG(8, "Incoming email configuration not found."),
	EMPTY_OUTGOING_EMAIL_CONFIG(9, "Outgoing email configuration not found."),
	EMPTY_NOTIFICATION_LISTENER(16, "Email notification listener not found."),
	NOT_REGISTERED_FETCH_EMAIL_LISTENER(17, "FetchEmailListener not registered, Please register by using method registerOnFetchEmailListener()."),
	EMPTY_MOVE_FOLDER(18, "Move Folder is not set."),
	NOT_SAME_MOVE_SEARCH_FOLDER(19, "Move folder cannot be same as Search folder."),
	/**
	 * Has no placeholder, so getMessage returns it unchanged even when given arguments, because
	 * String.format ignores extra arguments.
	 */
	FOLDER_LIST_NOT_FOUND(20, "Could not fetch folder list - "),
	ERROR_FETCHING_EMAILS(21, "Error while fetching emails."),
	ERROR_CREATE_STORE(22, "Error while creating store."),
	NOT_SUPPORTED_EMAIL_NOTIFICATION_POP3(23, "Email notifications not supported for POP3 protocol. Try using IMAPS."),
	EMPTY_ACCESS_TOKEN_OAUTH(24, "OAuth access token not found, try to re-authorize the account."),
	ERROR_CREATE_SESSION(25, "Error while creating session."),
	ERROR_SERVER_IDLE_COMMAND_SUPPORT(32, "Error while checking if server supports IDLE command."),
	ERROR_STOPPING_NOTIFICATION_LISTENER(33, "Error while stopping notification listener."),
	UNSUPPORTED_EMAIL_CONTENT(34, "Unsupported email content type."),
	EMPTY_EMAIL_ACCOUNT(35, "Email account not found."),
	EMPTY_EMAIL_ID(36, "EmailId is not set."),
	EMPTY_LDAP_CONFIG(37, "LDAPConfiguration is not set."),
	EMPTY_EMAIL_BODY(38, "Email body cannot be empty. Please use content/plainBody to set email body."),
	EMPTY_EMAIL_RECIPIENT(39, "No recipients given, cannot send email."),
	INVALID_CERTIFICATE(40, "Email not sent to the following user(no valid certificate) : "),
	ERROR_FETCH_RECIPIENT_CERTIFICATE(41, "Error while fetching recipient certificate"),
	EMPTY_BASE_DN(48, "BaseDN is not set."),
	EMPTY_CERTIFICATE_ATTRIBUTE(49, "Certificate attribute is not found."),
	EMPTY_SIGNING_CERTIFICATE(50, "Email signing certificate cannot be empty."),
	EMPTY_SIGNING_CERTIFICATE_PASSPHRASE(51, "Email signing certificate passphrase cannot be empty."),
	ERROR_SERVER_CONNECT(52, "Error while connecting to server."),
	EMPTY_EMAIL_TEMPLATE(53, "Email template object is not set."),
	EMPTY_EMAIL_OBJECT(54, "Email object cannot be empty."),
	EMPTY_EMAIL_MESSAGE_OBJECT(55, "Email message object is not set."),
	EMPTY_LDAP_HOST(56, "LDAP host is not set."),
	EMPTY_LDAP_PORT(57, "LDAP port is not set."),
	EMPTY_DIGITAL_SIGNATURE(64, "Digital signature is not configured for email account."),
	ERROR_FETCH_CERTIFICATE_CONTENT(65, "Error while fetching digital certificate content."),
	ERROR_FETCH_ATTACHMENT_CONTENT(66,"Error while fetching attachment content."),
	ERROR_SEND_MAIL(67, "Error while sending mails."),
	ERROR_START_MSG_COUNT_LISTENER(68,"Error while starting message count listener."),
	INVALID_INCOMING_PROTOCOL(69, "Notification for new email is only supported for IMAP(s) protocol."),
	INCORRECT_INCOMING_CONFIG(70, "Connection with incoming server is failed. "),
	/**
	 * Shares code 70 with the constant above; getMessage("timeout") yields "EC0x046: Connection
	 * with incoming server is failed with error timeout ".
	 */
	INVALID_INCOMING_CONFIG(70, "Connection with incoming server is failed with error %s "),
	INCORRECT_OUTGOING_CONFIG(71, "Connection with outgoing server is failed. "),
	INVALID_OUTGOING_CONFIG(71, "Connection with outgoing server is failed with error %s "),
	EMPTY_ATTACHMENT_POSITION(72, "Attachment position is not set."),
	EMPTY_MESSAGE_HANDLING(80, "Message handling is not set."),
	EMPTY_FETCH_STRATEGY(81, "Fetch strategy is not set."),
	ERROR_IDLE_CONNECTION(82, "Server doesn't support IDLE connection."),
	EMPTY_MAIL_ADDRESS(83, "Shared mail address is null or empty.");

	/**
	 * Instance field with the same value in every constant; it starts every rendered message.
	 */
	private final String PREFIX = "EC";
	private final int code;
	private final String description;

	private Error(int code, String description) {
		this.code = code;
		this.description=  description;
	}
	
	public String getMessage(Object... params) {
	    // With no arguments the placeholder is left literal, e.g.
	    // EMAIL_SERVER_CONFIG_NOT_FOUND.getMessage() returns "EC0x005: Unable to fetch mail server
	    // config for the server %s".
	    if(params==null || params.length==0) {
	        return this.toString();
	    }
		// The whole rendered text, prefix included, is the format string, so a % in a description
		// is parsed as a format specifier, and fewer arguments than placeholders makes
		// String.format throw.
		return String.format(toString(), params);
	}

	@Override
	public String toString() {
		// %03X pads to three hex digits: code 5 gives "EC0x005", code 67 gives "EC0x043".
		return PREFIX + String.format("0x%03X", code) + ": " + description;
	}
}
