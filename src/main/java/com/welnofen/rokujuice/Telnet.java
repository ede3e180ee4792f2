/*
 * Opens short-lived TCP connections to a stored host and port, writes text lines, and reads one
 * block of reply, turning the raw bytes into a string with Telnet command sequences removed.
 * Connect stores the address and port; Send, Read and SendReceive reconnect to those stored values
 * on every call and close afterwards, while SendKeepOpen and SendAndBuffer write to a stream that
 * is already open. Every method resets the public sErrorMessage and sets it on failure, so callers
 * read it right after a call. Both connecting and reading time out after 500 ms.
 */
package com.welnofen.rokujuice;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Telnet
{
    public static final String LOGNAME="Telnet";
    /**
     * Holds an empty string after a successful operation; otherwise it holds a short label for the
     * last failure, which the next call overwrites.
     */
    public String sErrorMessage;

    public static final int MAXBUFFER = 10000;

    private Socket sock = null;
    private String sServerAddress = "";
    private InetSocketAddress iNetAddress;
    private int iPortNum = 23;

    private PrintWriter out = null;
    private BufferedInputStream in = null;

    /**
     * Every Read reuses this buffer without clearing it and fills at most MAXBUFFER-1 bytes, so
     * only the first nBytes entries of a read are meaningful.
     */
    byte [] sInBuffer = new byte[MAXBUFFER]; // Our input buffer.

    /**
     * Stores sAddr and iPort before trying to connect, so later Send and Read calls reconnect to
     * the same endpoint even when this attempt fails.
     */
    public boolean Connect(String sAddr, int iPort)
    {
        sErrorMessage = "";
        iPortNum = iPort;
        sServerAddress= sAddr;

        if(sock != null)
        {
            Close(); // Gracefully shut down any previous telnet session.
        }
        sock = new Socket();
        try
        {
            // Binding to null picks an ephemeral local port and address before connecting.
            sock.bind(null);
            iNetAddress = new InetSocketAddress(sServerAddress, iPortNum);
            // Both the connect and every later read are capped at 500 ms. A read that gets no data
            // in time throws, and the calling method catches it.
            sock.connect(iNetAddress, 500);
            sock.setSoTimeout(500);
        }
        catch (IOException e)
        {
            sErrorMessage = "Socket Connect Error";
            try { sock.close(); } catch (IOException e2) { }
        }
        // A socket whose connect failed never became connected, so this yields false and the
        // streams are not created.
        boolean iRet = sock.isConnected();
        if (iRet)
        {
            try
            {
                // The writer auto-flushes, so each println pushes the line through the
                // 200-character buffer to the socket at once.
                out = new PrintWriter(
						new BufferedWriter(
								new OutputStreamWriter(sock.getOutputStream()), 200), true);
                in = new BufferedInputStream(sock.getInputStream());
            } catch (Exception e)
            {
                sErrorMessage = "I/O Setup Error";
                WarningMsg(sErrorMessage+" "+e.toString());
            }
        }
        return(iRet);
    }

    /**
     * Closes the input, then flushes and closes the output, then the socket. If one of these
     * throws, the rest are skipped, but all three references are still nulled so the next Connect
     * starts fresh.
     */
    public void Close()
    {
        sErrorMessage = "";
        try {
            if (in != null) {
				in.close();
            }
            if (out != null) {
				out.flush();
				out.close();
            }
            if (sock != null) {
				sock.close();
            }
        } catch (IOException e){
            sErrorMessage = "Socket Close Error";
            WarningMsg(sErrorMessage+" "+e.toString());
        }

        in = null;
        out = null;
        sock = null;
        // Just being sure clear references.
    }
    /**
     * Connects, writes a string followed by a line separator to the server,
     * then closes the connection.
     * @param sOut String to write to the socket.
     */
    public boolean Send(String sOut)
    {
        boolean bRet = false;
        // Opens a new connection on every call, using the address and port from the last Connect.
        boolean ret = this.Connect(sServerAddress, iPortNum);
        if (ret) {
            sErrorMessage = "";
            try {

                out.println(sOut); // Send, adds a line separator
                out.flush();
                DebugMsg("Sent ("+sOut+")");
				bRet = true;

                Close();

            } catch (Exception e) {
                sErrorMessage = "Send Error";

                WarningMsg(sErrorMessage+" "+e.toString());
				Close();
            }
        }
        return (bRet);
    } // End Send()



    /** Write without connect */
    public boolean SendKeepOpen(String sOut)
    {
        // Needs an earlier Connect that left out open; if out is null, the NullPointerException is
        // caught and false is returned. PrintWriter does not throw on I/O failure, so a broken
        // connection can still return true.
        boolean bRet = false;
        sErrorMessage = "";
        try {
            out.println(sOut); // Send, adds a line separator
            out.flush();
            DebugMsg("SendKeepOpen ("+sOut+")");
            bRet = true;
        } catch (Exception e) {
            sErrorMessage = "SendKeepOpen Error";
            WarningMsg(sErrorMessage+" "+e.toString());
        }
        return bRet;
    }
    public boolean SendAndBuffer(String sOut)
    {
        boolean bRet = false;
        // Reconnects only when there is no socket or it never connected. Send and Read null the
        // socket when they close, so a call after them takes this path.
        if(sock == null || !sock.isConnected()){
            // Connect only if necessary
            boolean ret = this.Connect(sServerAddress, iPortNum);
            if (! ret) return bRet;
        }
        sErrorMessage = "";
        try {
            out.println(sOut); // Send, adds a line separator
            bRet = true;
        } catch (Exception e) {
            sErrorMessage = "SendAndBuffer Error";
            WarningMsg(sErrorMessage+" "+e.toString());
        }
        return bRet;
    }

    /**
     * Returns sErrorMessage rather than any reply: an empty string when the send worked, or "(Send
     * error)" when it did not.
     */
    public String SendReceive(String sOut)
    {
        DebugMsg("Telnet.Send(SendReceive): "+ sOut + ".");
        boolean bResult = Send(sOut);
        if (!bResult)
        {
        	sErrorMessage = "(Send error)";
        }
        return(sErrorMessage);
    }

    /**
     * Read data from the server.
     *
     * NOTE: Close() must be called
     * after any Read operation on the same connect or it will
     * result in the socket are being left in a CLOSE_WAIT state.
     *
     */
    public String Read()
    {
        String sRet = "";

        DebugMsg("Read Start");

        // Always opens a fresh connection, so it receives whatever the server sends on connect,
        // not a reply to an earlier Send.
        boolean bResult = Connect(sServerAddress, iPortNum);
        if (! bResult) return("");

        sErrorMessage = "";
        try {
            int nBytes;
            // Reads one chunk only. At end of stream read returns -1, so BuffToString loops zero
            // times and returns an empty string; a timeout throws into the catch below, which also
            // leaves the result empty.
            nBytes = in.read(sInBuffer, 0, MAXBUFFER-1); // Blocking read.
            sRet = BuffToString(sInBuffer, nBytes);
            DebugMsg("Received ("+sRet+")");
            Close();  // Always disconnect. Need to let go for server to respond with new data.	
        } catch (Exception e) {
            sErrorMessage = "Read Error";
            WarningMsg(sErrorMessage+" "+e.toString());
			Close();
        }
        return sRet;
    }

    /**
     * Requires an open socket; after Close, sock is null and this throws.
     */
    public String Info()
    {
        return(sock.toString());
    }

    /**
     * Clears a response buffer for Read(...).
     * @param buff
     * @param cnt
     */
    private void ClearBuffer(byte[] buff, int cnt)
    {
        // cnt must not exceed buff.length.
        for(int i=0;i < cnt; i++){
            buff[i] = 0;
        }
    }

    /**
     * Masks each byte value with 0xff and stores it back.
     * @param buff
     * @param cnt
     */
    private void FixBuffer(byte[] buff, int cnt)
    {
        for(int i=0;i< cnt; i++){
            int iVal = buff[i]&0xff;
            buff[i] = (byte) iVal;
        }
    }
    /**
     * Fills a string buffer from the read buffer.
     * @param buff
     * @param cnt
     */
    private String BuffToString(byte[] buff, int cnt)
    {
        // Keeps bytes 28 to 127 and line feeds; drops zero, other control bytes such as carriage
        // return, and bytes 128 to 254. For example, 255, 251, 1, 'O', 'K', 13, 10 gives "OK\n":
        // the first i++ moves to 251, the second skips the option byte 1, and the loop's own
        // increment lands on 'O'.
        String sRet = "";
        for(int i=0;i < cnt; i++){
            byte b = buff[i];
            if (b > 0){
                if (b > 27){
                    sRet += (char) b;
                }else if (b == '\n'){ // LF (New line)
                    sRet += "\n";
                }
            }else{
                int iVal = b & 0xff;
                if(iVal == 255)
                {
                    // Telnet command: skip the command byte, and the option byte after WILL/DO.
                    i++;
                    b = buff[i];
                    if( ((b&0xff) == 251) || ((b&0xff) == 253) ){
                        i++;
                    }
                }
            }
        }
        return(sRet);
    }

    /**
     * Debugging message (currently not output).
     * @param sMsg Message to output.
     */
    public void  DebugMsg(String sMsg)
    {
    }

    public static void WaitSeconds(long seconds)
    {
        try
        {
            Thread.currentThread();
            // Sleeps for seconds times 1000 ms. An interrupt ends the wait early and prints a
            // stack trace instead of passing an exception to the caller.
            Thread.sleep(1000L*seconds);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Warning message.
     * @param sMsg Message to output.
     */
    public void  WarningMsg(String sMsg)
    {
        Log.w("Juice Telnet", sMsg); // Send warning message to debug console.
    }
};
