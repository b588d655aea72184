/*
 * Static state shared across threads for serial data: a text buffer, a transaction flag, and a
 * reader thread that wakeupReadThread interrupts. Buffer access locks the StringBuilder itself,
 * which this class never reassigns, so reset, append and read do not interleave.
 */
package com.ralronor.s49ui;

public class UARTData {
	static private StringBuilder currentBuffer = new StringBuilder();
	static private boolean transactionActive = false;
	static private Thread readThread = null;
	
    static public boolean isTransactionActive() {
		return transactionActive;
	}
	static public void setTransactionActive(boolean transactionActive) {
		UARTData.transactionActive = transactionActive;
	}
	static public void resetBuffer() {
        synchronized(currentBuffer) {
        	currentBuffer.setLength(0);
        }
	}
	static public void appendToBuffer(String buf) {
        synchronized(currentBuffer) {
        	currentBuffer.append(buf);
        }
	}
	static public String getBuffer() {
        synchronized(currentBuffer) {
        	return currentBuffer.toString();
        }
	}
	static public void setReadThread(Thread readThread) {
		UARTData.readThread = readThread;
	}
	static public void wakeupReadThread() {
		// Interrupt the read thread, if one is set, so it stops waiting.
		Thread readThread = UARTData.readThread;
		if (readThread != null) {
			readThread.interrupt();
		}
	}
}
