/*
 * Keeps one result string in a static field shared by all callers, and joins a status, memo and
 * result, e.g. (1, "a", "b") into "resultStatus={1};memo={a};result={b}".
 */
package com.alipay.android.app.sdk;

public class PayResult {

    private static String resultData;

    public static String getResultData() {
        return resultData;
    }

    public static String buildResultString(int resultStatus, String memo, String result) {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }

    public static void setResultData(String resultData) {
        PayResult.resultData = resultData;
    }
}
