/*
 * Looks for reachable hosts on the local network. DoScan takes the first three octets of
 * myIPAddress, builds the range x.x.x.0 to x.x.x.110 as packed ints through myrangeFromCidr, and
 * converts each int back with InetRange.intToIp. It then probes each address and builds a Status
 * text naming the hosts that answer. InetRange converts between dotted IPv4 text and a big-endian
 * 32-bit int, and every range method relies on that form. rangeFromCidr gives the network address
 * for "a.b.c.d/n" text, and callArpToolDefault returns the output of the system arp command.
 * myIPAddress must be set before DoScan is called.
 */
package com.welnofen.rokujuice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

public class Scanners 
{
	/**
	 * Must hold a dotted IPv4 address before DoScan runs. Only its first three octets are used.
	 */
	String myIPAddress;
	int myIPPort;

	
	String address;
	Telnet tNetScan;
	String Status;

	NetworkInterface NI;
		   
    // Scans part of the device's subnet for reachable hosts
    public String DoScan()
	{
		// We assume a 3 octet network prefix and check each value of the last octet.
		
		Status = "";
				
		// x.x.x.0 -> x.x.x.110  
		int[] iRange2 = myrangeFromCidr(myIPAddress, 0, 110);
		Status = "range = " + iRange2[0] + "-" + iRange2[1] + ". ";
		Status += "IP Start = " + myIPAddress + ". ";
		
		tNetScan = new Telnet();
		
		for(int iAddress = iRange2[0];iAddress <= iRange2[1];iAddress++)
		{
			address = InetRange.intToIp(iAddress);
			
			// Do network scan with this address here
			try 
			{
				InetAddress ip = InetAddress.getByName(address);
				// Each probe waits up to 100 ms. The scan runs on the caller's thread, so 111
				// silent addresses cost about 11 seconds of timeouts, plus the time for name
				// lookups.
				boolean bConnected = ip.isReachable(100);

				if(bConnected)
				{
					System.out.printf("Address %s is reachable\n", address);
					// getHostName may do a reverse lookup, and it falls back to the address text
					// when no name is found.
					Status += address + "(" + ip.getHostName() + ") possible. ";
				}
			
			} catch (UnknownHostException e) 
			{
				// A failure at one address is printed, and the loop goes on to the next address.
				e.printStackTrace();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return(Status);
	}


    
    // takes "x.x.x.x/y" and returns the masked network address and the given address
	public static int[] rangeFromCidr(String cidrIp)
	{
	    int maskStub = 0x80000000;
	    int rangePair[] = new int[2];
		
		String atoms[] = cidrIp.split("/");
	    // Input without "/" or with a non-numeric suffix throws here, and the exception is not
	    // caught.
	    int mask = Integer.parseInt(atoms[1]);
	        
	    System.out.println(mask);
	    
	    rangePair[0] = InetRange.ipToInt(atoms[0]) & maskStub>>mask - 1;
	    rangePair[1] = InetRange.ipToInt(atoms[0]);
	    
	    System.out.println(InetRange.intToIp(rangePair[0]));
	    System.out.println(InetRange.intToIp(rangePair[1]));

	    return rangePair;
	}

	
	public static int[] myrangeFromCidr(String cidrIp, int iRangeLow, int iRangeHigh)
	{
	    int rangePair[] = new int[2];
		int octets[] = new int[3];		// Front three octets of address
		
		try 
		{
			// Only the first three bytes of the resolved address are kept. The two ends then
			// differ only in their last octet.
			InetAddress ip = InetAddress.getByName(cidrIp);

			byte[] bytes = ip.getAddress();
	    	
	    	octets[0] = bytes[0] & 0xFF;
	    	octets[1] = bytes[1] & 0xFF;
	    	octets[2] = bytes[2] & 0xFF;
	    	
	    	String strLowRange = String.valueOf(octets[0]) + "." + String.valueOf(octets[1]) + "." + String.valueOf(octets[2]) + "." + String.valueOf(iRangeLow);
	    	String strHighRange = String.valueOf(octets[0]) + "." + String.valueOf(octets[1]) + "." + String.valueOf(octets[2]) + "." + String.valueOf(iRangeHigh);

	    	rangePair[0] = InetRange.ipToInt(strLowRange);
	    	rangePair[1] = InetRange.ipToInt(strHighRange);
		    
		    SendToLog(InetRange.intToIp(rangePair[0]));
		    SendToLog(InetRange.intToIp(rangePair[1]));
	    	
		} 
		catch (UnknownHostException e) 
		{
		    // When the address cannot be resolved, both ends are 0.
		    rangePair[0] = 0;
		    rangePair[1] = 0;
			e.printStackTrace();
		}

		return(rangePair);
	}
		
	    
	    
	    private String callArpToolDefault(final String ipAddress) 
            throws IOException, InterruptedException 
        {
	        SendToLog("Sending arp...");
	        String[] cmdArray = new String[2];
	        cmdArray[0] = "arp";
	        cmdArray[1] = ipAddress;
	        StringBuilder result = new StringBuilder();

	        // The command is passed as an array, without a shell, so the address reaches arp as
	        // one argument. IOException from starting the command or reading its output propagates
	        // to the caller.
	        final Process proc = Runtime.getRuntime().exec(cmdArray);
	        SendToLog("Reading output...");
	        final BufferedReader in = new BufferedReader(
	                new InputStreamReader(proc.getInputStream()));

	        // Output lines are joined with no separator, because readLine drops the line breaks.
	        for (String line; (line = in.readLine()) != null; result.append(line))
	        {
	        }

	        SendToLog("Killing process...");
	        // The process is destroyed only after its output has been read to the end.
	        proc.destroy();

	        return result.toString();
	    }

	    private static void SendToLog(String s)
	    {
	    	System.out.println("ROKU REMOTE====" + s);
	    }

	    

		public static class InetRange
		{
		    public static int ipToInt( String ipAddress )
		    {
		        int result = 0;

		        try
		        {
		            final InetAddress inetAddress = InetAddress.getByName( ipAddress );
		            final byte[] addressBytes = inetAddress.getAddress();

		            int octet1 = (addressBytes[0] & 0xFF) << 24;
		            int octet2 = (addressBytes[1] & 0xFF) << 16;
		            int octet3 = (addressBytes[2] & 0xFF) << 8;
		            int octet4 = (addressBytes[3] & 0xFF) << 0;

		            result = octet1 | octet2 | octet3 | octet4;
		        }
		        catch( Exception e )
		        {
		            e.printStackTrace();
		        }

		        return result;
		    }

		    public static String intToIp( int ipAddress )
		    {
		        // Masking and then shifting with >>> keeps each octet in 0 to 255 even for
		        // negative ints. For example, -1062731520 gives back 192.168.1.0.
		        int octet1 = (ipAddress & 0xFF000000) >>> 24;
		        int octet2 = (ipAddress & 0x00FF0000) >>> 16;
		        int octet3 = (ipAddress & 0x0000FF00) >>> 8;
		        int octet4 = (ipAddress & 0x000000FF) >>> 0;

		        return new StringBuffer().append( octet1 )
		                         .append( '.' )
		                         .append( octet2 )
		                         .append( '.' )
		                         .append( octet3 )
		                         .append( '.' )
		                         .append( octet4 )
		                         .toString();
		    }
		}

	
}
