/*
 * Wraps TbitHttpClient calls and copies their results into the shared TbitApplication state:
 * curCar, carMap, carNOIdMap, the user's team list and history. The ...Syn methods and the team*
 * command methods block the caller, while C_getPos, C_SF, C_CF, C_Logout and C_History start their
 * own thread and return at once. carMap must be filled by C_LoadCarDataSyn or teamMgr before any
 * method that looks cars up in it, and curCar must be set before any method that reads it.
 * C_History reports its outcome only through the HandleHistory listener.
 */
package com.norrerix.yd;

import com.norrerix.yd.bean.Car;
import com.norrerix.yd.bean.Online;
import com.norrerix.yd.bean.Position;
import com.norrerix.yd.bean.Team;
import com.norrerix.yd.util.FullCharConverter;
import com.norrerix.yd.util.TbitHttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TbitProtocol implements HandleOnReceive {

	private HandleHistory historyListener;
	/**
	 * Every request in this class goes through this one client, so setLanguage affects all later
	 * calls.
	 */
	public TbitHttpClient tbitHttpClient = new TbitHttpClient();
	private TbitApplication glob;

	public void setLanguage(String language) {
		tbitHttpClient.setLanguage(language);
	}

	public TbitProtocol(TbitApplication glob) {
		this.glob = glob;
	}

	public String Login() {
		// Returns the client's result string unchanged; credentials and type come from glob.user,
		// which must be filled before this call.
		return tbitHttpClient.login(glob.user.getName(), glob.user.getPsw(),
				glob.user.getType());
	}

	/** 点名 */
	public void C_Info() {
		// Only the four owner fields are copied into curCar in place, so when curCar came from
		// carMap (as in teamGetCarInfo) the map entry sees them too; a null result leaves curCar
		// untouched.
		Car car = tbitHttpClient.getCarInfo(glob.curCar.getCarID());
		if (car != null) {
			this.glob.curCar.setDriver(car.getDriver());
			this.glob.curCar.setDriverTel(car.getDriverTel());
			this.glob.curCar.setJoinTime(car.getJoinTime());
			this.glob.curCar.setOverServiceTime(car.getOverServiceTime());
		}
	}

	public void C_getPos() {
		// Runs on a throwaway thread and discards sendCommand's boolean, so the caller never
		// learns whether the command was accepted.
		new Thread() {
			public void run() {
				tbitHttpClient.sendCommand(2, glob.curCar.getCarID(), "3", null);
			}
		}.start();
	}

	/** 点名--获取车的在线状态和速度 */
	public void C_getOnlineSyn() {
		Online[] onlineArray = tbitHttpClient.getOnline();
		if (onlineArray != null && onlineArray.length > 0) {
			// Every carId the server returns must already be a key of carMap, because the entry is
			// dereferenced without a check.
			for (Online o : onlineArray) {
				this.glob.carMap.get(o.getCarId()).setOnline(o.isOnline());
				this.glob.carMap.get(o.getCarId()).setSpeed(o.getSpeed());
			}
		}
	}

	public void T_getOnlineSyn() {
		Online[] onlineArray = tbitHttpClient.getOnline();
		if (onlineArray != null && onlineArray.length > 0) {
			for (Online o : onlineArray) {
				this.glob.carMap.get(o.getCarId()).setOnline(o.isOnline());
				this.glob.carMap.get(o.getCarId()).setSpeed(o.getSpeed());
			}
		}
	}

	/** 点名--获取所有车的位置信息 */
	public void C_GetAllLastPositionSyn() {
		// Sends every key of carMap in a single request, so carMap has to be loaded first; an
		// empty map sends an empty id list.
		List<Integer> carIds = new ArrayList<Integer>();
		Set<Integer> set = this.glob.carMap.keySet();
		Iterator<Integer> i = set.iterator();
		while (i.hasNext()) {
			carIds.add(i.next());
		}
		Position[] positions = tbitHttpClient.getLastPosition(carIds);
		if (positions != null && positions.length > 0) {
			for (Position p : positions) {
				// Replaces each car's Position object rather than copying fields into it.
				this.glob.carMap.get(p.getCarId()).setPos(p);
			}
		}
	}

	/** 点名--获取车辆的GPS位置信息 */
	public void C_LastPositionSyn() {
		List<Integer> carIds = new ArrayList<Integer>();
		// Only curCar is queried, so positions[0] is taken as its fix; CarLocation polls through
		// this method every 15 seconds.
		carIds.add(glob.curCar.getCarID());
		Position[] positions = tbitHttpClient.getLastPosition(carIds);
		if (positions != null && positions.length > 0) {
			this.glob.curCar.setPos(positions[0]);
		}
	}

	/** 点名--获取车辆的GPS位置信息 */
	public void T_LastPositionSyn() {
		List<Integer> carIds = new ArrayList<Integer>();
		// Uses glob.carId, not curCar, and writes the result into that id's carMap entry, which
		// must exist.
		carIds.add(glob.carId);
		Position[] positions = tbitHttpClient.getLastPosition(carIds);
		if (positions != null && positions.length > 0) {
			this.glob.carMap.get(glob.carId).setPos(positions[0]);
		}
	}

	public String getUserMessage() {
		// Stays null when the client returns no buffer, so callers must handle a null message.
		String messageResult = null;
		StringBuffer messages = tbitHttpClient.getUserMessage();
		if (messages != null) {
			messageResult = messages.toString();
		}
		return messageResult;
	}

	/** 智能监控--获取车辆的GPS位置信息 */
	public void T_LastPosition() {
		// Ids are gathered from glob.user's team list, so teamMgr must have run first; a null
		// array is skipped, while an empty one just loops zero times.
		List<Integer> carIds = new ArrayList<Integer>();
		List<Team> teams = this.glob.user.getTeamList();

		for (Team t : teams) {
			List<Car> cars = t.getCars();
			for (Car c : cars) {
				carIds.add(c.getCarID());
			}
		}

		Position[] positions = tbitHttpClient.getLastPosition(carIds);
		if (positions != null) {
			for (Position p : positions) {
				this.glob.carMap.get(p.getCarId()).setPos(p);
			}
		}
	}

	public void C_SF() {
		new Thread() {
			public void run() {
				// Same thread pattern as C_getPos: the command result is dropped.
				tbitHttpClient.sendCommand(2, glob.curCar.getCarID(), "0", "1");
			}
		}.start();
	}

	public void C_CF() {
		new Thread() {
			public void run() {
				tbitHttpClient.sendCommand(2, glob.curCar.getCarID(), "0", "0");
			}
		}.start();

	}

	public void setHistoryListener(HandleHistory listener) {
		historyListener = listener;
	}

	/**
	 * Runs on a worker thread, so historyResult is called off the UI thread; setHistoryListener
	 * must be called first or historyListener is null.
	 */
	public void C_History(final String startTime, final String endTime) {
		new Thread() {
			public void run() {
				int respone = 0;
				Position[] position = tbitHttpClient.history(startTime,
						endTime, glob.curCar.getCarID());
				// A single returned point is treated as failure: respone stays 0 and glob.history
				// keeps its earlier value; two or more points set respone to 1 and replace
				// glob.history.
				if (position != null && position.length > 1) {
					respone = 1;
					glob.history = position;
				}
				historyListener.historyResult(respone, glob.curCar);
			}
		}.start();

	}

	@Override
	public void onReceive(String str) {

	}

	public void C_Logout() {
		new Thread() {
			public void run() {
				tbitHttpClient.logout();
			}
		}.start();

	}

	public void C_LoadCarDataSyn() {
		List<Car> cars = tbitHttpClient.getCarData();
		// getCarData must not return null; an empty list leaves both maps and curCar unchanged.
		if (cars.size() > 0) {
			for (Car c : cars) {
				this.glob.carMap.put(c.getCarID(), c);
				this.glob.carNOIdMap.put(c.getCarNO(), c.getCarID());
			}
			// The first car in server order becomes the selected car.
			glob.curCar = this.glob.carMap.get(cars.get(0).getCarID());
		}
	}

	public boolean checkParam(String orderName) {
		// Synchronous, targets curCar and returns the client's boolean directly.
		return tbitHttpClient.sendCommand(0, glob.curCar.getCarID(), orderName,
				null);
	}

	public String getAddress(String lo, String la) {
		return tbitHttpClient.getAddress(lo, la);
	}

	/** 获取车组及车辆信息 */
	public void teamMgr() {
		List<Team> teams = tbitHttpClient.teamMgr();
		// 名称或编号与登录名相同的车组作为最上层车组
		String loginName = FullCharConverter.ToDBC(this.glob.user.getName())
				.trim();
		// The loop breaks on the first match, so at most one team gets parent id 0.
		for (Team t : teams) {
			if (loginName.equals(FullCharConverter.ToDBC(t.getTeamName()))
					|| loginName.equals(String.valueOf(t.getTeamID()))) {
				t.setParentTeamID(0);
				break;
			}
		}
		// The list is stored before the maps are filled, so the team list and carMap hold the same
		// Car objects.
		this.glob.user.setTeamList(teams);
		for (Team t : teams) {
			List<Car> cars = t.getCars();
			for (Car c : cars) {
				// Keyed by car number, as in C_LoadCarDataSyn.
				this.glob.carNOIdMap.put(c.getCarNO(), c.getCarID());
				this.glob.carMap.put(c.getCarID(), c);
			}
		}
	}

	/** The chosen car from carMap becomes curCar and gets the fetched owner fields, as in C_Info. */
	public void teamGetCarInfo(int carId) {
		this.glob.curCar = this.glob.carMap.get(carId);
		C_Info();
	}

	/**
	 * Targets glob.curCar, so curCar must be set first, as teamGetCarInfo does.
	 */
	public boolean teamCarLocation(int carId) {
		return tbitHttpClient.sendCommand(2, glob.curCar.getCarID(), "3", null);
	}

	/** 设防 */
	public boolean teamShefang(int carId) {
		return tbitHttpClient.sendCommand(2, glob.curCar.getCarID(), "0", "1");
	}

	/** 撤防 */
	public boolean teamChefang(int carId) {
		return tbitHttpClient.sendCommand(2, glob.curCar.getCarID(), "0", "0");
	}

	/** 开油 */
	public boolean teamKaiyou(int carId) {
		return tbitHttpClient.sendCommand(2, glob.curCar.getCarID(), "1", "1");
	}

	/** 断油 */
	public boolean teamDuanyou(int carId) {
		return tbitHttpClient.sendCommand(2, glob.curCar.getCarID(), "1", "0");
	}

	/** 重启 */
	public boolean teamCarRestart(int carId) {
		return tbitHttpClient.sendCommand(2, glob.curCar.getCarID(), "2", "1");
	}

	/** 设置参数 */
	public boolean teamCarSetParam(String orderName, String orderValue,
			int carId) {
		// Unlike the team* commands above, this one sends to the carId argument rather than to
		// curCar.
		return tbitHttpClient.sendCommand(1, carId, orderName, orderValue);
	}
}
