package com.talvilin.library.device;

import java.util.ArrayList;

/**
 * IPSearchCallback Interface
 *
 * This interface provides the function for passing back an arraylist of
 * IP addresses found by a search.
 *
 */
public interface IPSearchCallback
{
    /**
     * finishedSearchingIPs method
     *
     * passes back an arraylist of the IP addresses that were found.
     *
     * @param ipDevices a arraylist of all of the IP Addresses found on the network
     */
    void finishedSearchingIPs(ArrayList<String> ipDevices);
}
