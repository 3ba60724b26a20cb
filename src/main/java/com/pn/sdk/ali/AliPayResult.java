/*
 * Copies three entries of Alipay's payV2 result map into strings. A key that is absent leaves its
 * field null.
 */
package com.pn.sdk.ali;

import java.util.Map;

/**
 * Result of PayTask.payV2, read from its "resultStatus", "result" and "memo" entries.
 * resultStatus "9000" means the payment succeeded.
 */
public class AliPayResult {

    private String resultStatus;
    private String result;
    /**
     * memo has no getter; only toString shows it.
     */
    private String memo;

    public AliPayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    /**
     * 支付结果状态码
     */
    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * 支付结果内容
     */
    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
