/*
 * Wraps each server action the app needs, such as login, logout, car and team data, commands,
 * address lookup, online state, messages, positions, history and the update version, as one
 * blocking HTTP call. Every call goes through one static HttpClient that all instances and the
 * static getVersion share. Each method builds a GET or POST to host plus an action path, runs it,
 * and reads a JSON reply whose "res" flag decides whether the payload is mapped. A finally block
 * releases the connection. Any exception is caught and printed, so callers get null, an empty or
 * partial list, false or 0 instead of an exception.
 */
package com.norrerix.yd.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.norrerix.yd.bean.Car;
import com.norrerix.yd.bean.Online;
import com.norrerix.yd.bean.Position;
import com.norrerix.yd.bean.Team;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 与服务器交互
 */
@SuppressLint("UseSparseArrays")
public class TbitHttpClient {

    /**
     * Base URL read from the "tbit.host" system property, falling back to the default. Every
     * action path is appended straight after it, so the value must end with a slash.
     */
    public static final String host = System.getProperty("tbit.host", "http://www.tracking-service.example/");

    /**
     * Created lazily by getClient and never replaced, so it lives for the whole process.
     */
    private static HttpClient httpClient = null;

    /**
     * Sent only by login, as the "lang" form field.
     */
    private String language = "cn";

