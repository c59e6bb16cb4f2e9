/*
 * Obtains a position through the Baidu location SDK and publishes one result as a JSON string on
 * the "locationEvent" channel of ClClientEventBus. registerListener checks that a system provider
 * is enabled and that both location permissions are held, then configures, subscribes and starts
 * locationClient, using the WebView for assistant location. Every callback increments locTimes and
 * keeps the latest network or GPS fix in bdLocation; checkLocation then judges whether that fix is
 * good enough, asking for fewer GPS satellites as callbacks accumulate. Acceptance goes through
 * successLocation and the seventh callback through failLocation; both stop the client before
 * publishing.
 */
package cn.soldevex.clink.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.webkit.WebView;
import android.widget.Toast;

import cn.soldevex.clink.util.LogUtil;
import cn.soldevex.edu.client.event.ClClientEventBus;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.json.JSONObject;

public class LocationUtilBD {	
	
	/**
	 * Callbacks received since construction; only the constructor sets it to zero. It drives both
	 * the acceptance thresholds and the seven-callback limit.
	 */
	private int locTimes = 0 ;
	private WebView mWebView = null; //用于触发百度辅助定位
	private Activity mActivity = null;
	/**
	 * Latest fix whose type was network or GPS; a later callback of another type leaves it
	 * unchanged, so an earlier good fix can still be accepted.
	 */
	private BDLocation bdLocation = null ;
	private LocationClient locationClient = null;
	

	public LocationUtilBD(Activity activity, WebView webView) {
		this.locTimes =0;
		this.mWebView = webView;
		this.mActivity = activity;
		this.bdLocation = null;
		// The client is built from the application context, not from the activity itself.
		this.locationClient = new LocationClient(this.mActivity.getApplicationContext());
	}
	
	// 定位监听器
	BDAbstractLocationListener mLocationListener = new BDAbstractLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// 位置发生改变后调用
			
			LocationUtilBD.this.locTimes++;
			// Every callback counts toward locTimes, even null ones. The 7th callback always ends
			// the attempt through failLocation, whatever its quality.
			if (LocationUtilBD.this.locTimes >= 7){
				failLocation(location);
				return ;
			}						
			
			// A null fix leaves bdLocation and the decision untouched until the next callback.
			if (location == null) {
				return;
			}
			
			int errorType = location.getLocType();
			
			// Only these two types are stored, but checkLocation still runs for other types and
			// then judges the previously stored fix, if there is one.
			if (errorType == BDLocation.TypeNetWorkLocation || errorType == BDLocation.TypeGpsLocation ){ 
				LocationUtilBD.this.bdLocation = location;
			}
		
