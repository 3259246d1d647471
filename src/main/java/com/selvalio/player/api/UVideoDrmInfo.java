/*
 * Carries DRM settings for a video: an on/off switch and two key strings. parse fills the switch
 * and xkey from a JSON object, and the Parcel constructor and writeToParcel copy all three fields
 * in the same order.
 */
package com.selvalio.player.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvalio.common.api.types.RemoteType;

import org.json.JSONException;
import org.json.JSONObject;

public class UVideoDrmInfo
        implements Parcelable, RemoteType {
    // Drm开关
    public boolean isOpen;
    public String xkey;
    public String rkey;

    public UVideoDrmInfo() {
    }

    /**
     * Reads in the same order writeToParcel writes: flag byte, then xkey, then rkey.
     */
    protected UVideoDrmInfo(Parcel in) {
        isOpen = in.readByte() != 0;
        xkey = in.readString();
        rkey = in.readString();
    }

    public static final Creator<UVideoDrmInfo> CREATOR = new Creator<UVideoDrmInfo>() {
        @Override
        public UVideoDrmInfo createFromParcel(Parcel in) {
            return new UVideoDrmInfo(in);
        }

        @Override
        public UVideoDrmInfo[] newArray(int size) {
            return new UVideoDrmInfo[size];
        }
    };

    /**
     * A missing "enable" counts as off and a missing "xkey" becomes the empty string. rkey is not
     * read here, so it stays null on the result. Text that is not a JSON object is logged and
     * yields null.
     */
    public static UVideoDrmInfo parse(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            UVideoDrmInfo videoDrmInfo = new UVideoDrmInfo();
            boolean enbale = jsonObject.optBoolean("enable", false);
            String xkey = jsonObject.optString("xkey", "");
            videoDrmInfo.isOpen = enbale;
            videoDrmInfo.xkey = xkey;
            return videoDrmInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flag is written first as one byte, then the two strings, matching the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isOpen ? 1 : 0));
        dest.writeString(xkey);
        dest.writeString(rkey);
    }
}
