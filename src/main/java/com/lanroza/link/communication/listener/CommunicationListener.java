/*
 * Callback pair reporting whether opening a communication channel succeeded or failed.
 */
package com.lanroza.link.communication.listener;

/**
 * Communication listener
 */
public interface CommunicationListener {

    void onSuccess();

    void onFaild(String errorMessage);
}
