package com.syviria.fans.api;

/**
 * Gson model for the news read mark reply; the app never reads it, it only has to parse.
 */
public class NewsReadResponse extends BaseResponse {

    /**
     * This SubAction name must match the server's.
     */
    public static final String ACTION = "SetMemberPromotionMsgRead";
}
