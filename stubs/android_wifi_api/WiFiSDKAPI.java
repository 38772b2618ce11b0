/*
 * Stand-in for the SNBC Wi-Fi SDK's WiFiSDKAPI (Wi-Fi administration). The code only declares an
 * unused SNBCHelper field of this type, so it has no members.
 */
package android_wifi_api;

public class WiFiSDKAPI {
}
