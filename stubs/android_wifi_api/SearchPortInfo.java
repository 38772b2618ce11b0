/*
 * Stand-in for the SNBC Wi-Fi SDK's SearchPortInfo: one printer found by a network search. The
 * code only names it in POSInterfaceAPI.WIFISearchPort, which finds nothing, so it has no
 * members.
 */
package android_wifi_api;

public class SearchPortInfo {
}
