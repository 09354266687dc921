/*
 * Checks whether an IP target answers ICMP echo requests and returns one of the four TARGET_ reach
 * codes. The constructor starts a CMN_PingReceiveThread that is kept across calls. Each attempt of
 * doPing or talkToTarget opens an ICMP socket, hands it to that thread and polls the thread's
 * result for up to two seconds. If no reply came, it pings its own address through a second
 * "goose" socket so the thread's blocking receive returns before the socket is closed.
 * talkToTarget picks its own source address, and in KND mode on Solaris or HP-UX it reads the
 * reply state through SRV_ConfigServer.api instead of the thread; finish stops the thread and
 * closes both sockets.
 */
package com.ibm.internet.nd.common;

import com.ibm.internet.nd.server.SRV_ConfigServer;

import java.util.Date;

/**
 * The Thread base class supplies the sleep used unqualified in the wait loops below.
 */
public class CMN_Ping extends Thread implements CMN_Interface {
    /**
     * Handle of the ICMP socket the current attempt sends and receives on. getIcmpSocket results
     * at or below zero mean failure. It is reset to 0 after each attempt, even when the socket is
     * left open because the receive thread is still blocked on it.
     */
    private int _iSocket;
    /**
     * Second ICMP socket on the same source address, used only to ping this host so the receive
     * thread's blocking read returns. It lives on between calls: each new attempt closes the
     * previous one first, and finish uses it to wake the thread.
     */
    private int _iSocketGoose;
    /**
     * Receive thread shared by all attempts; it is replaced with a freshly started one when an
     * attempt ends with it still stuck receiving.
     */
    private CMN_PingReceiveThread _thRecv;
    /**
     * Last-resort source address for talkToTarget; stays zero until initialize runs.
     */
    private int _machineIPAddr;
    /**
     * Source address of the most recent attempt, kept so finish can ping that same address through
     * the goose socket.
     */
    private int _iNicAddr;
    private CMN_Log _myLog;
    /**
     * Counts self-pings within one unblock sequence; reset to 0 before each sequence.
     */
    private int iGooseRetry = 0;
    /**
     * Upper bound on self-pings per unblock sequence; interrupts start on the fourth one.
     */
    private static final int iMaxGooseRetry = 5;
    
    /**
     * Codes returned by doPing, talkToTarget and getIcmpResp; reachCodeToString turns them into
     * log text.
     */
    public static final int TARGET_UNKN = 0;
    public static final int TARGET_REACH = 1;
    public static final int TARGET_UNREACH = 2;
    public static final int TARGET_UNKN_UNINIT = 3; // unknown because of uninitialized thread
    
    private static final String TARGET_UNKN_STR = "TARGET_REACH_UNKNOWN";
    private static final String TARGET_REACH_STR = "TARGET_REACHABLE";
    private static final String TARGET_UNREACH_STR = "TARGET_NOT_REACHABLE";
    private static final String TARGET_UNKN_UNINIT_STR = "TARGET_REACH_UNKNOWN_UNINIT";

    /**
     * The thread is started here, so it is already running before any attempt calls its
     * initialize.
     */
    public CMN_Ping(CMN_Log theLog) {
    	_myLog = theLog;
    	_thRecv = new CMN_PingReceiveThread();
    	_thRecv.start();
    }

    /**
     * Outside SSR mode the fallback source is the executor's getNfa value; in SSR mode it is the
     * local host address. Always returns 0.
     */
    public int initialize() {
    	CMN_IpAddr addr = null;
    	if (false == SRV_ConfigServer.modeSSR())
    		addr = new CMN_IpAddr(SRV_ConfigServer.TheExecutor.getNfa());
    	else
    		addr = new CMN_IpAddr(SRV_ConfigServer.TheLocalHost.getHostAddress());
    	_machineIPAddr = addr.valueOf();

        return 0;
    }

    /**
     * Header and message are joined with no separator and a newline is appended. Callers guard
     * level-5 calls with getLogLevel so message strings are only built when they will be logged.
     */
    void LOGMSG(int Severity, String strHeader, String strMsg) {
    	_myLog.write( Severity, strHeader + strMsg + "\n" );
    }
    
