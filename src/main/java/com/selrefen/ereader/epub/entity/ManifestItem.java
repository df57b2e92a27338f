package com.selrefen.ereader.epub.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One item of the EPUB manifest (a spine entry): its id, its path from the zip root and its media
 * type, plus the number of pages it lays out to under the current reading settings (-1 until
 * counted). Parcelable and Serializable so the spine list can travel in an Intent.
 */
public class ManifestItem implements Parcelable, Serializable {
	public static final long serialVersionUID = 1L;

	public String id;
	public String href;
	public String mediaType;
	public int mPageNumberCount = -1;

	public ManifestItem(String id, String href, String mediaType) {
		this.id = id;
		this.href = href;
		this.mediaType = mediaType;
	}

	public String getHref() {
		return href;
	}

	/** The key of this item in the page-count table; the same path getHref gives, so rows match. */
	public String getHrefForDB() {
		return href;
	}

	public int getmPageNumberCount() {
		return mPageNumberCount;
	}

	public void setmPageNumberCount(int mPageNumberCount) {
		this.mPageNumberCount = mPageNumberCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(href);
		dest.writeString(mediaType);
		dest.writeInt(mPageNumberCount);
	}

	public static final Parcelable.Creator<ManifestItem> CREATOR = new Parcelable.Creator<ManifestItem>() {
		@Override
		public ManifestItem createFromParcel(Parcel in) {
			ManifestItem item = new ManifestItem(in.readString(), in.readString(), in.readString());
			item.mPageNumberCount = in.readInt();
			return item;
		}

		@Override
		public ManifestItem[] newArray(int size) {
			return new ManifestItem[size];
		}
	};
}
