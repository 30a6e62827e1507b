/*
 * Mutable holder grouping three strings, parseIP, fakeIP and parseDomain, with an int array
 * parseIPIndex; no setter checks the values or relates them to one another.
 */
package com.talroria.sdp.vo;

public class DNSParsePair {

    private String parseIP;
    private String fakeIP;
    private String parseDomain;
    private int[] parseIPIndex;

    public String getParseIP() {
        return parseIP;
    }

    public void setParseIP(String parseIP) {
        this.parseIP = parseIP;
    }

    public String getFakeIP() {
        return fakeIP;
    }

    public void setFakeIP(String fakeIP) {
        this.fakeIP = fakeIP;
    }

    public String getParseDomain() {
        return parseDomain;
    }

    public void setParseDomain(String parseDomain) {
        this.parseDomain = parseDomain;
    }

    public int[] getParseIPIndex() {
        return parseIPIndex;
    }

    /**
     * Keeps the caller's array reference rather than a copy, so later writes to that array show
     * through getParseIPIndex.
     */
    public void setParseIPIndex(int[] parseIPIndex) {
        this.parseIPIndex = parseIPIndex;
    }
}