    /**
     * Asks the API layer to watch for an ICMP reply from the given address. Returns the
     * setIcmpInfo status; talkToTarget treats any non-zero value as failure.
     */
    int requestIcmpResp(int iIcmpRespAddr) {
    	CMNIcmpInfo icmpInfo = new CMNIcmpInfo();
    	icmpInfo.iIcmpRespAddr = iIcmpRespAddr;
    	return SRV_ConfigServer.api.setIcmpInfo(icmpInfo);
    }
    
    /**
     * Overwrites the watch request with a freshly constructed CMNIcmpInfo. talkToTarget calls it
     * after reading a result so the next request starts over.
     */
    int clearIcmpResp() {
    	CMNIcmpInfo icmpInfo = new CMNIcmpInfo();
    	return SRV_ConfigServer.api.setIcmpInfo(icmpInfo);
    }
    
    /**
     * A failing getIcmpInfo (non-zero status) gives TARGET_UNKN. Otherwise the result is
     * TARGET_REACH when iGotIcmpResp is non-zero and TARGET_UNREACH when it is zero.
     * talkToTarget's wait loop stops early only on TARGET_REACH, so UNREACH keeps it polling until
     * the deadline.
     */
    int getIcmpResp() {
    	int iRetVal = TARGET_UNKN;
    	CMNIcmpInfo icmpInfo = new CMNIcmpInfo();
    	if (0 == SRV_ConfigServer.api.getIcmpInfo(icmpInfo)) { // success
    		if (0 != icmpInfo.iGotIcmpResp)
    			iRetVal = TARGET_REACH;
    		else
    			iRetVal = TARGET_UNREACH;
    	} // success
    	return iRetVal;
    } 
    
    /**
     * Returns one of the four fixed names, or "INVALID_REACH_CODE" for any other value, so the
     * result is never null.
     */
    public static String reachCodeToString( int reachCode ) {
    	String reachCodeString = null;
    	switch ( reachCode ) {
    	case TARGET_UNKN:
    		reachCodeString = TARGET_UNKN_STR;
    		break;
    	case TARGET_REACH:
    		reachCodeString = TARGET_REACH_STR;
    		break;
    	case TARGET_UNREACH:
    		reachCodeString = TARGET_UNREACH_STR;
    		break;
    	case TARGET_UNKN_UNINIT:
    		reachCodeString = TARGET_UNKN_UNINIT_STR;
    		break;
    	default:
    		reachCodeString = "INVALID_REACH_CODE";
    		break;
    	}
    	return reachCodeString;
    }


