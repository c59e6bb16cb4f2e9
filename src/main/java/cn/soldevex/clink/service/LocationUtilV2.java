/*
 * Obtains one position through the Tencent location SDK and publishes it as a JSON string on the
 * "locationEvent" channel of ClClientEventBus. registerListener builds a request and subscribes
 * mLocationListener when coarse location and external storage write permissions are both held, and
 * publishes a failure otherwise. On a callback with an error code the listener unsubscribes and
 * publishes a failure; on a good fix it packs provider, altitude, coordinates and accuracy into
 * JSON, then unsubscribes and publishes success "ok".
 */
package cn.soldevex.clink.service;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import cn.soldevex.edu.client.event.ClClientEventBus;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import org.json.JSONObject;

public class LocationUtilV2 {
	 
	private Activity mActivity= null;
	private TencentLocationManager locationManager = null;
	
	public LocationUtilV2(Activity activity) {
		this.mActivity = activity;
		// Obtained from the SDK with the activity; subscribing and removing mLocationListener both
		// go through it.
		this.locationManager = TencentLocationManager.getInstance(activity);
	}

	// 定位监听器
	TencentLocationListener mLocationListener = new TencentLocationListener() {
		
		// Any code other than ERROR_OK ends the attempt; reason is not forwarded, so the consumer
		// only sees a generic failure.
		@Override
		public void onLocationChanged(TencentLocation location, int error,String reason) {
			// 位置发生改变后调用 
			
			if (error != TencentLocation.ERROR_OK) {  
				// 定位失败
				locationManager.removeUpdates(mLocationListener); 
				ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\", \"msg\":\"定位失败\"}");	
				Toast.makeText(mActivity, "定位失败", Toast.LENGTH_SHORT).show();	
			}else{
				try{
					
					JSONObject newPositionJSON =  new JSONObject();
					newPositionJSON.put("success", "ok");
					newPositionJSON.put("provider", location.getProvider());
					newPositionJSON.put("altitude", location.getAltitude());
					newPositionJSON.put("latitude", location.getLatitude());
					newPositionJSON.put("longitude", location.getLongitude());
					newPositionJSON.put("accuracy", location.getAccuracy());
					
					// Removing updates before publishing makes this a single-fix request despite
					// the 8000 ms interval.
					locationManager.removeUpdates(mLocationListener);
					ClClientEventBus.getInstance().fireEvent("locationEvent", newPositionJSON.toString());
					
				}catch (Exception e) {
				
				}
			}

		}
		
		// Only the "wifi" name with status 5 is acted on, ending the attempt and asking for
		// location services; every other status change is ignored.
		@Override
		public void onStatusUpdate(String name, int status, String description) {
			// provider的状态在此处通知，比如 GPS 开关，休眠或不可用
            if (name.equals("wifi") && status == 5) {			
				locationManager.removeUpdates(mLocationListener);
				ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\", \"msg\":\"请先开启定位服务\"}");	
				Toast.makeText(mActivity, "请先开启定位服务", Toast.LENGTH_SHORT).show();	
            }
			
		}
	};
	
	public void registerListener() {		
		
		// Interval 8000 ms, geo request level, GPS and cached results allowed; the first callback
		// normally unsubscribes, so the interval seldom applies.
		TencentLocationRequest request = TencentLocationRequest.create();  
		request.setInterval(8000);  
		request.setRequestLevel( TencentLocationRequest.REQUEST_LEVEL_GEO);
		request.setAllowGPS(true);
		request.setAllowCache(true);           
	
		int permission1 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
	    int permission2 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);	    
	    // The two checks are coarse location and external storage write; fine location is not
	    // checked, and missing permissions are not requested.
	    if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {        
	    	int error = locationManager.requestLocationUpdates(request, mLocationListener);
		    
			// A positive return code means registration failed, so the listener is removed and a
			// failure published; zero or a negative code counts as registered.
			if (error > 0) {  
				locationManager.removeUpdates(mLocationListener); 
				ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\", \"msg\":\"注册监听器失败\"}");	
				Toast.makeText(mActivity, "注册监听器失败", Toast.LENGTH_SHORT).show();	
			}
		}else{ //需要动态申请权限
			ClClientEventBus.getInstance().fireEvent("locationEvent",  "{\"success\":\"no\", \"msg\":\"请先开启定位权限\"}");	
			Toast.makeText(mActivity, "请先开启定位权限", Toast.LENGTH_SHORT).show();
		}	
		
	}
	
	
}
