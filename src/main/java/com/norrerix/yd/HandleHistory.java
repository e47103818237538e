/*
 * Callback that receives a history result as an int type and a Car.
 */
package com.norrerix.yd;

import com.norrerix.yd.bean.Car;

interface HandleHistory {
	void historyResult(int type,Car car); 
}
