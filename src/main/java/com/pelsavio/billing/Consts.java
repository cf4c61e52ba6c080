/*
 * Holds the purchase-state enum with an integer mapping, a helper that prefixes an order ID by
 * state, and a job-ID key constant.
 */
package com.pelsavio.billing;

public class Consts {

    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED,
        EXPIRED;

        /**
         * Code 1 maps to PURCHASED; 0 and every other code map to CANCELED, so REFUNDED and
         * EXPIRED never come from this method.
         */
        public static PurchaseState valueOf(int code) {
            switch (code) {
                case 0: return PurchaseState.CANCELED;
                case 1: return PurchaseState.PURCHASED;
                default: return PurchaseState.CANCELED;
            }
        }
    }

    public static class SUB {
        private static final String PURCHASE_PREFIX = "A-";
        private static final String REFUNDED_PREFIX = "D-";

        /**
         * For example, "123" with PURCHASED gives "A-123"; CANCELED and REFUNDED both give
         * "D-123"; EXPIRED gives null.
         */
        public static String valueOf(String orderId, PurchaseState purchaseState) {
            switch (purchaseState) {
                case PURCHASED:
                    return PURCHASE_PREFIX + orderId;
                case CANCELED:
                    return REFUNDED_PREFIX + orderId;
                case REFUNDED:
                    return REFUNDED_PREFIX + orderId;
                default:
                    return null;
            }
        }
    }

    public static final String SET_LICENSE_ID = "set_license_jbid";

}
