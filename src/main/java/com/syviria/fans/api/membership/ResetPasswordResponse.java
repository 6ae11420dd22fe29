package com.syviria.fans.api.membership;

import com.syviria.fans.api.BaseResponse;

/**
 * Gson model for the password change reply; only the envelope and the codes under "FF" are read.
 */
public class ResetPasswordResponse extends BaseResponse {

    /**
     * This SubAction name must match the server's exactly.
     */
    public static final String ACTION = "ResetMemberPassword_New2";
}
