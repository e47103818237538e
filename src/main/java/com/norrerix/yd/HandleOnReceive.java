/*
 * Callback that receives a received result as a single string.
 */
package com.norrerix.yd;

interface HandleOnReceive {
	void onReceive(String result);
}
