/*
 * Callback that receives the outcome of a login as one string.
 */
package com.norrerix.yd;

interface HandleLoginResult {
	void loginResult(String result);
}
