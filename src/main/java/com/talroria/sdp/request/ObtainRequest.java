package com.talroria.sdp.request;

/**
 * online请求参数
 */
public class ObtainRequest extends DeviceRequest {
}