    /**
     * Synchronized so that concurrent first calls create only one client. The multithreaded
     * connection manager lets several threads run requests on the shared client at once. Timeouts
     * are 8000 ms to connect and 15000 ms per socket read, and request bodies use UTF-8.
     */
    public static synchronized HttpClient getClient() {
        if (httpClient == null) {
            httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
            httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(8000);
            httpClient.getHttpConnectionManager().getParams().setSoTimeout(15000);
            httpClient.getParams().setContentCharset("UTF-8");
        }
        return httpClient;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * 登录
     */
    public String login(String userName, String psw, int type) {
        Log.i("GPSUser", "登录");
        PostMethod method = null;
        String errorMsg = null;
        try {
            method = new PostMethod(host + "accountAction!login.do");
            NameValuePair typePair = new NameValuePair("type", String.valueOf(type));
            NameValuePair namePair = new NameValuePair("name", userName);
            NameValuePair passwordPair = new NameValuePair("password", psw);
            NameValuePair langPair = new NameValuePair("lang", this.language);
            method.setRequestBody(new NameValuePair[]{typePair, namePair, passwordPair, langPair});
            getClient().executeMethod(method);

            //认证返回结果
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readValue(method.getResponseBodyAsStream(), JsonNode.class);
            // findValue returns the first "res" field found anywhere in the tree. If it is absent,
            // the null dereference lands in the catch block and the result becomes
            // "login_connFail". So the result is null on success, the server's "desc" text when it
            // refuses, and "login_connFail" for any exception, including unreadable JSON.
            Boolean res = node.findValue("res").getValueAsBoolean();
            if (!res) {
                errorMsg = node.findValue("desc").getTextValue();
            }
        } catch (Exception e) {
            errorMsg = "login_connFail";
            e.printStackTrace();
        } finally {
            method.releaseConnection();
        }
        return errorMsg;

    }

    /**
     * 注销
     */
    public void logout() {
        Log.i("GPSUser", "注销");
        GetMethod getMethod = null;
        try {
            // Sends no parameters and ignores the reply. Failures are only printed.
            getMethod = new GetMethod(host + "accountAction!exit.do");
            getClient().executeMethod(getMethod);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getMethod.releaseConnection();
        }
    }

    /**
     * 获取车辆信息
     */
    public Car getCarInfo(int carID) {
        Log.i("GPSUser", "获取车辆信息");
        Car car = null;
        GetMethod getMethod = null;
        try {
            // The id goes straight into the query string, e.g. carID 42 gives
            // "carAction!getCarByID.do?carId=42".
            getMethod = new GetMethod(host + "carAction!getCarByID.do?carId=" + carID);
            getClient().executeMethod(getMethod);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readValue(getMethod.getResponseBodyAsStream(), JsonNode.class);
            boolean res = node.findValue("res").getBooleanValue();
            if (res) {
                // The following findValue calls search only inside this "result" subtree. A
                // missing field throws, which leaves car null because it is assigned only after
                // the object is built.
                JsonNode carInfo = node.findValue("result");

                car = new Car();
                car.setDriver(carInfo.findValue("driver").getTextValue());
                car.setDriverTel(carInfo.findValue("driverTel").getTextValue());
                car.setJoinTime(carInfo.findValue("joinTime").getTextValue());
                car.setOverServiceTime(carInfo.findValue("overServiceTime").getTextValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getMethod.releaseConnection();
        }
        return car;
    }

    /**
     * 个人用户加载结构数据
     */
    public List<Car> getCarData() {
        Log.i("GPSUser", "个人用户加载结构数据");
        List<Car> carData = new ArrayList<Car>();
        GetMethod getMethod = null;
        try {
            // Uses the same endpoint as teamMgr but reads only the "cars" array.
            getMethod = new GetMethod(host + "accountAction!getData.do");
            getClient().executeMethod(getMethod);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readValue(getMethod.getResponseBodyAsStream(), JsonNode.class);
            boolean res = node.findValue("res").getBooleanValue();
            if (res) {
                //加载车辆
                List carList = mapper.readValue(node.findValue("cars"), List.class);
                for (Object obj : carList) {
                    LinkedHashMap<String, Object> car = (LinkedHashMap<String, Object>) obj;
                    Car c = new Car();
                    c.setCarID((Integer) car.get("carId"));
                    c.setMachineNO((String) car.get("machineNO"));
                    c.setCarNO((String) car.get("carNO"));
                    // Only the value 1 counts as in service. For example, 0 or 2 both give false.
                    c.setServiceStatus(1 == ((Integer) car.get("serviceStatus")));
                    carData.add(c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getMethod.releaseConnection();
        }
        return carData;
    }

    /**
     * 获取车队结构
     */
    public List<Team> teamMgr() {
        Log.i("GPSUser", "获取车队结构");
        // Teams are kept as a flat list. Each team keeps its parentId, but no tree is built here.
        List<Team> teamData = new ArrayList<Team>();
        GetMethod getMethod = null;
        try {
            getMethod = new GetMethod(host + "accountAction!getData.do");
            getClient().executeMethod(getMethod);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readValue(getMethod.getResponseBodyAsStream(), JsonNode.class);
            boolean res = node.findValue("res").getBooleanValue();
            if (res) {
                //加载车队
                List teams = mapper.readValue(node.findValue("teams"), List.class);
                for (Object obj : teams) {
                    LinkedHashMap<String, Object> team = (LinkedHashMap<String, Object>) obj;
                    Team t = new Team();
                    t.setTeamID((Integer) team.get("teamId"));
                    t.setParentTeamID((Integer) team.get("parentId"));
                    t.setTeamName((String) team.get("teamName"));
                    t.setCars(new ArrayList<Car>());
                    teamData.add(t);
                }

                //加载车辆
                List cars = mapper.readValue(node.findValue("cars"), List.class);
                for (Object obj : cars) {
                    LinkedHashMap<String, Object> car = (LinkedHashMap<String, Object>) obj;
                    Car c = new Car();
                    c.setCarID((Integer) car.get("carId"));
                    c.setMachineNO((String) car.get("machineNO"));
                    c.setCarNO((String) car.get("carNO"));
                    c.setServiceStatus(1 == ((Integer) car.get("serviceStatus")));
                    //将车辆加入到对应车队中
                    for (Team t : teamData) {
                        if (t.getTeamID() == ((Integer) car.get("teamId")).intValue()) {
                            t.getCars().add(c);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getMethod.releaseConnection();
        }
        return teamData;
    }

    /**
     * 发送指令
     */
    public boolean sendCommand(int commandType, int carID, String commandName, String commandValue) {
        Log.i("GPSUser", "commandType=" + commandType + ",carId=" + carID + "commandName=" + commandName + ",commandValue=" + commandValue);
        PostMethod method = null;
        // Stays false unless a reply is parsed, so false covers both a refused command and a
        // failed request.
        boolean result = false;
        try {
            method = new PostMethod(host + "carAction!sendCommand.do");
            NameValuePair typePair = new NameValuePair("commandType", String.valueOf(commandType));
            NameValuePair carIdPair = new NameValuePair("carId", String.valueOf(carID));
            NameValuePair namePair = new NameValuePair("commandName", commandName);
            NameValuePair valuePair = new NameValuePair("commandValue", commandValue);
            method.setRequestBody(new NameValuePair[]{typePair, carIdPair, namePair, valuePair});
            getClient().executeMethod(method);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readValue(method.getResponseBodyAsStream(), JsonNode.class);
            // The "res" flag itself is the result; the reply carries nothing else that is read.
            result = node.findValue("res").getBooleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            method.releaseConnection();
        }
        return result;
    }

    /**
     * 地址解析
     */
    public String getAddress(String longitude, String latitude) {
        Log.i("GPSUser", "地址翻译");
        GetMethod getMethod = null;
        String address = null;
        try {
            // The coordinates are concatenated as given, e.g. "lng=116.3&lat=39.9". Returns null
            // when "res" is false or the call fails.
            getMethod = new GetMethod(host + "carAction!getLocation.do?lng=" + longitude + "&lat=" + latitude);
            getClient().executeMethod(getMethod);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readValue(getMethod.getResponseBodyAsStream(), JsonNode.class);
            boolean res = node.findValue("res").getBooleanValue();
            if (res) {
                address = node.findValue("result").getTextValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getMethod.releaseConnection();
        }
        return address;
    }

    /**
     * 获取在线状态
     */
    public Online[] getOnline() {
        Log.i("GPSUser", "获取在线状态");
        GetMethod getMethod = null;
        // Stays null on refusal or failure, which callers must tell apart from an empty array that
        // the server returned.
        Online[] online = null;
        try {
            getMethod = new GetMethod(host + "carAction!getOnLineByUser.do");
            getClient().executeMethod(getMethod);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readValue(getMethod.getResponseBodyAsStream(), JsonNode.class);
            boolean res = node.findValue("res").getBooleanValue();
            if (res) {
                // Jackson binds each element of "result" onto an Online by its property names.
                online = mapper.readValue(node.findValue("result"), Online[].class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getMethod.releaseConnection();
        }
        return online;
    }

    /**
     * 获取用户消息
     */
    public StringBuffer getUserMessage() {
        Log.i("GPSUser", "获取用户消息");
        GetMethod getMethod = null;
        // Null is returned for a refusal, a failure, or an empty "respCommands" array, so a
        // non-null result always holds at least one message.
        StringBuffer message = null;
        try {
            getMethod = new GetMethod(host + "carAction!getCarMessage.do");
            getClient().executeMethod(getMethod);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readValue(getMethod.getResponseBodyAsStream(), JsonNode.class);
            boolean res = node.findValue("res").getBooleanValue();
            if (res) {
                String[] msg = mapper.readValue(node.findValue("respCommands"), String[].class);
                if (msg.length > 0) {
                    message = new StringBuffer();
                    // Messages are joined with newlines and no trailing one, e.g. ["a","b","c"]
                    // becomes "a\nb\nc".
                    for (int i = 0; i < msg.length; i++) {
                        if (i > 0) message.append("\n");
                        message.append(msg[i]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getMethod.releaseConnection();
        }
        return message;
    }

    /**
     * 获取最后位置
     */
    public Position[] getLastPosition(List<Integer> carIDs) {
        Log.i("GPSUser", "获取最后位置");
        PostMethod method = null;
        Position[] positions = null;
        try {
            StringBuilder build = new StringBuilder();
            // Joins the ids with commas, e.g. [3, 7, 12] becomes "3,7,12". An empty list sends an
            // empty "carId" value.
            for (int i = 0; i < carIDs.size(); i++) {
                if (i != 0) build.append(",");
                build.append(carIDs.get(i));
            }
            method = new PostMethod(host + "carAction!getPositionByID.do");
            // Sends "mapType" as "2", the same value that history sends.
            NameValuePair mapTypePair = new NameValuePair("mapType", "2");
            NameValuePair carIdPair = new NameValuePair("carId", build.toString());
            method.setRequestBody(new NameValuePair[]{mapTypePair, carIdPair});
            getClient().executeMethod(method);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readValue(method.getResponseBodyAsStream(), JsonNode.class);
            boolean res = node.findValue("res").getBooleanValue();
            if (res) {
                positions = mapper.readValue(node.findValue("result"), Position[].class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            method.releaseConnection();
        }
        return positions;
    }

    /**
     * 获取历史轨迹
     */
    public Position[] history(String beginTime, String endTime, int carID) {
        Log.i("GPSUser", "获取历史轨迹");
        PostMethod method = null;
        Position[] positions = null;
        try {
            method = new PostMethod(host + "historyAction!findHistory.do");
            NameValuePair mapTypePair = new NameValuePair("mapType", "2");
            NameValuePair carIdPair = new NameValuePair("carId", String.valueOf(carID));
            // Both times are sent exactly as given; no format is checked or converted here.
            NameValuePair startPair = new NameValuePair("startTime", beginTime);
            NameValuePair endPair = new NameValuePair("endTime", endTime);
            method.setRequestBody(new NameValuePair[]{mapTypePair, carIdPair, startPair, endPair});
            getClient().executeMethod(method);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readValue(method.getResponseBodyAsStream(), JsonNode.class);
            boolean res = node.findValue("res").getBooleanValue();
            if (res) {
                // Returns null, not an empty array, when the server refuses or the request fails.
                positions = mapper.readValue(node.findValue("result"), Position[].class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            method.releaseConnection();
        }
        return positions;
    }

    /**
     * 检测更新，获取更新包信息
     */
    public static int getVersion() {
        Log.i("GPSUser", "获取更新信息");
        GetMethod getMethod = null;
        int version = 0;
        try {
            getMethod = new GetMethod(host + "version/android/app.xml");
            getClient().executeMethod(getMethod);
            InputStream in = getMethod.getResponseBodyAsStream();

            // false turns off DTD validation for this parse.
            SAXBuilder builder = new SAXBuilder(false);
            // 不解析外部实体
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity is answered with empty input, so nothing is fetched
                    // from the entity's system id.
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.build(in);
            Element root = doc.getRootElement();
            // Reads the root's direct "v" child. If it is missing, getValue throws on null, and a
            // non-numeric value makes parseInt throw; both leave version at 0. For example, a root
            // holding a "v" element with text 17 yields 17.
            Element versionNode = root.getChild("v");
            version = Integer.parseInt(versionNode.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getMethod.releaseConnection();
        }
        return version;
    }

}
