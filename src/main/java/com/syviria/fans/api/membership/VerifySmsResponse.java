package com.syviria.fans.api.membership;

import com.syviria.fans.api.BaseResponse;

/**
 * Gson model for the SMS code verification reply; only the envelope and the codes under "FF" are read.
 */
public class VerifySmsResponse extends BaseResponse {

    /**
     * This SubAction name must match the server's exactly.
     */
    public static final String ACTION = "VerifyMemberAccount";
}
