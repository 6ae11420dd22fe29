package com.syviria.fans.api.membership;

import com.syviria.fans.api.BaseResponse;

/**
 * Gson model for the logout reply; the app never reads it, it only has to parse.
 */
public class LogoutResponse extends BaseResponse {

    /**
     * This SubAction name must match the server's exactly.
     */
    public static final String ACTION = "Logout";
}
