/*
 * Order for fetching mail; receive accounts default to OLDEST.
 */
package com.dravivo.datahub.connector.email.model;

public enum FetchStrategy {
  LATEST, OLDEST;
}
