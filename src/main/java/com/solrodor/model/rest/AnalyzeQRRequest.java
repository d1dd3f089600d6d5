/*
 * Carries the scanned code string as the body of the analyze_qr call.
 */
package com.solrodor.model.rest;

/**
 * Request body {"code": ...}.
 */
public class AnalyzeQRRequest {
    private final String code;

    public AnalyzeQRRequest(String code) {
        this.code = code;
    }
}
