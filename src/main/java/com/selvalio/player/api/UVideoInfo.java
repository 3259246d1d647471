/*
 * Holds the cloud description of one video: duration, pull domain, P2P flag, its list of
 * renditions, the default rendition, DRM data and the error status. parse turns the service's JSON
 * reply into this object. It drops renditions whose type repeats, sorts the rest tallest first and
 * picks a default. getDefaultDefintionIndex then finds that default's position in the sorted list.
 * The Parcel constructor and writeToParcel move all nine fields in one shared order.
 */
package com.selvalio.player.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvalio.common.api.types.RemoteType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UVideoInfo implements Parcelable, RemoteType {
    private static final String TAG = "UVideoInfo";
    // 视频时长
    private long duration;
    // 是否开启P2P
    private boolean isOpenFlashP2p;
    // 拉流域名
    private String domain;
    // 视频列表
    private List<UVideoDefinition> videoDefinitions = new ArrayList<>();
    // 默认视频
    private UVideoDefinition mDefaultDefinition;
    // drm信息
    private UVideoDrmInfo drmData;
    // 访问错误提示信息
    private String msg;
    //是否访问成功
    private boolean isLoadSuccess = true;
    // 访问错误代码
    private int retCode;

    public UVideoInfo() {
    }

    /**
     * Read order must match writeToParcel field for field; the list and the two nested objects are
     * rebuilt with their own CREATORs.
     */
    protected UVideoInfo(Parcel in) {
        duration = in.readLong();
        isOpenFlashP2p = in.readByte() != 0;
        domain = in.readString();
        videoDefinitions = in.createTypedArrayList(UVideoDefinition.CREATOR);
        mDefaultDefinition = in.readParcelable(UVideoDefinition.class.getClassLoader());
        drmData = in.readParcelable(UVideoDrmInfo.class.getClassLoader());
        msg = in.readString();
        isLoadSuccess = in.readByte() != 0;
        retCode = in.readInt();
    }

    public static final Creator<UVideoInfo> CREATOR = new Creator<UVideoInfo>() {
        @Override
        public UVideoInfo createFromParcel(Parcel in) {
            return new UVideoInfo(in);
        }

        @Override
        public UVideoInfo[] newArray(int size) {
            return new UVideoInfo[size];
        }
    };

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isOpenFlashP2p() {
        return isOpenFlashP2p;
    }

    public void setIsOpenFlashP2p(boolean openFlashP2p) {
        isOpenFlashP2p = openFlashP2p;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Returns the live list, not a copy; parse fills it through this getter, and changes made by
     * callers alter the object.
     */
    public List<UVideoDefinition> getVideoDefinitions() {
        return videoDefinitions;
    }

    public UVideoDrmInfo getDrmData() {
        return drmData;
    }

    public void setDrmData(UVideoDrmInfo drmData) {
        this.drmData = drmData;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isLoadSuccess() {
        return isLoadSuccess;
    }

    public void setIsLoadSuccess(boolean loadSuccess) {
        isLoadSuccess = loadSuccess;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The typed list comes before the two nullable nested parcelables; keep this order in step
     * with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(duration);
        dest.writeByte((byte) (isOpenFlashP2p ? 1 : 0));
        dest.writeString(domain);
        dest.writeTypedList(videoDefinitions);
        dest.writeParcelable(mDefaultDefinition, flags);
        dest.writeParcelable(drmData, flags);
        dest.writeString(msg);
        dest.writeByte((byte) (isLoadSuccess ? 1 : 0));
        dest.writeInt(retCode);
    }

    /**
     * Sorts by descending height to match UVideoDefinition.compareTo. A null on either side
     * compares as equal.
     */
    static class MyComparator implements Comparator<UVideoDefinition> {

        @Override
        public int compare(UVideoDefinition d1, UVideoDefinition d2) {
            if (d1 != null && d2 != null) {
                if (d1.height > d2.height) {
                    return -1;
                }
                if (d1.height < d2.height) {
                    return 1;
                }
            }
            return 0;
        }
    }

    /**
     * Two renditions count as the same when their type labels match, ignoring case; size and file
     * path are not compared. A null or empty list, or a null candidate, gives false.
     */
    public static boolean isExist(List<UVideoDefinition> videoDefinitions, UVideoDefinition definition) {
        if (videoDefinitions == null || definition == null || videoDefinitions.size() <= 0) {
            return false;
        }
        boolean ret = false;
        for (UVideoDefinition videoDefinition : videoDefinitions) {
            if (videoDefinition.type.equalsIgnoreCase(definition.type)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * A missing "retcode" reads as 0 and is handled as success. Any other code builds an object
     * with isLoadSuccess false, the code and "errMsg", and nothing else. Text that is not a JSON
     * object returns null.
     */
    public static UVideoInfo parse(String content) {
        UVideoInfo videoInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(content);
            int retCode = jsonObject.optInt("retcode");
            if (retCode == 0) {
                videoInfo = new UVideoInfo();
                videoInfo.retCode = retCode;
                String domain = jsonObject.optString("domain");
                long duration = jsonObject.optLong("video_duration");
                boolean isOpenP2P = jsonObject.optBoolean("flash_p2p");
                videoInfo.setDomain(domain);
                videoInfo.setDuration(duration);
                videoInfo.setIsOpenFlashP2p(isOpenP2P);
                JSONArray rateArr = jsonObject.optJSONArray("multi_rate_info");
                JSONObject drmObject = jsonObject.optJSONObject("drm_info");
                if (rateArr!=null) {
                    boolean hasDefaultDefinition = false;
                    int len = rateArr.length();
                    for (int i = 0; i < len; i++) {
                        Object item = rateArr.get(i);
                        // Each array item is turned back into JSON text and parsed on its own;
                        // items that are not JSON objects come back null and are skipped.
                        UVideoDefinition ele = UVideoDefinition.parse(item.toString());
                        if (ele != null) {
                            // The first rendition of each type is kept and later ones with the
                            // same type, in any case, are dropped before the default flag is
                            // checked.
                            if (isExist(videoInfo.getVideoDefinitions(), ele)) {
                                continue;
                            }
                            // If several kept renditions are flagged default, the last one in the
                            // array wins.
                            if (ele.isDefault) {
                                hasDefaultDefinition = true;
                                videoInfo.mDefaultDefinition = ele;
                            }
                            videoInfo.getVideoDefinitions().add(ele);
                        }
                    }
                    // 视频分辨率从高到低排序
                    MyComparator comparator = new MyComparator();
                    // Collections.sort is stable, so renditions of equal height keep their order
                    // from the reply.
                    Collections.sort(videoInfo.getVideoDefinitions(), comparator);
                    // Without a flagged default, the first item after sorting, the tallest,
                    // becomes the default. An empty list leaves it null.
                    if(!hasDefaultDefinition) {
                        if(videoInfo.getVideoDefinitions().size()>0) {
                            videoInfo.mDefaultDefinition = videoInfo.getVideoDefinitions().get(0);
                        }
                    }
                }
                if(drmObject != null) {
                    // UVideoDrmInfo.parse returns null only on bad JSON, and an object taken from
                    // valid JSON prints as valid JSON, so drmData is set whenever "drm_info" is
                    // present.
                    UVideoDrmInfo videoDrmInfo = UVideoDrmInfo.parse(drmObject.toString());
                    videoInfo.setDrmData(videoDrmInfo);
                }
                videoInfo.setIsLoadSuccess(true);
            } else {
                String msg = jsonObject.optString("errMsg");
                videoInfo = new UVideoInfo();
                videoInfo.setRetCode(retCode);
                videoInfo.setIsLoadSuccess(false);
                videoInfo.setMsg(msg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return videoInfo;
    }

    public UVideoDefinition getDefaultDefinition() {
        return mDefaultDefinition;
    }

    /**
     * Matches the default against the sorted list by exact, case-sensitive type. For example, with
     * list [1080p, 720p] and default 720p it returns 1. No default, or no matching type, gives 0.
     */
    public int getDefaultDefintionIndex() {
        if(mDefaultDefinition!=null) {
            int rateCount = videoDefinitions.size();
            for (int i = 0; i < rateCount; i++) {
                if (mDefaultDefinition.type.equals(videoDefinitions.get(i).type)) {
                    return i;
                }
            }
        }
        return 0;
    }
}