    /**
     * Pings targetAddress from sourceAddress up to retries times and stops at the first
     * TARGET_REACH. A failure to open either socket or to set up the thread returns TARGET_UNKN at
     * once, with no further attempts. Otherwise the result is the receive thread's code for the
     * last attempt.
     */
    public int doPing(CMN_IpAddr sourceAddress, CMN_IpAddr targetAddress, int retries) {
      	int targetIpAddr = targetAddress.valueOf();
    	int srcAddrValue = sourceAddress.valueOf();

        // Starts as unknown, so retries of zero or less skips the loop and returns TARGET_UNKN.
        int rescode = TARGET_UNKN;
        int ii;
        Date startTime;
        Date endTime;
        Date tt;

        // ii counts from 1 and is passed to the receive thread as the attempt number.
        for (ii = 1; ((ii <= retries) && (rescode != TARGET_REACH)); ++ii) {
            // send the ping packet
            if (5 <= _myLog.getLogLevel()) {
                LOGMSG(5, "CMN: \n", "Sending ping to target Address.. " + targetAddress.toString() + "\n" +
                		"From SourceAddress ............. " + sourceAddress.toString() + "\n" +
                        "Attempt ........................ " + ii);
            }

			if (5 <= _myLog.getLogLevel())
				LOGMSG(5, "CMN: ","About to get ICMP socket.");	

			// A fresh ICMP socket bound to the source address is opened for every attempt.
			_iSocket = SRV_ConfigServer.socketapi.getIcmpSocket(srcAddrValue);

			if (5 <= _myLog.getLogLevel())
				LOGMSG(5, "CMN: ","After getting ICMP socket.");	

          // Nothing else has been opened in this attempt, so it returns without cleanup; a goose
          // socket from an earlier attempt, if any, stays open.
          if (_iSocket <= 0) {
                if (5 <= _myLog.getLogLevel()) {
                    LOGMSG(5, "CMN: ", "Could not open ICMP socket. (iSocket=" + _iSocket + ").");
                }
                return TARGET_UNKN;
            }

            // The previous goose socket is closed before a new one is opened, so only one is held
            // at a time.
            if (0 < _iSocketGoose) {
            	if (_myLog.getLogLevel()  >= 5) 
            		LOGMSG( 5, "CMN: ", "Closing old goose socket.");
            	SRV_ConfigServer.socketapi.close(_iSocketGoose);
            }

            _iSocketGoose = 0;

            _iSocketGoose = SRV_ConfigServer.socketapi.getIcmpSocket(srcAddrValue);
            // finish() wakes the receive thread with a ping to the goose socket's address.
            _iNicAddr = srcAddrValue;

			// Without a goose socket the receive thread could not be unblocked later, so the
			// attempt is abandoned and the main socket is closed.
			if (_iSocketGoose <= 0) {
                if (5 <= _myLog.getLogLevel()) {
                    LOGMSG(5, "CMN: ", "Could not open goose socket. (iSocketGoose=" + _iSocketGoose + ").");
                }
                SRV_ConfigServer.socketapi.close(_iSocket);
                _iSocket = 0;
                return TARGET_UNKN;
            }
                     

            if (5 <= _myLog.getLogLevel()) {
                LOGMSG(5, "CMN: ", "Preparing thread to receive responses.");
            }

            // Target and source reach the thread in network order via htonl, together with the
            // attempt number ii. The constant 57005 given here is the same one passed to every
            // sendPing.
            _thRecv.initialize(_iSocket, CMN_Utilities.htonl(targetIpAddr), CMN_Utilities.htonl(srcAddrValue), 57005, ii);
			
			if (5 <= _myLog.getLogLevel()) {
                LOGMSG(5, "CMN: ", "Thread now prepared.");
			}
 
			// getInitialized false means the thread did not take the socket. The main socket is
			// closed and the call returns without trying the remaining attempts.
			if (false == _thRecv.getInitialized()) {
                if (5 <= _myLog.getLogLevel()) {
                    LOGMSG(5, "CMN: ", "Failure starting new PingReceiveThread.");
                }
                SRV_ConfigServer.socketapi.close(_iSocket);
                _iSocket = 0;
                // we won't retry this one
                return TARGET_UNKN;
            }

            if (5 <= _myLog.getLogLevel()) {
                LOGMSG(5, "CMN: ", "Receive thread initialized.");
            }


            // ok and now we must wait for some time;
            startTime = new Date();
            endTime = startTime;
            // Deadline two seconds after the start.
            tt = new Date(endTime.getTime() + 2000L);

            // The poll delay doubles after each sleep: 16, 32, 64, 128, 256, 512 and 1024 ms. The
            // last in-loop poll happens near 1008 ms, and the seventh sleep ends near 2032 ms,
            // past the 2000 ms deadline.
            int delay = 16;
            if (5 <= _myLog.getLogLevel()) {
                LOGMSG(5, "CMN: ", "Waiting for a response or the timeout.");
            }
            // wait at most 2 seconds
            while (endTime.before(tt)) {

                // check for response
                if (TARGET_REACH == _thRecv.getReceived()) {
                    if (5 <= _myLog.getLogLevel()) {
                        	LOGMSG(5, "CMN: ", "TARGET_REACH");
                    }
                    break;
                }

                // we did not get a response and we did not timeout yet
                try {
                    // If the sleep is interrupted, endTime and delay are not updated, so the loop
                    // polls again with the same delay.
                    sleep(delay);
                    endTime = new Date();
                    delay += delay;

                } catch (InterruptedException e) {
                }
            }

            // get we got a response?
            if (5 <= _myLog.getLogLevel()) {
                LOGMSG(5, "CMN: ", "Calling _thRecv.getReceived().");
            }
           
            // Read once more after the loop, because a reply may have arrived during the final
            // sleep; when the loop broke early this yields TARGET_REACH.
            rescode = _thRecv.getReceived();
            
            if (5 <= _myLog.getLogLevel()) {
                LOGMSG(5, "CMN: ", new StringBuffer().append("After _thRecv.Received(), ").append( "iGotResp=" ).append( reachCodeToString(rescode) ).toString() );
            }


            // stop blocking on socket receive using a ping to our self
            if (TARGET_REACH != rescode) {
               // Tells the thread to stop cycling, then pings this host through the goose socket
               // so a blocked receive gets a packet and returns. Passes wait 20, 40, 60, 80 and
               // 100 ms (20 × iGooseRetry after its increment), and the fourth and fifth passes
               // also interrupt the thread. The loop stops as soon as getStillWorking is false;
               // after five passes (300 ms) it logs at severity 1 if the thread is still working.
               _thRecv.setDoCycle(false);
               iGooseRetry = 0;
               do  {
                	if (5 <= _myLog.getLogLevel()) {
                    	LOGMSG(5, "CMN: ", new StringBuffer().append("Pinging self to unblock socket (htonl) ").append( sourceAddress.toString() ).toString() );
                    }
                                
                	// ping ourself again
                	SRV_ConfigServer.socketapi.sendPing(_iSocketGoose, CMN_Utilities.htonl(srcAddrValue), 57005, 0);
                	if (5 <= _myLog.getLogLevel())
                    	LOGMSG(5, "CMN: ","After ping.");
                    if (iGooseRetry > 2) {
                    	LOGMSG(5, "CMN: ", "Interrupting the ping receive thread");
                    	try {
                    		_thRecv.interrupt();
                    	} catch (Exception e) {}
                    	LOGMSG(5, "CMN: ", "After Interrupting the ping receive thread");
                    }
                    iGooseRetry++;
                    //wait for 20, 40, 60, 80, 100ms
                    try {
                    	Thread.sleep(20 * iGooseRetry);
                    } catch (Exception e) {}
                } while (iGooseRetry < iMaxGooseRetry && _thRecv.getStillWorking());
               
                if ((iGooseRetry >= iMaxGooseRetry)
                		&& (_thRecv.getStillWorking())) {
                	LOGMSG(1, "CMN: ", "Could not stop the ping receive thread from receiving");
                }
            }

           	// if we can't stop it we can't close the socket.
            if (_thRecv.getStillWorking()) {
				// Closing a socket the thread is still reading from may block, so it is left open
				// here; the thread is replaced after the loop.
				LOGMSG(1, "CMN: ", "Not closing socket, the close may block");           	    
            } else {
            	if (_myLog.getLogLevel() >= 5 ) 
            		LOGMSG( 5, "CMN: ", "Closing socket.");
            	//Close _iSocket before next attempt or if we either got a response or completely finished.
            	SRV_ConfigServer.socketapi.close(_iSocket);
				if (5 <= _myLog.getLogLevel()) 
					LOGMSG(5, "CMN: ", "After closing socket.");
        	}    
			
			// Zeroed on every path, so finish does not close a handle already closed here or left
			// with the stuck thread.
			_iSocket = 0;
            // Elapsed time is endTime minus startTime, and endTime moves only after a sleep. A
            // reply seen at the first poll therefore reports 0 ms.
            if (_myLog.getLogLevel()  >= 5 ) {
                // Write diagnostic.
                if (rescode == TARGET_REACH) {
                    if (5 <= _myLog.getLogLevel()) {
                        LOGMSG(5, "CMN: \n", "Received ping response from target.\n" +
                                "Address ....................... " + targetAddress.toString() + "\n" +
                                "Attempt ....................... " + ii + "\n" +
                                "Elapsed time (milliseconds) ... " + (endTime.getTime() - startTime.getTime()));
                    }
                } else if (rescode == TARGET_UNREACH) {
                    if (5 <= _myLog.getLogLevel()) {
                        LOGMSG(5, "CMN: \n", "Did not receive ping response from target.\n" +
                                "Address ....................... " + targetAddress.toString() + "\n" +
                                "Attempt ....................... " + ii + "\n" +
                                "Elapsed time (milliseconds) ... " + (endTime.getTime() - startTime.getTime()));
                    }
                } else {
                    if (5 <= _myLog.getLogLevel()) {
                        LOGMSG(5, "CMN: \n", "Ping status unknown.\n" +
                                "Address ....................... " + targetAddress.toString() + "\n" +
                                "Attempt ....................... " + ii + "\n" +
                                "Elapsed time (milliseconds) ... " + (endTime.getTime() - startTime.getTime()));
                    }
                } 
            }
        }
        
		// A thread still stuck in a receive after the last attempt is stopped and replaced with a
		// newly started one, so the next call has a thread it can initialize.
		if (_thRecv.getStillWorking()) {
	    	LOGMSG(0, "CMN: ", "Creating a replacement ping response thread. The old one failed.");
	    	//creating a new thread
            _thRecv.stopThread();
            _thRecv = new CMN_PingReceiveThread();
            _thRecv.start();
        }

 
        return rescode;
    }

