/*
 * Describes one playable rendition of a video: a file path, a type label, a pixel size and whether
 * it is the default. parse builds one from a JSON object, and the Parcel constructor and
 * writeToParcel copy the same six fields in the same order. compareTo orders renditions by height,
 * tallest first.
 */
package com.selvalio.player.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvalio.common.api.types.RemoteType;

import org.json.JSONException;
import org.json.JSONObject;

public class UVideoDefinition implements Parcelable, RemoteType, Comparable<UVideoDefinition> {
    // 名称
    public String title;
    // 文件名
    public String filePath;
    // 视频类型
    public String type;

    // 宽
    public int width;
    // 高
    public int height;

    /**
     * Set by parse only when the JSON "default" field equals 1.
     */
    public boolean isDefault = false;

    public UVideoDefinition() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    protected UVideoDefinition(Parcel in) {
        title = in.readString();
        filePath = in.readString();
        type = in.readString();
        width = in.readInt();
        height = in.readInt();
        isDefault = in.readByte() != 0;
    }

    public static final Creator<UVideoDefinition> CREATOR = new Creator<UVideoDefinition>() {
        @Override
        public UVideoDefinition createFromParcel(Parcel in) {
            return new UVideoDefinition(in);
        }

        @Override
        public UVideoDefinition[] newArray(int size) {
            return new UVideoDefinition[size];
        }
    };

    /**
     * Missing keys fall back to the org.json defaults, "" for strings and 0 for numbers, so type
     * and filePath are never null here. The title field is not filled from JSON. Text that is not
     * a JSON object is logged and yields null, so callers must check for null.
     */
    public static UVideoDefinition parse(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            UVideoDefinition videoDefinition = new UVideoDefinition();
            String type = jsonObject.optString("type");
            String filename = jsonObject.optString("filename");
            int width = jsonObject.optInt("width");
            int height = jsonObject.optInt("height");
            int defaultValue = jsonObject.optInt("default", 0);
            videoDefinition.type = type;
            videoDefinition.width = width;
            videoDefinition.height = height;
            videoDefinition.filePath = filename;
            if (defaultValue == 1) {
                videoDefinition.isDefault = true;
            }
            return videoDefinition;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Orders by descending height, so a natural sort puts taller renditions first. For example,
     * this rendition at 1080 compared with one at 720 returns -1. A null argument or an equal
     * height returns 0, and width is ignored.
     */
    @Override
    public int compareTo(UVideoDefinition another) {
        if(another != null) {
            if (another.height > height) {
                return 1;
            }
            if (another.height < height) {
                return -1;
            }
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor. The boolean is written as one byte, 1 or
     * 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(filePath);
        dest.writeString(type);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeByte((byte) (isDefault ? 1 : 0));
    }
}
