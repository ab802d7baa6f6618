package com.dravivo.datahub.connector.email.model;

/**
 * An enumerated list of Email Flag IDs.
 */
public enum EmailFlags {
    ANSWERED, DELETED, DRAFT, FLAGGED, RECENT, SEEN
}