    // communicate with endpoint to check if its alive
    public int talkToTarget(int target, int retries) {
        int rescode = TARGET_UNKN;
        int ii;
        Date startTime;
        Date endTime;
        Date tt;

        for (ii = 0; (ii < retries && rescode != TARGET_REACH); ++ii) {
            // send the ping packet
            if (5 <= _myLog.getLogLevel())
                LOGMSG(5, "CMN: ", "Sending ping to target.\n" +
                        "Address ....................... " +
                        (new CMN_IpAddr(CMN_Utilities.htonl(target))).toString() + "\n" +
                        "Attempt ....................... " + ii + "\n");

            // The first hit wins: the LB_ADV_SRC_ADDR system property; else getNicAddr(target)
            // through htonl; else getNicAddrWand of the htonl'd target, also through htonl; else
            // _machineIPAddr. Example: with the property unset and both lookups returning 0, the
            // ping goes out from the address initialize stored, or from 0 if initialize never ran.
            _iNicAddr = 0;
            String iSourceAddr = System.getProperty("LB_ADV_SRC_ADDR");

            if (null != iSourceAddr) {
				//get iNicAddr from configured source address
				_iNicAddr = new CMN_IpAddr(iSourceAddr).valueOf();
			 	// The property is read again on every attempt, so this severity-3 line is written
			 	// once per attempt.
			 	LOGMSG(3, "THD: ", "iSourceAddr set = ["
						+ CMN_IpAddr.printAddress(_iNicAddr)
						+ "] via LB_ADV_SRC_ADDR\n");
            }			
            else {
            	//get iNicAddr from getNicAddr
	            _iNicAddr = CMN_Utilities.htonl(SRV_ConfigServer.api.getNicAddr(target));
	            if (0 == _iNicAddr) {
	                _iNicAddr = CMN_Utilities.htonl(SRV_ConfigServer.getNicAddrWand(CMN_Utilities.htonl(target)));
	                if (0 == _iNicAddr) {
	                    _iNicAddr = _machineIPAddr;
	                    if (5 <= _myLog.getLogLevel()) {
	                        LOGMSG(5, "CMN: ", "Ping info:\n" +
	                                "Source address (NFA) .......... " +
	                                CMN_IpAddr.printAddress(_iNicAddr) + "\n");
	                    }
	                } else {
	                    if (5 <= _myLog.getLogLevel()) {
	                        LOGMSG(5, "CMN: ", "Ping info:\n" +
	                                "Source address (WAND) ........... " +
	                                CMN_IpAddr.printAddress(_iNicAddr) + "\n");
	                    }
	                }
	            } else {
	                if (5 <= _myLog.getLogLevel()) {
	                    LOGMSG(5, "CMN: ", "Ping info:\n" +
	                            "Source address (getNicAddr) ... " +
	                            CMN_IpAddr.printAddress(_iNicAddr) + "\n");
	                }
	            } 
            }

			if (5 <= _myLog.getLogLevel())
				LOGMSG(5, "CMN: ","About to get ICMP socket.\n");	

			// Opened on the chosen source address, which finish later reuses through _iNicAddr.
			_iSocket = SRV_ConfigServer.socketapi.getIcmpSocket(_iNicAddr);

			if (5 <= _myLog.getLogLevel())
				LOGMSG(5, "CMN: ","After getting ICMP socket.\n");	

          if (_iSocket <= 0) {
                if (5 <= _myLog.getLogLevel()) {
                    LOGMSG(5, "CMN: ", "Could not open ICMP socket. (iSocket=" + _iSocket + ").\n");
                }
                return TARGET_UNKN;
            }

            // As in doPing, only one goose socket is held at a time.
            if (0 < _iSocketGoose) {
            	if (_myLog.getLogLevel()  >= 5 ) 
            		LOGMSG( 5, "CMN: ", "Closing old goose socket.\n");

            	SRV_ConfigServer.socketapi.close(_iSocketGoose);
            }

            _iSocketGoose = 0;

            _iSocketGoose = SRV_ConfigServer.socketapi.getIcmpSocket(_iNicAddr);

			if (_iSocketGoose <= 0) {
                if (5 <= _myLog.getLogLevel()) {
                    LOGMSG(5, "CMN: ", "Could not open goose socket. (iSocketGoose=" + _iSocketGoose + ").\n");
                }
                SRV_ConfigServer.socketapi.close(_iSocket);
                _iSocket = 0;
                return TARGET_UNKN;
            }
 
 			/*in KND mode on Solaris and HP-UX the ping response is handled by the kernel code*/					
            if (SRV_ConfigServer.modeKND() && 
			   (CMN_OSInfo.getInstance().isSolaris()||CMN_OSInfo.getInstance().isHPUX())) {
			   	// Only the main socket is closed before returning; the goose socket stays open for
			   	// the next attempt or finish to close.
			   	if (0 != SRV_ConfigServer.api.IsIPaddr(target)) { //co-located 
				    if (5 <= _myLog.getLogLevel()) {
                        LOGMSG(5, "CMN: ", new StringBuffer().append("Declaring the target reachable since the target is co-located.\n").append( "Address ....................... " ).append( (new CMN_IpAddr(CMN_Utilities.htonl(target))).toString() ).append( "\n" ).toString());
                    }
                    //goose socket should still be open
                   	SRV_ConfigServer.socketapi.close(_iSocket);
    	            _iSocket = 0;                                     
			   		return TARGET_REACH;  	
			   	} else {
					// The watch is registered before the ping is sent. Either failure closes the
					// main socket and returns TARGET_UNKN without retrying.
					if (0 != requestIcmpResp(target)) {
					    if (5 <= _myLog.getLogLevel())
	                       	LOGMSG(5, "CMN: ", "Failure requesting ICMP response (on Sun).\n");	
	                    SRV_ConfigServer.socketapi.close(_iSocket);
	                    _iSocket = 0;
	                    return TARGET_UNKN;
					}
					// The target is sent to as given, with the attempt number ii.
					int rc = SRV_ConfigServer.socketapi.sendPing( _iSocket, target, 57005, ii );
					if (0 != rc) {
					    if (5 <= _myLog.getLogLevel())
	                       	LOGMSG(5, "CMN: ", "Failure sending ping (on Sun).\n");	
	                    SRV_ConfigServer.socketapi.close(_iSocket);
	                    _iSocket = 0;
	                    return TARGET_UNKN;
					}		
				}			
			/*otherwise the response is received by the ping receive thread*/
            } else { // non-Sun
	            if (5 <= _myLog.getLogLevel()) {
    	            LOGMSG(5, "CMN: ", "Preparing thread to receive responses.\n");
        	    }
            	// Unlike doPing, target goes to the thread unconverted while _iNicAddr goes
            	// through htonl.
            	_thRecv.initialize(_iSocket, target, CMN_Utilities.htonl(_iNicAddr), 57005, ii);

				if (5 <= _myLog.getLogLevel()) {
	                LOGMSG(5, "CMN: ", "Thread now prepared.\n");
				}

				// Returns TARGET_UNKN_UNINIT rather than TARGET_UNKN, which lets a caller tell a
				// thread setup failure apart from a socket failure.
				if (false == _thRecv.getInitialized()) {
    	            if (5 <= _myLog.getLogLevel()) {
        	            LOGMSG(5, "CMN: ", "Failure starting new PingReceiveThread.\n");
            	    }
                	SRV_ConfigServer.socketapi.close(_iSocket);
                	_iSocket = 0;
                	// we won't retry this one
    	            return TARGET_UNKN_UNINIT;
        	    }

            	if (5 <= _myLog.getLogLevel()) {
                	LOGMSG(5, "CMN: ", "Receive thread initialized.\n");
            	}
			} // end non-Sun 

            // ok and now we must wait for some time;
            startTime = new Date();
            endTime = startTime;
            tt = new Date(endTime.getTime() + 2000L);

            // Same doubling schedule as doPing: seven sleeps totalling 2032 ms pass the 2000 ms
            // deadline.
            int delay = 16;
            if (5 <= _myLog.getLogLevel()) {
                LOGMSG(5, "CMN: ", "Waiting for a response or the timeout.\n");
            }
            while (endTime.before(tt)) {
                // In KND mode on Solaris or HP-UX the API's recorded ICMP state is polled;
                // elsewhere the receive thread is polled.
                if (SRV_ConfigServer.modeKND() && (CMN_OSInfo.getInstance().isSolaris()||CMN_OSInfo.getInstance().isHPUX())) { 
                    // check for response
                    if (TARGET_REACH == getIcmpResp()) {
                        break;
                    }
                } else {
                    // check for response
                    if (TARGET_REACH == _thRecv.getReceived()) {
                        if (5 <= _myLog.getLogLevel()) {
                            LOGMSG(5, "CMN: ", "TARGET_REACH\n");
                        }
                        break;
                    }
                }
                try {
                    sleep(delay);
                    endTime = new Date();
                    delay += delay;
                } catch (InterruptedException e) {
                }
            }

			/*in KND mode on Solaris and HP-UX we get the ping response directly from kernel code*/
            if (SRV_ConfigServer.modeKND() && (CMN_OSInfo.getInstance().isSolaris()||CMN_OSInfo.getInstance().isHPUX() )) {  
				// Reads the result once more after the wait, then clears the watch so the next
				// request starts over. The goose unblock is skipped on this path because the
				// thread was never given this socket.
				rescode = getIcmpResp();                                                        
				clearIcmpResp();
			}
			else {
				/*elsewhere, we get the response from java ping thread*/
				if (5 <= _myLog.getLogLevel())
					LOGMSG(5, "CMN: ", "Calling _thRecv.getReceived().\n");	

				rescode = _thRecv.getReceived();
            
				// Logs the numeric code here, not its name.
				if (5 <= _myLog.getLogLevel())
					LOGMSG(5, "CMN: ", "After _thRecv.Received(), iGotResp=" + rescode + ".\n");

				
 	            // stop blocking on socket receive using a ping to our self
				if (TARGET_REACH != rescode) {
               		// Same unblock sequence as doPing, pinging _iNicAddr through htonl on the
               		// goose socket: at most five pings with 20 to 100 ms waits, interrupting from
               		// the fourth.
               		_thRecv.setDoCycle(false);
               		iGooseRetry = 0;
               		do  {
                		if (5 <= _myLog.getLogLevel())
                   			LOGMSG(5, "CMN: ", "Pinging self to unblock socket " + (new CMN_IpAddr(_iNicAddr)) + ".\n");
								
						SRV_ConfigServer.socketapi.sendPing(_iSocketGoose, CMN_Utilities.htonl(_iNicAddr), 57005, 0);

	                	if (5 <= _myLog.getLogLevel())
                    		LOGMSG(5, "CMN: ","After ping.\n");

					if (iGooseRetry > 2) {
                    		LOGMSG(5, "CMN: ", "Interrupting the ping receive thread\n");
                    		try {
                    			_thRecv.interrupt();
                    		} catch (Exception e) {}
                    			LOGMSG(5, "CMN: ", "After Interrupting the ping receive thread\n");
                    	}
                    	iGooseRetry++;
                    	//wait for 20, 40, 60, 80, 100ms
                    	try {
                    		Thread.sleep(20 * iGooseRetry);
                    	} catch (Exception e) {}
                	} while (iGooseRetry < iMaxGooseRetry && _thRecv.getStillWorking());
               
                	if ((iGooseRetry >= iMaxGooseRetry)
                		&& (_thRecv.getStillWorking())) {
                		LOGMSG(1, "CMN: ", "Could not stop the ping receive thread from receiving");
                	}

				}	
			}

           	// if we can't stop it we can't close the socket.
            if (_thRecv.getStillWorking()) {
				// Closing a socket the thread is still reading from may block, so it is left open;
				// the thread is replaced after the loop.
				LOGMSG(1, "CMN: ", "Not closing socket, the close may block\n");           	    
            } else {
            	if (_myLog.getLogLevel() >= 5 ) 
            		LOGMSG( 5, "CMN: ", "Closing socket.\n");
            	//Close _iSocket before next attempt or if we either got a response or completely finished.
                SRV_ConfigServer.socketapi.close(_iSocket);
					if (5 <= _myLog.getLogLevel()) 
						LOGMSG(5, "CMN: ", "After closing socket.\n");
        	}    

			// Zeroed on every path, as in doPing.
			_iSocket = 0;

            if (_myLog.getLogLevel()  >= 5 ) {
                // Write diagnostic.
                if (rescode == TARGET_REACH) {
                    if (5 <= _myLog.getLogLevel()) {
                        LOGMSG(5, "CMN: ", "Received ping response from target.\n" +
                                "Address ....................... " +
                                (new CMN_IpAddr(CMN_Utilities.htonl(target))).toString() + "\n" +
                                "Attempt ....................... " + ii + "\n" +
                                "Elapsed time (milliseconds) ... " + (endTime.getTime() - startTime.getTime()) + "\n");
                    }
                } else if (rescode == TARGET_UNREACH) {
                    if (5 <= _myLog.getLogLevel()) {
                        LOGMSG(5, "CMN: ", "Did not receive ping response from target.\n" +
                                "Address ....................... " +
                                (new CMN_IpAddr(CMN_Utilities.htonl(target))).toString() + "\n" +
                                "Attempt ....................... " + ii + "\n" +
                                "Elapsed time (milliseconds) ... " + (endTime.getTime() - startTime.getTime()) + "\n");
                    }
                } else {
                    if (5 <= _myLog.getLogLevel()) {
                        LOGMSG(5, "CMN: ", "Ping status unknown.\n" +
                                "Address ....................... " +
                                (new CMN_IpAddr(CMN_Utilities.htonl(target))).toString() + "\n" +
                                "Attempt ....................... " + ii + "\n" +
                                "Elapsed time (milliseconds) ... " + (endTime.getTime() - startTime.getTime()) + "\n");
                    }
                }
            }
        }

		// Same replacement of a stuck receive thread as in doPing.
		if (_thRecv.getStillWorking()) {
	    	LOGMSG(0, "CMN: ", "Creating a replacement ping response thread. The old one failed.\n");
	    	//creating a new thread
            _thRecv.stopThread();
            _thRecv = new CMN_PingReceiveThread();
            _thRecv.start();
        }

        // The last attempt's code, or TARGET_UNKN if retries was zero or less.
        return rescode;
    }

