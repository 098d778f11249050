/*
 * Holds the reply to an update check, which Gson maps from camelCase JSON keys, along with a
 * transient package name that the caller sets. It travels between Android components as a Parcel,
 * with the Parcel constructor and writeToParcel sharing one field order and storing booleans as
 * bytes. The status fields code, message and detail have package-private getters, and the other
 * getters are public. Small helpers derive answers from these fields: getAppName builds a file
 * name when none was parsed, isInfoComplete tests two required strings, and the isUpdateFlag
 * methods group the values of updateFlag.
 */
package com.belnenex.update.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class ServerInfo implements Parcelable {

    /**
     * Left out of the JSON because it is transient; getAppName uses it to build the fallback file
     * name.
     */
    private transient String packageName;

    @SerializedName("code")
    private int code;
    @SerializedName("message")
    private String message;
    @SerializedName("detail")
    private String detail;
    @SerializedName("needUpdate")
    private boolean needUpdate;
    @SerializedName("appKey")
    private String appKey;
    @SerializedName("appName")
    private String appName;
    @SerializedName("versionCode")
    private int versionCode;
    @SerializedName("versionName")
    private String versionName;
    @SerializedName("updateFlag")
    private int updateFlag;
    @SerializedName("packageUrl")
    private String packageUrl;
    @SerializedName("packageSize")
    private String packageSize;
    @SerializedName("md5Code")
    private String md5Code;
    @SerializedName("updateInfo")
    private String updateInfo;
    @SerializedName("updateTime")
    private String updateTime;
    @SerializedName("forceUpdate")
    private boolean forceUpdate;

    public ServerInfo() {
    }

    /**
     * Sixteen values are read in writeToParcel's order: eleven strings, three ints (code,
     * versionCode and updateFlag) and two bytes that stand for the booleans.
     */
    protected ServerInfo(Parcel in) {
        packageName = in.readString();
        code = in.readInt();
        message = in.readString();
        detail = in.readString();
        // Any non-zero byte reads as true, while writeToParcel only ever writes 1 or 0.
        needUpdate = in.readByte() != 0;
        appKey = in.readString();
        appName = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        updateFlag = in.readInt();
        packageUrl = in.readString();
        packageSize = in.readString();
        md5Code = in.readString();
        updateInfo = in.readString();
        updateTime = in.readString();
        forceUpdate = in.readByte() != 0;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    int getCode() {
        return code;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    String getMessage() {
        return message;
    }

    String getDetail() {
        return detail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * Another name for packageUrl, so it reads and writes the same field as getPackageUrl and
     * counts toward isInfoComplete.
     */
    public void setAppUrl(String appUrl) {
        this.packageUrl = appUrl;
    }

    public String getAppUrl() {
        return packageUrl;
    }

    /**
     * Another name for packageSize, so it shares that field with getPackageSize.
     */
    public void setAppSize(String appSize) {
        this.packageSize = appSize;
    }

    public String getAppSize() {
        return packageSize;
    }

    /**
     * What the update dialog and the download need: a version name and the app's URL.
     */
    public boolean isInfoComplete() {
        // TextUtils.isEmpty treats null and "" the same way, so either value being missing or
        // blank makes this false.
        return !TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(packageUrl);
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * The apk's file name. The reply names none, so it is made of the package and version names.
     */
    public String getAppName() {
        // Only null triggers the fallback, and an empty name is returned as it is. For example,
        // package "com.example.app", version "1.2" and no parsed appName give
        // "com.example.app_1.2.apk". If the package name was never set, string concatenation turns
        // it into the text "null".
        if (appName == null) {
            return packageName + "_" + versionName + ".apk";
        }
        return appName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public String getPackageSize() {
        return packageSize;
    }

    public String getMd5Code() {
        return md5Code;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    /**
     * The flag groups overlap. A value of 3 makes both isUpdateFlag23 and isUpdateFlag13 true, a 4
     * or a 5 each matches exactly one method, and 0 or any other value matches none of them.
     */
    public boolean isUpdateFlag23() {
        return updateFlag == 2 || updateFlag == 3;
    }

    public boolean isUpdateFlag13() {
        return updateFlag == 1 || updateFlag == 3;
    }

    public boolean isUpdateFlag4() {
        return updateFlag == 4;
    }

    public boolean isUpdateFlag5() {
        return updateFlag == 5;
    }

    @Override
    public String toString() {
        // Lists every field, including the transient package name and the raw updateFlag number.
        return "ServerInfo{" +
                "packageName='" + packageName + '\'' +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", detail='" + detail + '\'' +
                ", needUpdate=" + needUpdate +
                ", appKey='" + appKey + '\'' +
                ", appName='" + appName + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", updateFlag=" + updateFlag +
                ", packageUrl='" + packageUrl + '\'' +
                ", packageSize='" + packageSize + '\'' +
                ", md5Code='" + md5Code + '\'' +
                ", updateInfo='" + updateInfo + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", forceUpdate=" + forceUpdate +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract the Parcel constructor reads back. The booleans at the fifth
        // and last positions are written as a 1 or 0 byte, because each needs a matching readByte.
        dest.writeString(packageName);
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(detail);
        dest.writeByte((byte) (needUpdate ? 1 : 0));
        dest.writeString(appKey);
        dest.writeString(appName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeInt(updateFlag);
        dest.writeString(packageUrl);
        dest.writeString(packageSize);
        dest.writeString(md5Code);
        dest.writeString(updateInfo);
        dest.writeString(updateTime);
        dest.writeByte((byte) (forceUpdate ? 1 : 0));
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild single ServerInfo objects and
     * arrays of them from a Parcel.
     */
    public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
        @Override
        public ServerInfo createFromParcel(Parcel parcel) {
            return new ServerInfo(parcel);
        }

        @Override
        public ServerInfo[] newArray(int size) {
            return new ServerInfo[size];
        }
    };
}
