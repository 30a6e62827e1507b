/*
 * Holds one decoded server reply: the command it answers, a result code, a comment text and the
 * content.
 */
package com.talroria.sdp.vo;

/**
 * 服务端返回报文，content保留为JSON文本
 */
public class CommonResult {

    private String command;
    /**
     * result is kept as text; in the tests a success reply carries "100" and a refusal "101" with
     * its reason in comment.
     */
    private String result;
    private String comment;
    private String content;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
