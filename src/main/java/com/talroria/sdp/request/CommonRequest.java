/*
 * Envelope for one request: a command name plus an untyped content object, so any body, such as a
 * DeviceRequest subclass, can travel under a single command.
 */
package com.talroria.sdp.request;

/**
 * 请求报文 {"command":..,"content":{..}}
 */
public class CommonRequest {

    private String command;
    private Object content;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
