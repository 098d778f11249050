/*
 * Holds details about the client device and its app, which Gson maps to and from JSON under the
 * snake_case keys on each field and which Android components pass to one another as a Parcel.
 * Callers fill it through the setters, then call checkAppKey, which rejects an invalid key and
 * rewrites the five extras in place. The package name is transient, so it is left out of the JSON
 * but still travels in the Parcel. The Parcel constructor and writeToParcel must keep one shared
 * field order.
 */
package com.belnenex.update.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnenex.update.UpdateException;
import com.belnenex.update.UpdateUtils;
import com.google.gson.annotations.SerializedName;

public class ClientInfo implements Parcelable {

    /**
     * Gson skips transient fields, so this never appears in the JSON, yet writeToParcel still
     * writes it first.
     */
    private transient String packageName;

    @SerializedName("app_key")
    private String appKey;
    @SerializedName("app_name")
    private String appName;
    @SerializedName("version_code")
    private int versionCode;
    @SerializedName("serial")
    private String serial;
    @SerializedName("model")
    private String model;
    @SerializedName("platform")
    private String platform;
    @SerializedName("signature")
    private String signature;
    @SerializedName("locale")
    private String locale;
    @SerializedName("extra1")
    private String extra1;
    @SerializedName("extra2")
    private String extra2;
    @SerializedName("extra3")
    private String extra3;
    @SerializedName("extra4")
    private String extra4;
    @SerializedName("extra5")
    private String extra5;
    @SerializedName("mac_address")
    private String macAddress;
    @SerializedName("fingerprint")
    private String fingerPrint;
    @SerializedName("version_name")
    private String versionName;
    @SerializedName("language")
    private String language;
    @SerializedName("country")
    private String country;

    public ClientInfo() {
    }

    /**
     * Reads back in exactly the order writeToParcel writes: eighteen strings and one int, with
     * versionCode in fourth place. Adding or moving a field on only one side shifts every later
     * value into the wrong field.
     */
    protected ClientInfo(Parcel in) {
        packageName = in.readString();
        appKey = in.readString();
        appName = in.readString();
        versionCode = in.readInt();
        serial = in.readString();
        model = in.readString();
        platform = in.readString();
        signature = in.readString();
        locale = in.readString();
        extra1 = in.readString();
        extra2 = in.readString();
        extra3 = in.readString();
        extra4 = in.readString();
        extra5 = in.readString();
        macAddress = in.readString();
        fingerPrint = in.readString();
        versionName = in.readString();
        language = in.readString();
        country = in.readString();
    }

    public String getPackageName() {
        return packageName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getSerial() {
        return serial;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * The extras have getters but no setters here, so their values come only from Gson, from the
     * Parcel constructor or from the rewrite in checkAppKey.
     */
    public String getExtra1() {
        return extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    public String getExtra4() {
        return extra4;
    }

    public String getExtra5() {
        return extra5;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Package-private gate. When UpdateUtils.isValidAppKey rejects the key, the key is logged and
     * an UpdateException is thrown before any extra is touched, so a failed call leaves the object
     * as it was. On success each of the five extras is replaced by the value normalizeExtra
     * returns for it, so the getters afterwards return those values rather than the ones that were
     * parsed or read from the Parcel.
     */
    void checkAppKey() throws UpdateException {
        if (!UpdateUtils.isValidAppKey(appKey)) {
            UpdateUtils.log("checkAppKey, " + appKey);
            throw new UpdateException("checkAppKey", "App Key Invalid!");
        }
        //setup extras.
        extra1 = UpdateUtils.normalizeExtra(extra1);
        extra2 = UpdateUtils.normalizeExtra(extra2);
        extra3 = UpdateUtils.normalizeExtra(extra3);
        extra4 = UpdateUtils.normalizeExtra(extra4);
        extra5 = UpdateUtils.normalizeExtra(extra5);
    }

    @Override
    public String toString() {
        // Includes every field, the transient package name and the signature, MAC address and
        // fingerprint among them, so whatever prints this object prints all of those values.
        return "ClientInfo{" +
                "packageName='" + packageName + '\'' +
                ", appKey='" + appKey + '\'' +
                ", appName='" + appName + '\'' +
                ", versionCode=" + versionCode +
                ", serial='" + serial + '\'' +
                ", model='" + model + '\'' +
                ", platform='" + platform + '\'' +
                ", signature='" + signature + '\'' +
                ", locale='" + locale + '\'' +
                ", extra1='" + extra1 + '\'' +
                ", extra2='" + extra2 + '\'' +
                ", extra3='" + extra3 + '\'' +
                ", extra4='" + extra4 + '\'' +
                ", extra5='" + extra5 + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", fingerPrint='" + fingerPrint + '\'' +
                ", versionName='" + versionName + '\'' +
                ", language='" + language + '\'' +
                ", country='" + country + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract the Parcel constructor reads back. packageName goes first
        // even though Gson ignores it.
        dest.writeString(packageName);
        dest.writeString(appKey);
        dest.writeString(appName);
        // versionCode is the only int field and sits fourth, matching the readInt at the same
        // position in the constructor.
        dest.writeInt(versionCode);
        dest.writeString(serial);
        dest.writeString(model);
        dest.writeString(platform);
        dest.writeString(signature);
        dest.writeString(locale);
        dest.writeString(extra1);
        dest.writeString(extra2);
        dest.writeString(extra3);
        dest.writeString(extra4);
        dest.writeString(extra5);
        dest.writeString(macAddress);
        dest.writeString(fingerPrint);
        dest.writeString(versionName);
        dest.writeString(language);
        dest.writeString(country);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild single ClientInfo objects and
     * arrays of them from a Parcel.
     */
    public static final Creator<ClientInfo> CREATOR = new Creator<ClientInfo>() {
        @Override
        public ClientInfo createFromParcel(Parcel parcel) {
            return new ClientInfo(parcel);
        }

        @Override
        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };
}
