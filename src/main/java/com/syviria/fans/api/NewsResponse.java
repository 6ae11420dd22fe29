/*
 * Gson fills these models from the reply. Each News item then travels between screens as a
 * Parcelable, so writeToParcel and CREATOR must write and read the same ten string fields in the
 * same order. The read flag is kept as the text "1" or "0". Because setRead writes that same text,
 * a flag changed locally survives parcelling. Picture paths stay raw in the fields and are widened
 * by ApiHelper.getFullUrl only when a getter is called.
 */
package com.syviria.fans.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Gson model for the news (member promotions) list; the items sit in the "List" array under "FF".
 */
public class NewsResponse {

    /**
     * The SubAction name of the request whose reply has this shape.
     */
    public static final String ACTION = "GetMemberPromotions";

    @SerializedName("Result")
    private String result;

    @SerializedName("FF")
    private NewsResponseData data;

    @SerializedName("Message")
    private String message;

    public String getResult() {
        return result;
    }

    public NewsResponseData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class NewsResponseData {

        @SerializedName("ResponseCode")
        private String responseCode;

        @SerializedName("Action")
        private String action;

        /**
         * The field is named news, but the JSON key is "List".
         */
        @SerializedName("List")
        private List<News> news;

        public String getResponseCode() {
            return responseCode;
        }

        public String getAction() {
            return action;
        }

        public List<News> getNews() {
            return news;
        }

        /**
         * One news item, handed to the detail screen as a Parcelable. CreatedOn is
         * "yyyy-MM-dd HH:mm:ss" and must be present: the list sorts on it.
         */
        public static class News implements Parcelable {

            @SerializedName("PromotionMsgCode")
            private String code;

            @SerializedName("PromotionTitle")
            private String title;

            @SerializedName("PromotionDesc")
            private String description;

            @SerializedName("Picture1")
            private String picture1;

            @SerializedName("Picture2")
            private String picture2;

            @SerializedName("Picture3")
            private String picture3;

            @SerializedName("VideoURL")
            private String videoUrl;

            @SerializedName("ShareURL")
            private String shareUrl;

            @SerializedName("CreatedOn")
            private String createdDateStr;

            @SerializedName("IsRead")
            private String readStr;

            public String getCode() {
                return code;
            }

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }

            public String getPicture1() {
                // Unlike getPictureList, this passes picture1 to getFullUrl even when it is null
                // or empty.
                return ApiHelper.getFullUrl(picture1);
            }

            /**
             * The detail pages: each non-empty picture field in order, never null.
             */
            public List<String> getPictureList() {
                // With picture1 "a.jpg", picture2 "" and picture3 null, the result holds one
                // widened URL.
                List<String> pictures = new ArrayList<String>();
                for (String picture : new String[] {picture1, picture2, picture3}) {
                    if (picture != null && !picture.isEmpty()) {
                        pictures.add(ApiHelper.getFullUrl(picture));
                    }
                }
                return pictures;
            }

            public String getVideoUrl() {
                return videoUrl;
            }

            public String getShareUrl() {
                return shareUrl;
            }

            public LocalDateTime getCreatedDate() {
                // A null or empty string gives null. Any other text must match the pattern
                // exactly, or Joda throws IllegalArgumentException.
                return createdDateStr != null && !createdDateStr.isEmpty() ? DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseLocalDateTime(createdDateStr) : null;
            }

            /**
             * Only "1" counts as read; setRead writes back the same encoding.
             */
            public boolean isRead() {
                return "1".equals(readStr);
            }

            public void setRead(boolean isRead) {
                // Writing "1" or "0", not a boolean, keeps isRead and the parcel on one encoding.
                this.readStr = isRead ? "1" : "0";
            }

            @Override
            public int describeContents() {
                // No file descriptors are written, so the flags are 0.
                return 0;
            }

            /**
             * The order here must match createFromParcel.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Raw paths are written rather than full URLs, so the rebuilt item widens them
                // once, through the same getters.
                dest.writeString(code);
                dest.writeString(title);
                dest.writeString(description);
                dest.writeString(picture1);
                dest.writeString(picture2);
                dest.writeString(picture3);
                dest.writeString(videoUrl);
                dest.writeString(shareUrl);
                dest.writeString(createdDateStr);
                dest.writeString(readStr);
            }

            public static final Creator<News> CREATOR = new Creator<News>() {
                @Override
                public News createFromParcel(Parcel source) {
                    // Built with the implicit no-arg constructor and filled field by field.
                    // Reading out of writeToParcel's order would silently shift values into the
                    // wrong fields.
                    News news = new News();
                    news.code = source.readString();
                    news.title = source.readString();
                    news.description = source.readString();
                    news.picture1 = source.readString();
                    news.picture2 = source.readString();
                    news.picture3 = source.readString();
                    news.videoUrl = source.readString();
                    news.shareUrl = source.readString();
                    news.createdDateStr = source.readString();
                    news.readStr = source.readString();
                    return news;
                }

                @Override
                public News[] newArray(int size) {
                    // Android uses this to build typed arrays of News when unparcelling lists.
                    return new News[size];
                }
            };
        }
    }
}
