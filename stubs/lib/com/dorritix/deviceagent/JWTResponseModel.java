// Stand-in for the device-agent app's AIDL parcelable (that app is not part of this project).
package com.dorritix.deviceagent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The device token that the device agent issues.
 */
public class JWTResponseModel implements Parcelable {
    private final String accessToken;

    public JWTResponseModel(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
    }

    public static final Creator<JWTResponseModel> CREATOR = new Creator<JWTResponseModel>() {
        @Override
        public JWTResponseModel createFromParcel(Parcel in) {
            return new JWTResponseModel(in.readString());
        }

        @Override
        public JWTResponseModel[] newArray(int size) {
            return new JWTResponseModel[size];
        }
    };
}
