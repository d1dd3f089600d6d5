/*
 * Retrofit call that posts a scanned code to /analyze_qr; the result arrives through the callback.
 */
package com.solrodor.model.rest;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface RestAnalyzeQR {

    @POST("/analyze_qr")
    void performRequest(@Body AnalyzeQRRequest request, Callback<AnalyzeQRResponse> callback);
}
