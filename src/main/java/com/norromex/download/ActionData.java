/*
 * Carries one download job between components as a Parcelable: the action code, the download,
 * picture and GIF URLs, the target path, two display names, a retry count and the last message.
 */
package com.norromex.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One job for DownloadService, passed in the start intent's "action" extra.
 */
public class ActionData implements Parcelable {
	public int mAction;
	public String mDownloadUrl;
	public String mPicUrl;
	public String mGifUrl;
	public String mFilePath;
	public String mItemName;
	public String mItemNameZhCN;
	public int mRetry;
	public String mLastMessage;

	public ActionData() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
	 * reordering a field in one method but not the other shifts every later value.
	 */
	private ActionData(Parcel in) {
		mAction = in.readInt();
		mDownloadUrl = in.readString();
		mPicUrl = in.readString();
		mGifUrl = in.readString();
		mFilePath = in.readString();
		mItemName = in.readString();
		mItemNameZhCN = in.readString();
		mRetry = in.readInt();
		mLastMessage = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mAction);
		out.writeString(mDownloadUrl);
		out.writeString(mPicUrl);
		out.writeString(mGifUrl);
		out.writeString(mFilePath);
		out.writeString(mItemName);
		out.writeString(mItemNameZhCN);
		out.writeInt(mRetry);
		out.writeString(mLastMessage);
	}

	/**
	 * Android looks up this public static field by name to rebuild ActionData objects and arrays
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<ActionData> CREATOR = new Parcelable.Creator<ActionData>() {
		public ActionData createFromParcel(Parcel in) {
			return new ActionData(in);
		}

		public ActionData[] newArray(int size) {
			return new ActionData[size];
		}
	};
}
