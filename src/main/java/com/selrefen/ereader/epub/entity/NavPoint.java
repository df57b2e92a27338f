package com.selrefen.ereader.epub.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the book's table of contents: the label shown to the reader and the Uri of the
 * resource it points at.
 */
public class NavPoint implements Parcelable {
	public String label;
	public Uri contentUri;

	public NavPoint(String label, Uri contentUri) {
		this.label = label;
		this.contentUri = contentUri;
	}

	public String getLabel() {
		return label;
	}

	public Uri getContentUri() {
		return contentUri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(label);
		dest.writeParcelable(contentUri, flags);
	}

	public static final Parcelable.Creator<NavPoint> CREATOR = new Parcelable.Creator<NavPoint>() {
		@Override
		public NavPoint createFromParcel(Parcel in) {
			return new NavPoint(in.readString(), in.readParcelable(Uri.class.getClassLoader()));
		}

		@Override
		public NavPoint[] newArray(int size) {
			return new NavPoint[size];
		}
	};
}
