/*
 * Checked exception for email connector failures, with an optional wrapped cause.
 */
package com.dravivo.datahub.connector.email.utils;

public class EmailConnectorException extends Exception
{
	public EmailConnectorException(String message) {
		super(message);
	}

	public EmailConnectorException(String message, Exception e) {
		super(message,e);
	}
}
