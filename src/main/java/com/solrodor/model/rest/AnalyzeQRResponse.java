package com.solrodor.model.rest;

/**
 * Response body {"rank": {"rank": n, "total": steps}} of the rank code.
 */
public class AnalyzeQRResponse {
    public Rank rank;

    public static class Rank {
        public int rank;
        public int total;
    }
}
