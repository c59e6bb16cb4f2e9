/*
 * Obtains one position fix through Android's LocationManager and publishes it as a JSON string on
 * the "locationEvent" channel of ClClientEventBus. registerListener checks that GPS or network
 * location is enabled and that both fine and coarse permissions are granted, then subscribes
 * mLocationListener; either failed check publishes {"success":"no"} instead. The first fix that
 * reaches updateLocation unsubscribes the listener and publishes success "ok" with altitude,
 * latitude and longitude. The activity given to the constructor serves permission checks and
 * toasts, and the manager obtained from it is shared by the listener and the registration code.
 */
package cn.soldevex.clink.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import cn.soldevex.edu.client.event.ClClientEventBus;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LocationUtil {
	
	Timer timer = null;

	 
	
	private Activity mActivity= null;
	/**
	 * Set once in the constructor; subscribing and removing mLocationListener both go through this
	 * instance.
	 */
	LocationManager locationManager = null;
	
	
	// 定位监听器
	LocationListener mLocationListener = new LocationListener() {

		// Delegates to updateLocation; an exception is shown as a toast on the activity rather
		// than escaping the framework callback.
		@Override
		public void onLocationChanged(Location location) {
			// 位置发生改变后调用
			try {
				updateLocation(location);
			} catch (Exception e) {
				Toast.makeText(mActivity, e.toString(), Toast.LENGTH_SHORT).show();				
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			// provider失效时调用
		}

		@Override
		public void onProviderEnabled(String provider) {
			// provider启用时调用
			
			int permission1 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
	        int permission2 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
	        // When a provider comes back on, updates are requested from GPS whichever provider was
	        // enabled, with the same 2000 ms / 10 m limits, and only if both permissions are held.
	        if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {
	        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10,  mLocationListener);
	        }
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// 状态改变时调用
		}
	};

    public LocationUtil(Activity activity) {
    	this.mActivity = activity ;
		locationManager = (LocationManager) this.mActivity.getSystemService(Context.LOCATION_SERVICE);
	}


	/**
	 * Missing permissions are only reported here, never requested, so the caller has to obtain
	 * them before calling.
	 */
	public void registerListener() {

		try {
			// 设置定位相关属性
			Criteria criteria = new Criteria();
			criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗
			criteria.setAltitudeRequired(true); // 需要海拔信息
			criteria.setBearingAccuracy(Criteria.ACCURACY_LOW); // 设置方位精度
			criteria.setAccuracy(Criteria.ACCURACY_FINE);// 设置定位的精准度  
						
			boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// With both providers off no subscription is made, so the event and toast are the only
			// outcome of this call.
			if (!gpsEnabled && !networkEnabled) {
				ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\"}"); 	
				Toast.makeText(mActivity, "请先开启定位服务", Toast.LENGTH_SHORT).show();				
				return;
			}
			
	        int permission1 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
	        int permission2 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
	        
	        // Both fine and coarse must be granted; holding only coarse takes the else branch.
	        if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {
		        // Updates come from GPS, or from the network when GPS is off, at least 2000 ms and
		        // 10 m apart.
		        locationManager.requestLocationUpdates(gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,2000,10, mLocationListener);
	        } else {
	        	ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\"}");
	        }
			

		} catch (Exception e) {
			Toast.makeText(mActivity, e.toString(), Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Works as a one-shot: updates are removed before the event is published, so listening stops
	 * once the first fix has been handled.
	 */
	private void updateLocation(Location location) {
		try{
		   if (location != null) { 
			   // Altitude and coordinates are sent unrounded, as the doubles Location returns.
			   JSONObject newPositionJSON =  new JSONObject();
			   newPositionJSON.put("success", "ok");
	           newPositionJSON.put("altitude", location.getAltitude());
	           newPositionJSON.put("latitude", location.getLatitude());
	           newPositionJSON.put("longitude", location.getLongitude());
	           
	           
	           locationManager.removeUpdates(mLocationListener);
	           ClClientEventBus.getInstance().fireEvent("locationEvent", newPositionJSON.toString());
			   
	     	}else{
	     		// A null fix also ends listening, but only a toast reports it.
	     		locationManager.removeUpdates(mLocationListener);
	     		 Toast.makeText(mActivity, "定位失败", Toast.LENGTH_SHORT).show();
	     	}
     	}catch (Exception e) {
     		 Toast.makeText(mActivity, e.toString(), Toast.LENGTH_SHORT).show();
     	}
	}
	
	/**
	 * Sets up a fallback on a new Timer: at 8500 ms it asks GPS for updates again if both
	 * permissions are held, and at 15000 ms it unsubscribes, publishes {"success":"no"} and toasts
	 * a timeout. Both tasks run on the Timer's own thread.
	 */
	private  void executeTimer(){
			
		TimerTask task1 = new TimerTask() {  
	          public void run() {  
	        	  int permission1 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
			        int permission2 = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
			        if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {
			        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10,  mLocationListener);
			        }

	          }  
	      };  
	      
	      TimerTask task2 = new TimerTask() {  
	          public void run() {  
	        	  ClClientEventBus.getInstance().fireEvent("locationEvent", "{\"success\":\"no\"}"); 	
	        	  locationManager.removeUpdates(mLocationListener); 
	        	  Toast.makeText(mActivity, "定位超时", Toast.LENGTH_SHORT).show();
	          }  
	      };  
	      
	    
		timer = new Timer();
		timer.schedule(task1, 8500);
		timer.schedule(task2, 15000);
	}

}
