/*
 * Discovers hosts on the local network on a background thread. It picks the first IPv4 address of
 * an interface that is up, not loopback and not virtual, and falls back to IPv6 when there is
 * none. It then probes every address that shares all but the last part of that address, using one
 * thread per probe. Each address that answers is collected through addIP, and the list is handed
 * to the callback at the end of the run.
 */
package com.talvilin.library.device;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class SearchIP extends Thread
{
    /**
     * Written concurrently by the probe threads through addIP and never cleared, so every callback
     * receives this same growing list object.
     */
    ArrayList<String> ipAddresses = new ArrayList<String>();
    /**
     * Probe threads of the current sweep, replaced at the start of each printReachableHosts call
     * and used only to wait for them to end.
     */
    private ArrayList<Thread> threads;
    private NetworkPrinterConnectionInterface callback;
    private Context context;
    
    public SearchIP( Context context, NetworkPrinterConnectionInterface callback)
    {
        this.context = context;
        this.callback = callback;
        
    }

    
    /**
     * Starts the scan asynchronously; since a Thread can be started only once, a second call on
     * the same instance throws IllegalThreadStateException.
     */
    public void findIPs()
    {
        start();
    }
    
    
    
    /**
     * Synchronized because up to 255 probe threads append at the same time and ArrayList has no
     * locking of its own.
     */
    public synchronized void addIP( String ip )
    {
        this.ipAddresses.add( ip );
    }
    
    
    /**
     * Looks for an IPv6 address only when the IPv4 lookup finds none or throws; a SocketException
     * from either lookup counts as no address.
     */
    public void run()
    {
        //let's get the wireless addresses
        InetAddress wlanipAddress = null;
        try 
        {
            
            log("Getting WLANIPADDRESSES");
            wlanipAddress = getWLANipAddress("IPv4");
            
        } 
        catch (SocketException e)
        {
            e.printStackTrace();
        }
        if( wlanipAddress != null )
        {
            //found the IPV4 address let's run the subnet
            try
            {
                log("printReachableHosts");
                printReachableHosts(wlanipAddress);
            }
            catch (SocketException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            //try the IPV6
            try
            {
                wlanipAddress = getWLANipAddress("IPv6");
            }
            catch (SocketException e)
            {
                e.printStackTrace();
            }
            if( wlanipAddress != null )
            {
                //found the IPV6 address let's run the subnet
                try 
                {
                    printReachableHosts(wlanipAddress);
                }
                catch (SocketException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // With no usable address the list is still reported (empty unless an earlier scan
                // filled it), so the caller is not left waiting.
                log("Not FOund");
                if( callback != null )
                {
                    callback.finishedSearchingIPs( this.ipAddresses );
                }
            }
            
        }
    }


    private void log( String message )
    {
        Log.d("SearchIP", message );
    }


    /**
     * Blocks until every probe ends, which is why it runs on the scanning thread rather than the
     * caller's.
     */
    public void printReachableHosts( InetAddress ipAddress ) throws SocketException
    {
        this.threads = new ArrayList<Thread>();
        
        final String myIpAddress = ipAddress.toString().substring(1);
        final int lastOctet = myIpAddress.lastIndexOf('.');
        // An address without a dot, as in the usual IPv6 text form, cannot be split into a prefix,
        // so the sweep is skipped and the current list is reported.
        if( lastOctet < 0 )
        {
            if( callback != null )
            {
                callback.finishedSearchingIPs( this.ipAddresses );
            }
            return;
        }
        String subnet = myIpAddress.substring( 0, lastOctet) + ".";
        Thread t;
        log( "MY IP ADDRESS = " + myIpAddress );
        
        for (int i = 0; i < 256; i++) 
        {
            final String otherAddress = subnet + String.valueOf(i);
            t = new Thread()
            {
                public void run()
                {
                    {
                        try
                        {
                            log("ipAddress = otherAddress: " + myIpAddress + " = " + otherAddress);
                            // Our own address is not probed; every other address gets one
                            // isReachable check with a 500 ms timeout.
                            if(!myIpAddress.equals(otherAddress))
                            {
                                if (InetAddress.getByName(otherAddress.toString()).isReachable(500))
                                {
                                    log("The IP address is: " + otherAddress);
                                    addIP(otherAddress);
                                }
                            }
                        }
                        catch (UnknownHostException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    
                }
                
            };
            t.start();
            threads.add( t );
            
            
        }
        log( "Waiting for Threads to Finish");
        //wait for all the threads to come back
        for( Thread thread : threads )
        {
            // The outer loop finishes only after every probe thread has ended; an interrupt is
            // printed and the polling continues.
            while( thread.isAlive() )
            {
                try
                {
                    Thread.sleep( 10 );
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        // Runs after the wait loop, so the callback sees every address that answered during this
        // sweep.
        if( callback != null )
        {
            callback.finishedSearchingIPs( this.ipAddresses );
        }
    }
    
    
    /**
     * Requires an IPv4 address to exist, because getWLANipAddress returns null otherwise; the
     * leading slash is stripped as in printReachableHosts.
     */
    public String getLocalIP() throws SocketException
    {
        String ip = this.getWLANipAddress("IPv4").toString().substring(1);
        
        return ip;
    }
    

    /**
     * Returns the first matching address in the order NetworkInterface lists interfaces and their
     * addresses; any string other than "IPv4" selects IPv6, and null means nothing matched.
     */
    public InetAddress getWLANipAddress(String ipv) throws SocketException
    {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            if (!ni.isUp() || ni.isLoopback() || ni.isVirtual())
            {
                continue;
            }

            Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
            
            log( "IP Addresses found = "+inetAddresses.toString());
            for (InetAddress inetAddress : Collections.list(inetAddresses))
            {
                log( "Searching " + inetAddress.getHostAddress());
                if (ipv.equals("IPv4"))
                {
                    if (inetAddress instanceof Inet4Address)
                    {
                        return inetAddress;
                    }
                }
                else {
                    if (inetAddress instanceof Inet6Address)
                    {
                        return inetAddress;
                    }
                }
            }
        }
        return null;
    }
}