			checkLocation();

		}

	};
	
	/**
	 * Options and listener are set before start(); indoor mode and WebView assistant location are
	 * switched on after it.
	 */
	public void registerListener() {
		LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				
		// Needs at least one of the system GPS and network providers; otherwise the Baidu client
		// is never started.
		if (!gpsEnabled && !networkEnabled) {
			ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\", \"msg\":\"请先开启GPS定位服务\"}"); 	
			Toast.makeText(mActivity, "请先开启GPS定位服务", Toast.LENGTH_SHORT).show();				
			return;
		}
		
        int permission1 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        int permission2 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
        
        if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {			
			locationClient.setLocOption(getLocationClientOption());
			locationClient.registerLocationListener(mLocationListener);
			locationClient.start();
			locationClient.startIndoorMode();
			locationClient.enableAssistantLocation(this.mWebView);  // 传入WebView对象，对百度Webview进行辅助定位

		}else{ //需要动态申请权限
			// The failure is published at once and the attempt is not retried here; request code
			// 2344 identifies the answer in the activity's permission result callback.
			ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\", \"msg\":\"请先开启GPS定位权限\"}"); 	
			Toast.makeText(mActivity, "请先开启GPS定位权限", Toast.LENGTH_SHORT).show();
			String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
			ActivityCompat.requestPermissions(mActivity, permissions, 2344);
		}
	}
	
	/**
	 * From the sixth callback on, any stored network or GPS fix is accepted. Before that only a
	 * GPS fix counts, and the satellites it needs fall by one per callback: 4 on the first, 3 on
	 * the second, 2 on the third, 1 on the fourth, none from the fifth. Example: a GPS fix with 2
	 * satellites on the third callback gives locTimes 3 and satelliteNumber 2, so the third branch
	 * accepts it; with 1 satellite it waits.
	 */
	private  void checkLocation(){		
			
		if (this.locTimes >= 6 ){			
			// With no network or GPS fix stored yet nothing is accepted, and the seventh callback
			// will end the attempt.
			if (this.bdLocation == null)  return;
			
			int locType = this.bdLocation.getLocType();
			if (locType == BDLocation.TypeNetWorkLocation ){
				successLocation("network",this.bdLocation);
			}else if (locType == BDLocation.TypeGpsLocation ){
				successLocation("gps",this.bdLocation);
			}
		}else{
			
			if (this.bdLocation == null) return;
			
			int locType = this.bdLocation.getLocType();
			if (locType == BDLocation.TypeGpsLocation ){
				
				int satelliteNumber = this.bdLocation.getSatelliteNumber();
			
				if (this.locTimes >= 5){
					successLocation("gps", this.bdLocation);
				}else if (this.locTimes >= 4 && satelliteNumber >= 1){
					successLocation("gps", this.bdLocation);
				}else if (this.locTimes >= 3 && satelliteNumber >= 2){
					successLocation("gps", this.bdLocation);
				}else if (this.locTimes >= 2 && satelliteNumber >= 3){
					successLocation("gps", this.bdLocation);
				}else if (satelliteNumber >= 4){
					successLocation("gps", this.bdLocation);
				}			
			}
		}
	}	
	
	/**
	 * This can run more than once, because the check repeats on callbacks that are already
	 * queued. It tears down the client first, so that a single stop ends further requests.
	 */
	private void successLocation(String provider, BDLocation location){
		
		this.locationClient.unRegisterLocationListener(mLocationListener);	//注销掉监听
		this.locationClient.disableAssistantLocation();
		this.locationClient.stopIndoorMode();
		this.locationClient.stop();
		
		try{
			// Rounded to six decimals: 39.9150876 × 1000000 = 39915087.6, Math.round gives
			// 39915088, divided back gives 39.915088.
			double latitude = roundDouble(location.getLatitude(), 1000000);//六位小数点
			double longitude = roundDouble(location.getLongitude(), 1000000);
			
			// A fix whose rounded latitude or longitude is zero or negative is reported as a
			// failure; since the client is already stopped, no further attempt follows.
			if (latitude <= 0 || longitude <= 0){
				
				ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\", \"msg\":\"获取GPS信号失败，请尝试在开阔地域重新请求定位\"}"); 
				return ;
			}			
				   
			JSONObject newPositionJSON =  new JSONObject();
			newPositionJSON.put("success", "ok");
			// loctimes tells the consumer how many callbacks were needed; provider is the label
			// chosen by checkLocation, not a value read from the SDK.
			newPositionJSON.put("loctimes", this.locTimes);//int
			newPositionJSON.put("provider", provider);//String
			newPositionJSON.put("coortype", location.getCoorType() );//String
			// Altitude, radius, direction and speed are rounded to two decimals by passing m =
			// 100.
			newPositionJSON.put("altitude", roundDouble(location.getAltitude(), 100) );//double    0.00
			newPositionJSON.put("latitude", latitude );//double     //六位小数
			newPositionJSON.put("longitude", longitude );//double    //六位小数
			newPositionJSON.put("accuracy", roundDouble(location.getRadius(), 100) );//accuracy  0.00
			
			newPositionJSON.put("direction", roundDouble(location.getDirection(), 100));	//direction 0.00
			newPositionJSON.put("speed", roundDouble(location.getSpeed(), 100) );//speed 0.00
			newPositionJSON.put("gpsnumber", location.getSatelliteNumber());	//int  GPS卫星数
			newPositionJSON.put("gpsaccuracy", location.getGpsAccuracyStatus());	//int  GPS信号强弱
			// A missing address or building name is sent as an empty string, so both keys are
			// always present.
			newPositionJSON.put("address", (location.getAddrStr()==null)?"":location.getAddrStr());	//string//详细地址 
			newPositionJSON.put("building", (location.getBuildingName()==null)?"":location.getBuildingName());	//string//建筑名称 
			
			ClClientEventBus.getInstance().fireEvent("locationEvent", newPositionJSON.toString()); 	
		}catch (Exception e) {
		}
		
	}
	
	/**
	 * Called only on the seventh callback with that callback's location, which may be null; the
	 * message is chosen from its location type, not from the stored bdLocation.
	 */
	private void failLocation(BDLocation location){
			
		this.locationClient.unRegisterLocationListener(mLocationListener);	//注销掉监听
		this.locationClient.disableAssistantLocation();
		this.locationClient.stopIndoorMode();
		this.locationClient.stop();
		int errorType;
		if (location == null )  {
			ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\", \"msg\":\"定位失败，请尝试在开阔地域重新请求定位\"}"); 
		}else if ( (errorType=location.getLocType()) == BDLocation.TypeServerError){  
			ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\", \"msg\":\"请您检查是否禁用获取位置信息权限，尝试重新请求定位\"}"); 
		}else if ( errorType == BDLocation.TypeCriteriaException){ 
			ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\", \"msg\":\"无法获取有效定位依据，请检查运营商网络或者WiFi网络是否正常开启，尝试重新请求定位\"}"); 
		}else{ //161 or unknow
			ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\", \"msg\":\"定位超时，请尝试在开阔地域重新请求定位\"}"); 
		}			
		
	}
	
	// 保留N位小数点
	private double roundDouble( double value, double m) {
	     // Scales, rounds to the nearest whole number and scales back: roundDouble(1.236, 100)
	     // gives Math.round(123.6) = 124, then 1.24.
	     return Math.round(value*m)/m;
	}
	
	/**
	 * With a 2000 ms scan span, the seven-callback limit ends an attempt after roughly 14 seconds
	 * if callbacks arrive at that pace.
	 */
	private LocationClientOption getLocationClientOption() {

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");// 可选，默认gcj02，设置返回的定位结果坐标系
		option.setScanSpan(2000);// 可选，设置发起定位请求的间隔，int类型，单位ms
		option.setOpenGps(true);// 可选，设置是否使用gps, 进行局部精确定位，默认false
		option.setLocationNotify(true);// 可选，设置是否当gps有效时按照1S1次频率输出GPS结果，默认false
		option.setIgnoreKillProcess(true);// 可选，定位SDK内部是一个service，并放到了独立进程。
											// 设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
		option.SetIgnoreCacheException(false);// 可选，设置是否收集Crash信息，默认收集，即参数为false
		option.setWifiCacheTimeOut(5 * 60 * 1000);// 可选
													// 如果设置了该接口，首次启动定位时，会先判断当前WiFi是否超出有效期，若超出有效期，会先重新扫描WiFi，然后定位
		option.setEnableSimulateGps(false);// 可选，设置是否需要过滤gps仿真结果，默认需要，即参数为false
		option.setIsNeedAltitude(true);// 设置定位结果包含海拔信息，默认为false，不包含
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setIsNeedLocationDescribe(true);//设置位置描述信息 getLocationDescribe
		option.setNeedDeviceDirect(true);//设置是否需要设备方向 getDirection
		
		return option;
	}

	/**
	 * Writes the raw, unrounded fields of a fix to the log under the BDLocation tag; a null fix
	 * logs a fixed line instead.
	 */
	private  void logLocation(BDLocation location) {		
		
		if ( location == null ){
			LogUtil.log("BDLocation", "location is null");
			return ;
		}
		
				
		 try{
			JSONObject newPositionJSON =  new JSONObject();
			newPositionJSON.put("success", this.locTimes);//int
			newPositionJSON.put("provider", location.getLocType() );//int
			newPositionJSON.put("coortype", location.getCoorType() );//String
			newPositionJSON.put("altitude", location.getAltitude() );//double
			newPositionJSON.put("latitude", location.getLatitude() );//double
			newPositionJSON.put("longitude", location.getLongitude() );//double
			newPositionJSON.put("accuracy", location.getRadius() );//float  accuracy
			
			newPositionJSON.put("direction", location.getDirection());	//float	direction
			newPositionJSON.put("speed", location.getSpeed() );//float  speed
			newPositionJSON.put("gpsnumber", location.getSatelliteNumber());	//int  GPS卫星数
			newPositionJSON.put("gpsaccuracy", location.getGpsAccuracyStatus());	//int  GPS信号强弱
			newPositionJSON.put("address", (location.getAddrStr()==null)?"":location.getAddrStr());	//string//详细地址 
			newPositionJSON.put("building", (location.getBuildingName()==null)?"":location.getBuildingName());	//string//建筑名称 
			
			
			LogUtil.log("BDLocation", newPositionJSON.toString() );
			
		}catch (Exception e) {
		}
	}
}
