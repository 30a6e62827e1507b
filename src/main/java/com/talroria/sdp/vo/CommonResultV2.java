/*
 * Adds nextcmd, the reply's named next command, to the fields of CommonResult.
 */
package com.talroria.sdp.vo;

/**
 * V2接口返回报文，多一个下一步命令nextcmd
 */
public class CommonResultV2 extends CommonResult {

    private String nextcmd;

    public String getNextcmd() {
        return nextcmd;
    }

    public void setNextcmd(String nextcmd) {
        this.nextcmd = nextcmd;
    }
}
