package com.syviria.fans.api.membership;

import com.syviria.fans.api.BaseResponse;

/**
 * Gson model for the resend verification e-mail reply; only the envelope and the codes under "FF" are read.
 */
public class ResendEmailResponse extends BaseResponse {

    /**
     * This SubAction name must match the server's exactly.
     */
    public static final String ACTION = "GenVerifyMessageStr";
}
