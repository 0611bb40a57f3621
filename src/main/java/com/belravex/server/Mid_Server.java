/*
 * Runs one local HTTP server per process and routes each request to a callback registered under an
 * action name. init stores the context, creates the action map and starts the server. The server
 * then calls back httpRequestRecieved, which asks GetResponse for a handler's reply and falls back
 * to 404. Actions are added and removed through regiestAction and unRegiestAction, and unInit
 * stops the server. The action map, the context and the bound port are static, so all callers
 * share them.
 */
package com.belravex.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.belravex.http.HTTPRequest;
import com.belravex.http.HTTPRequestListener;
import com.belravex.http.HTTPResponse;
import com.belravex.http.HTTPServer;
import com.belravex.http.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Mid_Server implements HTTPRequestListener {
	private static final String TAG = "Mid_Server";
	public static final int HTPPMSG_PLAY_SID = 1;
	public static final int HTPPMSG_PLAY_URL = 2;
	public static final int HTPPMSG_KEYDOWN = 3;
	// 404 not found内容
	private static final String BODY_404 = "<h1>Warnning : 404 File Not Found</h1>";
	private static Mid_Server instance = null;
	private HTTPServer httpServer_ = null;
	/**
	 * Ip 地址
	 */
	private String bindIp_ = "";
	/**
	 * 默认端口
	 */
	private static int defaultBindPort = 12580;
	/**
	 * 绑定端口
	 */
	public static int bindPort_ = 0;
	/**
	 * 启动失败重试次数
	 */
	private static int retryOpenCount_ = 20;
	/**
	 * 服务器是否启动
	 */
	private boolean isStart = false;

	private static Context mContext;
	/**
	 * 服务器动作指令
	 */
	private static final String INDEX_ACTION = "index";
	/**
	 * Keyed by the value of the Action query parameter, or by "index" for a request with no
	 * parameters.
	 */
	private static Map<String, HttpRequestCallback> mRequests;

	/**
	 * 单例模式 增加线程锁，避免多次获取
	 */
	public synchronized static Mid_Server getInstance() {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if (instance == null) {
			instance = new Mid_Server();
		}
		return instance;
	}

	/**
	 * init
	 * 
	 * @param context
	 */
	public void init(Context context) {
		// Sets a static field; isOnLineNet needs this context and will fail before init has run.
		this.mContext = context;
		if (mRequests == null) {
			mRequests = new HashMap<String, Mid_Server.HttpRequestCallback>();
		}
		// 开启服务器
		if (!IsOpen()) {
			Log.i(TAG, "Server start ...");
			Start(defaultBindPort);
		}
	}

	/**
	 * 构造
	 */
	private Mid_Server() {
		// Registering this object as the listener is what makes the server deliver requests to
		// httpRequestRecieved.
		httpServer_ = new HTTPServer(TAG);
		httpServer_.addRequestListener(this);
	}

	private boolean Start(int bindPort) {
		Log.i(TAG, "Start At =======>" + bindPort);

		// retry counts down from 0 to -19, so ports are tried downward: 12580, 12579, ... 12561,
		// twenty attempts in all.
		for (int retry = 0; retry > -retryOpenCount_; --retry) {
			if (isStart) {
				Log.i(TAG, "already Start At =======>" + " Ip[" + bindIp_
						+ "]: port[" + bindPort_ + "]");
				break;
			}

			isStart = httpServer_.open(bindPort + retry);

			if (isStart) {
				isStart = httpServer_.start();
			}

			if (isStart) {
				// The port reported by the server is kept rather than the requested one.
				bindPort_ = httpServer_.getBindPort();
				bindIp_ = "127.0.0.1";
				Log.i(TAG, "Start At =======>" + " Ip[" + bindIp_ + "]: port["
						+ bindPort_ + "]... :" + "Success");
				break;
			} else {
				Log.i(TAG, "Start At =======>" + " Ip[" + bindIp_ + "]: port["
						+ bindPort_ + "]... :"
						+ "Fail then will retry next port");
			}
		}

		return isStart;
	}

	private void Stop() {
		if (isStart) {
			Log.i(TAG, "Server Stop");
			httpServer_.stop();
			// Clearing the flag lets a later init start the server again.
			isStart = false;
		}
	}

	public boolean IsOpen() {
		return isStart;
	}

	public void unInit() {
		if (IsOpen()) {
			this.Stop();
		}
	}

	public String GetMyAddr() {
		return "http://" + bindIp_ + ":" + bindPort_ + "/";
	}

	@Override
	public void httpRequestRecieved(HTTPRequest httpReq) {
		MLog.d(TAG, "httpRequestRecieved start ======================= ");
		HTTPResponse response = Mid_Server.GetResponse(httpReq);
		if (response != null) {
			httpReq.post(response);
			// After posting, the content stream is closed here so the handler's stream is
			// released.
			InputStream in = response.getContentInputStream();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// 404
			response = new HTTPResponse();
			// Reached when a parameterless request finds no "index" handler, or when a handler
			// returns null.
			response.setStatusCode(404);
			response.setContent(BODY_404);
			httpReq.post(response);
		}
		MLog.d(TAG, "httpRequestRecieved end ======================= ");

	}

	/**
	 * 
	 * 每个命令注册一个动作<br/>
	 * 
	 * key为命令,对应的value为命令处理对象,如果不能识别动作,返回403<br/>
	 */
	private static HTTPResponse GetResponse(HTTPRequest httpReq) {
		HTTPResponse ret = null;
		// A request without parameters goes to the "index" handler if one is registered; otherwise
		// null is returned.
		if (0 == httpReq.getParameterList().size()) {
			if (mRequests.containsKey(INDEX_ACTION)) {
				ret = mRequests.get(INDEX_ACTION).getResponse(httpReq);
			}
		} else {
			/** 提取 Action */
			String action = httpReq.getParameterValue("Action");
			MLog.d(TAG, "GetResponse && get action is " + action);
			// Parameters present but no Action gives 400; an unregistered action gives 403 with
			// the 404 page body.
			if (null == action) {
				ret = new HTTPResponse();
				ret.setStatusCode(400);
				ret.setContent("No Action Received");
			} else if (mRequests.containsKey(action)) {
				ret = mRequests.get(action).getResponse(httpReq);
			} else {
				ret = new HTTPResponse();
				ret.setStatusCode(403);
				ret.setContent(BODY_404);
			}
		}
		return ret;
	}

	/**
	 * 
	 * @param action
	 * @param callBack
	 * @return 0 都正常，1 action 重复，-1 action无效
	 */
	public int regiestAction(String action, HttpRequestCallback callBack) {
		if (mRequests == null) {
			mRequests = new HashMap<String, Mid_Server.HttpRequestCallback>();
		}
		if (null == action || action.equals("")) {
			return -1;
		}
		// A duplicate keeps the first callback and does not replace it.
		if (mRequests.containsKey(action)) {
			return 1;
		} else {
			mRequests.put(action, callBack);
			Log.d(TAG, "regiest result is success");
			return 0;
		}
	}

	/**
	 * 解除注册
	 * 
	 * @param action
	 */
	public void unRegiestAction(String action) {
		if (null == action) {
			return;
		}
		if (mRequests.containsKey(action)) {
			mRequests.remove(action);
		}
	}

	/**
	 * 回调接口
	 */
	public interface HttpRequestCallback {
		HTTPResponse getResponse(HTTPRequest httpReq);
	}

	/**
	 * 判断是否网络是否可用
	 */
	public static boolean isOnLineNet() {
		// 判断当前网络是否已经连接
		ConnectivityManager conManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network counts; with no active network, the device is reported offline.
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) {// 当前网络连接可用
			return networkInfo.isAvailable();
		}
		return false;
	}
}
