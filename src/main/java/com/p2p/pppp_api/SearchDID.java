/*
 * Finds devices on the local network by broadcasting a fixed 32-byte UDP query from port 7200 to
 * port 7200 and collecting replies whose first four bytes read "WAI1". searchLAN binds the socket,
 * sends the query once, then loops on blocking receives. Each matching reply's device ID and
 * sender address go into a 20-slot result array. The caller's pNum[0] is the first slot to fill
 * and, on return, one past the last filled slot; the static i_lan_search_number follows it while
 * the search runs.
 */
package com.p2p.pppp_api;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class SearchDID
{
	/**
	 * Public copy of pNum[0], set on entry and again after each accepted reply.
	 */
	public static int i_lan_search_number = 0;
	
    public static SearchLAN_Result[] searchLAN(int[] pNum, int timeout_s)
    {    	
    	i_lan_search_number = pNum[0];
    	// Every byte is set explicitly: the "WAI0" header, command 0x0020, zeroed fields and four
    	// fixed extension bytes.
    	byte[] searchDID_Command = new byte[32];
    	    	    	    	
    	// Header
    	searchDID_Command[0] = (byte)'W';
    	searchDID_Command[1] = (byte)'A';
    	searchDID_Command[2] = (byte)'I';
    	searchDID_Command[3] = (byte)'0';
    	// cmd
    	searchDID_Command[4] = (byte)0x00;
    	searchDID_Command[5] = (byte)0x20;
    	// SEQ
    	searchDID_Command[6] = (byte)0x00;
    	searchDID_Command[7] = (byte)0x00;
    	searchDID_Command[8] = (byte)0x00;
    	searchDID_Command[9] = (byte)0x00;
    	// DevID
    	searchDID_Command[10] = (byte)0x00;
    	searchDID_Command[11] = (byte)0x00;
    	searchDID_Command[12] = (byte)0x00;
    	searchDID_Command[13] = (byte)0x00;
    	searchDID_Command[14] = (byte)0x00;
    	searchDID_Command[15] = (byte)0x00;
    	// SQ
    	searchDID_Command[16] = (byte)0x00;
    	searchDID_Command[17] = (byte)0x00;
    	// APP ID
    	searchDID_Command[18] = (byte)0x00;
    	searchDID_Command[19] = (byte)0x00;
    	searchDID_Command[20] = (byte)0x00;
    	searchDID_Command[21] = (byte)0x00;
    	// Device Type
    	searchDID_Command[22] = (byte)0x00;
    	searchDID_Command[23] = (byte)0x00;
    	
    	// Ext
    	searchDID_Command[24] = (byte)0xA8;
    	searchDID_Command[25] = (byte)0x9E;
    	searchDID_Command[26] = (byte)0xB6;
    	searchDID_Command[27] = (byte)0xCF;
    	searchDID_Command[28] = (byte)0x00;
    	searchDID_Command[29] = (byte)0x00;
    	searchDID_Command[30] = (byte)0x00;
    	searchDID_Command[31] = (byte)0x00;
    	
    	// Slots below the starting pNum[0] and after the last reply stay null, so callers must
    	// skip nulls.
    	SearchLAN_Result[] mArrayDID = new SearchLAN_Result[20];
    	
    	DatagramSocket ds = null;
    	
    	// number of 50 ms polling rounds
    	int TIMEOUT = timeout_s * 10;
    	// count advances only after a datagram is received, so the loop stops after more than
    	// timeout_s*10 datagrams (31 for timeout_s = 3); quiet periods end it through the receive
    	// timeout instead.
    	int count = 0;
    	
    	int nBroadCastPort = 7200;
    	// The reply port equals the broadcast port, so binding fails if another socket already
    	// holds 7200; the search then finds nothing.
    	int nLocalPort = nBroadCastPort;
    	
    	byte[] receiveData = new byte[124];
    	
    	System.out.println("SearchDID open socket UDP 7200....");
    	try 
    	{
			ds = new DatagramSocket(nLocalPort);
			
			// Each receive blocks at most 500 ms; with no reply in that time it throws
			// SocketTimeoutException, an IOException, which ends the loop.
			ds.setSoTimeout(500);
		}
    	catch (SocketException e) 
		{
			System.out.println("open socket UDP 7200 fail msg:"+e.getMessage());
			e.printStackTrace();

			if(ds != null)
			{
				ds.close();
			}
			// Without a socket the array is returned with no slots filled.
			return mArrayDID;
		}
    	
    	System.out.println("SearchDID sendSearch DID Command");
    	
    	try
    	{    		
    		// The whs.broadcast system property can override the target; otherwise the limited
    		// broadcast address is used.
    		InetAddress inetAddress = InetAddress.getByName(System.getProperty("whs.broadcast", "255.255.255.255"));
    		DatagramPacket dp = new DatagramPacket(searchDID_Command, searchDID_Command.length, inetAddress, nBroadCastPort);
    		
    		// Sending to a broadcast address requires SO_BROADCAST on the socket.
    		ds.setBroadcast(true);
    		ds.send(dp);
    	}
    	catch (IOException e) 
    	{
    		e.printStackTrace();
			System.out.println("SearchDID SocketException msg:"+e.getMessage());
			
			ds.close();
			System.out.println("SearchDID searchLanDID exit....");
			return mArrayDID;
		}
    	    	
    	while(true)
    	{
    		if(count > TIMEOUT)
    		{
    			break;
    		}
    		
    		try 
    		{
    			try 
    			{
					Thread.sleep(50);
				} 
    			catch (InterruptedException e) 
    			{
					e.printStackTrace();
				}
    			
    			DatagramPacket dp = new DatagramPacket(receiveData, receiveData.length);
    			// The buffer is reused for every packet: replies longer than 124 bytes are cut
    			// off, and bytes past the end of a shorter reply keep the previous reply's data.
    			dp.setLength(receiveData.length);
    			
    			ds.receive(dp);
    			
    			String packetIpAddress = dp.getAddress().toString();
    			// Drops the first character, the slash InetAddress.toString puts before the
    			// literal address when no host name is attached.
    			packetIpAddress = packetIpAddress.substring(1, packetIpAddress.length());
    			int port = dp.getPort();
    			
    			System.out.println("IPAddress: " + packetIpAddress + " Port: " + port);
    			
    			String mHead = new String(receiveData, 0, 4, "UTF-8");
    			// The device ID is bytes 16 to 32 and the model name bytes 48 to 63, decoded as
    			// UTF-8 including any padding bytes.
    			String mDID = new String(receiveData, 16, 17, "UTF-8");
    			String mModelName = new String(receiveData, 48, 16, "UTF-8");

    			// Replies are dropped once slot 19 is filled, or when the caller passes a negative
    			// start.
    			if(mHead.equals("WAI1") && pNum[0] >= 0 && pNum[0] < mArrayDID.length)
    			{
    				mArrayDID[pNum[0]] = new SearchLAN_Result(mDID.getBytes(), packetIpAddress);
    				
    				
    				System.out.println("searchLanDID nNum="+pNum[0]+" dev_id="+mDID+" model name="+mModelName);
    				pNum[0]++;
    				i_lan_search_number = pNum[0];
    			}

    			count++;
    			
    		}
    		catch (IOException e) 
    		{
    			// a receive timeout or error ends the search
    			e.printStackTrace();
				System.out.println("SearchDID SocketException msg:"+e.getMessage());
    			break;
    		}
    	}
    	
    	ds.close();
    	System.out.println("SearchDID searchLanDID exit....");

    	return mArrayDID;
    }
}
