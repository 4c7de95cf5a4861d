/*
 * Carries one address, its ps text and its coordinates between components as a Parcelable. Only
 * the address, ps, lat and lon fields go into the parcel. A Point rebuilt from a parcel therefore
 * has a null GeoPoint.
 */
package com.elnerex;

import android.os.Parcel;
import android.os.Parcelable;

import org.osmdroid.util.GeoPoint;

public class Point implements Parcelable {
	public String address;
	public String ps;
	public double lat;
	public double lon;
	
	/**
	 * Kept apart from lat and lon; nothing in this class keeps them in sync.
	 */
	private GeoPoint point = null;
	
	public Point() {
		
	}
	
	public Point(GeoPoint point_in) {
		point = point_in;
	}
	
	public GeoPoint getPoint() {
		return point;
	}
	
	public void setPoint(GeoPoint point_in) {
		point = point_in;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match readFromParcel: address, ps, lat, lon.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
		dest.writeString(ps);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
	}
	
	private void readFromParcel(Parcel source) {
		address = source.readString();
		ps = source.readString();
		lat = source.readDouble();
		lon = source.readDouble();
	}
	
	public Point(Parcel in) {
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
		public Point createFromParcel(Parcel in) {
			return new Point(in);
		}

		public Point[] newArray(int size) {
			return new Point[size];
		}
	};
}