    /**
     * Tells the receive thread to stop, then, if a goose socket is open, pings the last source
     * address to wake a blocked receive. The ping is repeated every 500 ms for up to 3 seconds
     * while the thread still reports itself initialized. Finally it closes any non-zero socket
     * handle.
     */
    public void finish() {
        if (null != _thRecv) {
            _thRecv.stopThread();
        }

        // With no goose socket open there is nothing to wake the thread with, so it only logs.
        if (0 < _iSocketGoose) {
            // trigger the thread to terminate.
            SRV_ConfigServer.socketapi.sendPing(_iSocketGoose, CMN_Utilities.htonl(_iNicAddr), 57005, 0);

            
            LOGMSG(0, "CMN: ", "Waiting for ping response thread to terminate.\n");

            Date tm = new Date();
            // 3000 ms with 500 ms sleeps allows about six more wake-up pings after the first one.
            Date tt = new Date(tm.getTime() + 3000L);

            if (null != _thRecv) {

                // wait for the thread to terminate.
                while (_thRecv.getInitialized() && (tm.before(tt)) && (0 < _iSocketGoose)) {
				    // trigger the thread to terminate.
		            if (_myLog.getLogLevel()  >= 5 ) {
		            	LOGMSG( 5, "CMN: ", "Pinging NIC to unblock receive socket.\n" +
		            		"Address ....................... " + (new CMN_IpAddr(_iNicAddr)).toString() + "\n");
		            }
    
                	SRV_ConfigServer.socketapi.sendPing(_iSocketGoose, CMN_Utilities.htonl(_iNicAddr), 57005, 0);
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                    }
                    tm = new Date();
                }

            }
        } else {
	    	if (_myLog.getLogLevel()  >= 5 ) 
            	LOGMSG(5, "CMN: ", "Goose socket closed.\n");
        }

        // getInitialized false is taken as the thread having ended; otherwise nothing is logged.
        if ((null != _thRecv) && (false == _thRecv.getInitialized()))
        	LOGMSG(0, "CMN: ", "Ping response thread has terminated.\n");
        
        // close sockets at the end again
        if (_iSocket != 0) {
            // _iSocket is normally zero here because each attempt zeroes it before returning or
            // looping.
            SRV_ConfigServer.socketapi.close(_iSocket);
        }
        if (_iSocketGoose != 0) {
            SRV_ConfigServer.socketapi.close(_iSocketGoose);
        }
    }

}
