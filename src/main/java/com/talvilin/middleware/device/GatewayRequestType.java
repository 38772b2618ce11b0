/*
 * Names the kinds of lookups the device code makes against the gateway.
 */
package com.talvilin.middleware.device;

enum GatewayRequestType {
	GET_KSN_INFO,
	GET_DEVICE_INFO,
	GET_MANIFEST,
	GET_MERCHANT_CAPABILITIES,
	GET_MERCHANT_TERM_CONFIG,
	GET_MP200_CONFIG,
	GET_MD5_FILE_FROM_GATEWAY
}
