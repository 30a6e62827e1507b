/*
 * Decodes the fixed 40-byte IPv6 header at the start of a byte array into numeric fields. The
 * array is handed to the constructor, but nothing is decoded until getIpv6Header is called, so
 * before that call every getter returns zero or whatever a setter stored. Each 16-byte address is
 * split into four big-endian 32-bit words held in longs, so the values stay within 0 to 4294967295
 * and never turn negative. The setters only overwrite fields and never touch the byte array.
 */
package com.talroria.sdp.vo;

public class Ipv6Header {
    private short version;//版本
    private short TrafficClass;//通信量
    private long FlowLabel;//顺序流标签

    private int PayLoadLength;//载荷长度
    private short NextHeader;//下一头部
    private short HopLimit;//跳数限制

    private long SourceAddress1;//源地址1
    private long SourceAddress2;//源地址2
    private long SourceAddress3;//源地址3
    private long SourceAddress4;//源地址4

    private long DestinationAddress1;//目的地址1
    private long DestinationAddress2;//目的地址2
    private long DestinationAddress3;//目的地址3
    private long DestinationAddress4;//目的地址4

    /**
     * Read only when getIpv6Header runs, so edits made to this array between construction and that
     * call change the decoded values.
     */
    private byte[] data;

    public Ipv6Header(byte[] data)
    {
        // No copy and no null check happen here; data must be non-null by the time getIpv6Header
        // reads its length.
        this.data=data;
    }

    //解析IPv6头部信息，数据不足40字节时不解析
    public void getIpv6Header(){
        // Shorter input returns silently and leaves every field as it was; at 40 or more bytes
        // every index read below, up to 39, is in bounds. For leading bytes 0x60 0x12 0x34 0x56,
        // version is 6, traffic class joins the low nibble of byte 0 with the high nibble of byte
        // 1 to give 0x01, and flow label joins the low nibble of byte 1 with bytes 2 and 3 to give
        // 0x23456.
        if (data.length < 40) return;

        //获取版本号
        version=(short)((data[0] & 0xf0) >> 4);

        //获取通信量类别
        TrafficClass=(short)((data[0] & 0x0f)<<4| (short)(data[1] & 0xf0)>>4);

        //获取流标签
        FlowLabel=(long)((data[1] & 0x0f))<<16 | (long)(data[2] & 0xff) << 8 | (data[3] & 0xff);

        //获取载荷长度
        PayLoadLength = (((data[4] & 0xff) << 8) | (data[5] & 0xff));

        //下一头部
        NextHeader = (short) (data[6] & 0xff);

        //跳数限制
        HopLimit = (short) (data[7] & 0xff);

        //获取源IP
        SourceAddress1 = (long) (data[8] & 0xff)<<24 | (long) (data[9] & 0xff) << 16 | (long) (data[10] & 0xff) << 8 | (long) (data[11] & 0xff);
        // Each word packs four bytes high to low, casting to long before shifting so a top byte
        // such as 0xC0 cannot make the result negative; bytes C0 A8 00 01 give 0xC0A80001, which
        // is 3232235521. This word and the next two start at offsets 12, 16 and 20.
        SourceAddress2 = (long) (data[12] & 0xff)<<24 | (long) (data[13] & 0xff) << 16 | (long) (data[14] & 0xff) << 8 | (long) (data[15] & 0xff);
        SourceAddress3 = (long) (data[16] & 0xff)<<24 | (long) (data[17] & 0xff) << 16 | (long) (data[18] & 0xff) << 8 | (long) (data[19] & 0xff);
        SourceAddress4 = (long) (data[20] & 0xff)<<24 | (long) (data[21] & 0xff) << 16 | (long) (data[22] & 0xff) << 8 | (long) (data[23] & 0xff);

        //获取目标IP
        DestinationAddress1 = (long) (data[24] & 0xff)<<24 | (long) (data[25] & 0xff) << 16 | (long) (data[26] & 0xff) << 8 | (long) (data[27] & 0xff);
        // The remaining destination words follow at offsets 28, 32 and 36 with the same packing,
        // the last one ending at byte 39.
        DestinationAddress2 = (long) (data[28] & 0xff)<<24 | (long) (data[29] & 0xff) << 16 | (long) (data[30] & 0xff) << 8 | (long) (data[31] & 0xff);
        DestinationAddress3 = (long) (data[32] & 0xff)<<24 | (long) (data[33] & 0xff) << 16 | (long) (data[34] & 0xff) << 8 | (long) (data[35] & 0xff);
        DestinationAddress4 = (long) (data[36] & 0xff)<<24 | (long) (data[37] & 0xff) << 16 | (long) (data[38] & 0xff) << 8 | (long) (data[39] & 0xff);

    }

    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public short getTrafficClass() {
        return TrafficClass;
    }

    public void setTrafficClass(short trafficClass) {
        TrafficClass = trafficClass;
    }

    public long getFlowLabel() {
        return FlowLabel;
    }

    public void setFlowLabel(long flowLabel) {
        FlowLabel = flowLabel;
    }

    /**
     * After parsing this lies in 0 to 65535, built from bytes 4 and 5 high byte first; the setter
     * accepts any int.
     */
    public int getPayLoadLength() {
        return PayLoadLength;
    }

    public void setPayLoadLength(int payLoadLength) {
        PayLoadLength = payLoadLength;
    }

    public short getNextHeader() {
        return NextHeader;
    }

    public void setNextHeader(short nextHeader) {
        NextHeader = nextHeader;
    }

    public short getHopLimit() {
        return HopLimit;
    }

    public void setHopLimit(short hopLimit) {
        HopLimit = hopLimit;
    }

    public long getSourceAddress1() {
        return SourceAddress1;
    }

    public void setSourceAddress1(long sourceAddress1) {
        SourceAddress1 = sourceAddress1;
    }

    public long getSourceAddress2() {
        return SourceAddress2;
    }

    public void setSourceAddress2(long sourceAddress2) {
        SourceAddress2 = sourceAddress2;
    }

    public long getSourceAddress3() {
        return SourceAddress3;
    }

    public void setSourceAddress3(long sourceAddress3) {
        SourceAddress3 = sourceAddress3;
    }

    public long getSourceAddress4() {
        return SourceAddress4;
    }

    public void setSourceAddress4(long sourceAddress4) {
        SourceAddress4 = sourceAddress4;
    }

    public long getDestinationAddress1() {
        return DestinationAddress1;
    }

    public void setDestinationAddress1(long destinationAddress1) {
        DestinationAddress1 = destinationAddress1;
    }

    public long getDestinationAddress2() {
        return DestinationAddress2;
    }

    public void setDestinationAddress2(long destinationAddress2) {
        DestinationAddress2 = destinationAddress2;
    }

    public long getDestinationAddress3() {
        return DestinationAddress3;
    }

    public void setDestinationAddress3(long destinationAddress3) {
        DestinationAddress3 = destinationAddress3;
    }

    public long getDestinationAddress4() {
        return DestinationAddress4;
    }

    public void setDestinationAddress4(long destinationAddress4) {
        DestinationAddress4 = destinationAddress4;
    }
}
