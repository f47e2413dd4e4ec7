package com.lanroza.link.communication.base;

import com.lanroza.link.communication.listener.CommunicationListener;

/**
 * Communication base interface
 */
public interface BaseCommunication {

    /**
     * Open connection
     * @param listener Communication result callback
     */
    void openCommunication(CommunicationListener listener);

    /**
     * Close connection
     */
    void closeCommunication();
}
