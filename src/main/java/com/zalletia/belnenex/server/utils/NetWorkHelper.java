/*
 * Reports whether a connected network exists and finds the device's first non-loopback address
 * that contains a dot, together with the MAC address of the interface that holds it.
 * getNetworkAddress returns a two-element array with the IP first and the MAC second. It holds
 * zero-valued placeholders when only loopback or dotless addresses were seen, and nulls when no
 * address was seen at all.
 */
package com.zalletia.belnenex.server.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetWorkHelper {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    public static String[] getNetworkAddress(){
        String[] add = new String[2];
        try {
			Enumeration<NetworkInterface>networkInterface = NetworkInterface.getNetworkInterfaces();
			NetworkInterface ni;
			InetAddress inetAddress;
			while(networkInterface.hasMoreElements()){
			    ni = networkInterface.nextElement();
			    if (ni != null) {
			        for(Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses(); enumIpAddr.hasMoreElements();){
			        	inetAddress = enumIpAddr.nextElement();
			            String ip = inetAddress.getHostAddress();
			            // A dot separates IPv4-style text from IPv6 text, which uses colons, so
			            // the first IPv4 address wins.
			            int i = ip.indexOf(".");
			    		if (!inetAddress.isLoopbackAddress() && i != -1) {
			    			add[0] = ip;
							add[1] = getMACAddress(inetAddress);
							return add;
			    		} else {
			    			// Placeholders are written for every skipped address, so they remain
			    			// only when no usable address follows.
			    			add[0] = "0.0.0.0";
			    			add[1] = "00:00:00:00:00:00";
			    		}
			        }
			    }
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
        
		// Still holds nulls when no interface had any address or the listing failed before one was
		// seen.
		return add;
    }
    
    /**
     * Looks up the interface that owns the address and writes its hardware address as upper-case
     * hex pairs joined by colons; for example, bytes 0x0a and 0xff become 0A:FF.
     */
    private static String getMACAddress(InetAddress ia) throws SocketException{   
    	NetworkInterface ni = NetworkInterface.getByInetAddress(ia);
    	byte[] mac = ni != null ? ni.getHardwareAddress() : null;
    	// Interfaces such as tunnels have no hardware address
    	if (mac == null) {
    		return "00:00:00:00:00:00";
    	}
    	StringBuffer sb = new StringBuffer();
    	String s;
    	for(int i=0;i<mac.length;i++){
    		 if(i!=0){   
                 sb.append(":");   
             }
    		  //字节转换为整数
                int temp = mac[i]&0xff;   
                String str = Integer.toHexString(temp);
                // Pads one-digit values such as 0x5 to 05, so every pair has two digits.
                if(str.length()==1){   
                    s = '0' + str;
                } else{
                	s = str;
                }
                sb.append(s);
    	}
    	return sb.toString().toUpperCase();
    }
}
