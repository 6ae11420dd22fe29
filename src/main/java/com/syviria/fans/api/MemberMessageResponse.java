/*
 * Models the Gson-parsed reply for a member's message list and lets single messages move between
 * Android components as Parcels. The outer object holds a result string, a message string and a
 * data block, and the data block holds paging counts and a list of MemberMessage entries. Each
 * MemberMessage keeps its server values as text and turns the read flag and creation time into a
 * boolean and a Joda LocalDateTime when asked. Writing and reading a Parcel follow one fixed field
 * order that both sides must keep in step.
 */
package com.syviria.fans.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Gson fills the three annotated fields by their JSON keys, and any key missing from the JSON
 * leaves its field null.
 */
public class MemberMessageResponse {

    public static final String ACTION = "GetMemberMessageObject";

    public static final String TAG = MemberMessageResponse.class.getSimpleName();

    @SerializedName("Result")
    private String result;

    /**
     * The payload sits under the JSON key "FF", so getData returns null when that key is absent
     * and callers check it before reaching into the list.
     */
    @SerializedName("FF")
    private MemberMessageResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public MemberMessageResponseData getData() {
        return data;
    }

    public void setData(MemberMessageResponseData data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Holds the paging figures and the message list; every field is an object type, so a value the
     * server omits stays null rather than zero.
     */
    public static class MemberMessageResponseData {

        @SerializedName("ResponseCode")
        private String responseCode;

        @SerializedName("Action")
        private String action;

        @SerializedName("PageCount")
        private Integer pageCount;

        @SerializedName("RecordCount")
        private Integer recordCount;

        /**
         * Messages in JSON order; null if the "List" key is absent, empty if the server sends an
         * empty array.
         */
        @SerializedName("List")
        private List<MemberMessage> memberMessage;

        public String getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public Integer getPageCount() {
            return pageCount;
        }

        public void setPageCount(Integer pageCount) {
            this.pageCount = pageCount;
        }

        public Integer getRecordCount() {
            return recordCount;
        }

        public void setRecordCount(Integer recordCount) {
            this.recordCount = recordCount;
        }

        public List<MemberMessage> getMemberMessage() {
            return memberMessage;
        }

        public void setMemberMessage(List<MemberMessage> memberMessage) {
            this.memberMessage = memberMessage;
        }

        public static class MemberMessage implements Parcelable {
            /**
             * Raw read flag as sent; isRead and setRead translate it to and from a boolean.
             */
            @SerializedName("IsRead")
            private String readStr;

            @SerializedName("MessageBody")
            private String messageBody;

            @SerializedName("MessageServiceTypeID")
            private String messageServiceTypeID;

            @SerializedName("FromMemberID")
            private String fromMemberID;

            @SerializedName("CreatedOn")
            private String createdOn;

            @SerializedName("MessageCoding")
            private String messageCoding;

            @SerializedName("MessageID")
            private String messageID;

            @SerializedName("MessageTitle")
            private String messageTitle;

            @SerializedName("MessageType")
            private String messageType;

            @SerializedName("MessageBodyChar")
            private String messageBodyChar;

            /**
             * Has no SerializedName, so Gson fills it only from a key named markDelete; it starts
             * false and travels through Parcels as "1" or "0".
             */
            private boolean markDelete;

            public String getReadStr() {
                return readStr;
            }

            public void setReadStr(String isReadStr) {
                this.readStr = isReadStr;
            }

            /**
             * True only for the exact text "1"; "0", null, "true" or " 1" all give false.
             */
            public boolean isRead() {
                return "1".equals(readStr);
            }

            /**
             * Writes the same "1"/"0" encoding that isRead checks, so after setRead(true)
             * getReadStr() returns "1".
             */
            public void setRead(boolean isRead) {
                this.readStr = isRead ? "1" : "0";
            }

            public String getMessageBody() {
                return messageBody;
            }

            public void setMessageBody(String messageBody) {
                this.messageBody = messageBody;
            }

            public String getMessageServiceTypeID() {
                return messageServiceTypeID;
            }

            public void setMessageServiceTypeID(String messageServiceTypeID) {
                this.messageServiceTypeID = messageServiceTypeID;
            }

            public String getFromMemberID() {
                return fromMemberID;
            }

            public void setFromMemberID(String fromMemberID) {
                this.fromMemberID = fromMemberID;
            }

            public String getCreatedOn() {
                return createdOn;
            }

            public void setCreatedOn(String createdOn) {
                this.createdOn = createdOn;
            }

            /**
             * Parses createdOn as year-month-day then hours:minutes:seconds on a 24-hour clock.
             * Null or empty text gives null, and text in any other layout makes Joda throw
             * IllegalArgumentException. The result carries no time zone.
             */
            public LocalDateTime getFormattedCreatedOn() {
                return createdOn != null && !createdOn.isEmpty() ? DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseLocalDateTime(createdOn) : null;
            }

            public String getMessageCoding() {
                return messageCoding;
            }

            public void setMessageCoding(String messageCoding) {
                this.messageCoding = messageCoding;
            }

            public String getMessageID() {
                return messageID;
            }

            public void setMessageID(String messageID) {
                this.messageID = messageID;
            }

            public String getMessageTitle() {
                return messageTitle;
            }

            public void setMessageTitle(String messageTitle) {
                this.messageTitle = messageTitle;
            }

            public String getMessageType() {
                return messageType;
            }

            public void setMessageType(String messageType) {
                this.messageType = messageType;
            }

            public String getMessageBodyChar() {
                return messageBodyChar;
            }

            public void setMessageBodyChar(String messageBodyChar) {
                this.messageBodyChar = messageBodyChar;
            }

            public boolean isMarkDelete() {
                return markDelete;
            }

            public void setMarkDelete(boolean markDelete) {
                this.markDelete = markDelete;
            }

            @Override
            public int describeContents() {
                // Returns 0 because the Parcel holds only strings and no file descriptors.
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Writes eleven strings in a fixed order, and createFromParcel reads them back in
                // exactly this order. Adding, removing or reordering a field here needs the same
                // change there, or values land in the wrong fields.
                dest.writeString(this.readStr);
                dest.writeString(this.messageBody);
                dest.writeString(this.messageServiceTypeID);
                dest.writeString(this.fromMemberID);
                dest.writeString(this.createdOn);
                dest.writeString(this.messageCoding);
                dest.writeString(this.messageID);
                dest.writeString(this.messageTitle);
                dest.writeString(this.messageType);
                dest.writeString(this.messageBodyChar);
                // The boolean goes out as the text "1" or "0", so the whole Parcel is strings.
                dest.writeString(this.markDelete ? "1" : "0");
            }

            public static final Creator<MemberMessage> CREATOR = new Creator<MemberMessage>() {
                @Override
                public MemberMessage createFromParcel(Parcel source) {
                    // Rebuilds the message through the no-argument constructor and setters, and
                    // each readString takes the next string that writeToParcel wrote.
                    MemberMessage memberMessage = new MemberMessage();
                    memberMessage.setReadStr(source.readString());
                    memberMessage.setMessageBody(source.readString());
                    memberMessage.setMessageServiceTypeID(source.readString());
                    memberMessage.setFromMemberID(source.readString());
                    memberMessage.setCreatedOn(source.readString());
                    memberMessage.setMessageCoding(source.readString());
                    memberMessage.setMessageID(source.readString());
                    memberMessage.setMessageTitle(source.readString());
                    memberMessage.setMessageType(source.readString());
                    memberMessage.setMessageBodyChar(source.readString());
                    // Any value other than "1", including null, restores markDelete as false.
                    memberMessage.setMarkDelete("1".equals(source.readString()));
                    return memberMessage;
                }

                @Override
                public MemberMessage[] newArray(int size) {
                    return new MemberMessage[size];
                }
            };
        }
    }
}
