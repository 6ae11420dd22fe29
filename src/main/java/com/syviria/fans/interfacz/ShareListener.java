/*
 * A ShareItem carries what a share needs. Its id and coupon flag are fixed at construction, and
 * the text fields are filled afterwards through setters. onShare receives the finished item.
 */
package com.syviria.fans.interfacz;

/**
 * Shares a coupon, news item or inbox message.
 */
public interface ShareListener {
    public void onShare(ShareItem item);

    /**
     * Text fields start empty, so an item with nothing set (e.g. no share URL) still shares.
     */
    public static class ShareItem {
        /**
         * Final, like id, so the kind of item and its id cannot change once built.
         */
        private final boolean isCoupon;
        private final String id;
        private String title = "";
        private String description = "";
        private String pictureUrl = "";
        private String shareUrl = "";

        public ShareItem(boolean isCoupon, String id) {
            this.isCoupon = isCoupon;
            this.id = id;
        }

        public boolean isCoupon() {
            return isCoupon;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            // Passing null replaces the empty default, so getTitle can then return null.
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public void setPictureUrl(String pictureUrl) {
            this.pictureUrl = pictureUrl;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public void setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
        }
    }
}
