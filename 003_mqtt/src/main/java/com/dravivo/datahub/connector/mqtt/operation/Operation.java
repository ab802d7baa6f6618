package com.dravivo.datahub.connector.mqtt.operation;

import com.dravivo.datahub.connector.mqtt.BrokerConnectionException;

/**
 * One broker action. Its work runs through Client.performOperation, so a broker failure arrives
 * as BrokerOperationFailed.
 */
public interface Operation {
    /**
     * A missing client may have to be created and connected first, hence
     * BrokerConnectionException.
     */
    void execute() throws BrokerOperationFailed, BrokerConnectionException;
}
