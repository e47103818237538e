/*
 * Holds state shared across screens for the life of the app process: the user, the selected car
 * and its index, the car maps, loaded history positions, preferences and one TbitProtocol.
 * onCreate builds the user and protocol objects and fills the Constant arrays by splitting
 * comma-separated string resources.
 */
package com.norrerix.yd;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;

import com.norrerix.yd.bean.Car;
import com.norrerix.yd.bean.Constant;
import com.norrerix.yd.bean.Position;
import com.norrerix.yd.bean.User;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 该类用来存放全局变量
 */
@SuppressLint("UseSparseArrays")
public class TbitApplication extends Application {
    public User user; // 用户信息
    public Position[] history = null; // 用于存放历史轨迹的数组
    public Car curCar; // 当前被选中的车
    public int carId = 0; // 当前选中车所在界面索引
    /**
     * LinkedHashMap keeps cars in insertion order when iterated.
     */
    public Map<Integer, Car> carMap = new LinkedHashMap<Integer, Car>();
    public Map<String, Integer> carNOIdMap = new LinkedHashMap<String, Integer>();

    public SharedPreferences sp; // SP用于存放用户自定义偏好设置
    public TbitProtocol tbitPt; // 网络协议层对象

    @Override
    public void onCreate() {
        super.onCreate();

        user = new User(); // 创建用户对象
        tbitPt = new TbitProtocol(this);
        Constant.POINTED = getResources().getString(R.string.POINTED).split(",");
        Constant.CAR_STATUS = getResources().getString(R.string.CAR_STATUS).split(",");
    }
}
