package com.ralvidor.net;

/**
 * Receives the answers of the online service's client.
 */
public interface NetClientListener {

	/**
	 * Called when a request has an answer.
	 *
	 * @param transId   the request type
	 * @param event     the response code
	 * @param eventData data of the response
	 */
	void netClientEvent(byte transId, int event, Object eventData);
}
