/*
 * Holds one call recording's data in public fields and flattens it into an Android Parcel so it
 * can be passed between components. writeToParcel and CREATOR.createFromParcel must handle the
 * fields in the same sequence.
 */
package com.dormeno.callrecorderpro.info;

import android.os.Parcel;
import android.os.Parcelable;

public class CallRecordInfo implements Parcelable {
    /**
     * Candidate values for callType. They are plain static ints, and nothing in this class checks
     * callType against them.
     */
    public static int INCOMMING_CALL_TYPE = 0;
    public static int OUTGOING_CALL_TYPE = 1;
    public static int UNKNOWN_TYPE = 255;
    public int rawId;
    public String phoneNumber;
    public String contactName;
    public String phoneType;
    public long startTime;
    public long endTime;
    public int callType;
    public String filePath;
    public String memo;
    public int deleteChecked;
    public int starChecked;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the parcel layout. createFromParcel reads the same eleven
        // values in the same order, so a field that is added or moved must change both methods
        // together.
        dest.writeInt(rawId);
        dest.writeString(phoneNumber);
        dest.writeString(contactName);
        dest.writeString(phoneType);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(callType);
        dest.writeString(filePath);
        dest.writeString(memo);
        dest.writeInt(deleteChecked);
        dest.writeInt(starChecked);
    }

    public static final Parcelable.Creator<CallRecordInfo> CREATOR = new Parcelable.Creator<CallRecordInfo>() {
        @Override
        public CallRecordInfo createFromParcel(Parcel source) {
            // Rebuilds the object through the default constructor and assigns each field in write
            // order. Reading an int where a string was written would shift every later value.
            CallRecordInfo info = new CallRecordInfo();
            info.rawId = source.readInt();
            info.phoneNumber = source.readString();
            info.contactName = source.readString();
            info.phoneType = source.readString();
            info.startTime = source.readLong();
            info.endTime = source.readLong();
            info.callType = source.readInt();
            info.filePath = source.readString();
            info.memo = source.readString();
            info.deleteChecked = source.readInt();
            info.starChecked = source.readInt();
            return info;
        }

        @Override
        public CallRecordInfo[] newArray(int size) {
            return new CallRecordInfo[size];
        }
    };
}
