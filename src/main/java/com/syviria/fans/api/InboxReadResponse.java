package com.syviria.fans.api;

/**
 * Gson model for the inbox read and delete reply (one SubAction); the app never reads it, it only
 * has to parse.
 */
public class InboxReadResponse extends BaseResponse {

    /**
     * DeleteInboxResponse inherits this same SubAction name.
     */
    public static final String ACTION = "UpdateMemberMessageObject";
}
