/*
 * Holds two route lists, inet and inet6, each entry a string in addr/prefix form; setters store
 * the lists as given, not copies.
 */
package com.talroria.sdp.vo;

import java.util.List;

/**
 * 网关下发的路由，每项为 addr/prefix
 */
public class Routes {

    private List<String> inet;
    private List<String> inet6;

    public List<String> getInet() {
        return inet;
    }

    public void setInet(List<String> inet) {
        this.inet = inet;
    }

    public List<String> getInet6() {
        return inet6;
    }

    public void setInet6(List<String> inet6) {
        this.inet6 = inet6;
    }
}
