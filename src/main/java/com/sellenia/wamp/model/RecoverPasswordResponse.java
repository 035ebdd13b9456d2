package com.sellenia.wamp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to a password recovery request. statusMessage is "OK" when the password was sent, and
 * communicationChannel tells where to, such as an e-mail address. Unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecoverPasswordResponse {

    private String communicationChannel;
    private String statusMessage;

    public String getCommunicationChannel() {
        return communicationChannel;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return "RecoverPasswordResponse: { "
                + "statusMessage: [" + statusMessage + "], "
                + "communicationChannel: [" + communicationChannel + "] }";
    }
}
