/*
 * Holds shared constants for email entry: an edit request code, a storage key, two validation
 * patterns, placeholder values, result status codes and an address limit.
 */
package com.pelsavio.util;

public class EmailSettingConsts {

    public static final int EDIT = 0x10;

    public static final String EMAIL_KEY = "email_key";

    public static final String EMAIL_PATTERN = "^([\\w\\-]+)([\\w\\.\\-]*)@([\\w\\-]+)\\.([\\w\\-]*)\\w+([-.]\\w+)*$";
    /**
     * The lookahead limits the whole address to 6 to 80 characters, and the domain must end in at
     * least two letters.
     */
    public static final String EMAIL_IAP_PATTERN = "^(?=.{6,80}$)([A-Za-z0-9_\\-]+[\\.]?)*[A-Za-z0-9_\\-]+@([A-Za-z0-9_\\-]+)\\.([A-Za-z0-9_\\-]+[\\.]?)*([A-Za-z0-9_\\-]*[A-Za-z][A-Za-z])$";

    public static final String FAKE_EMAIL_1 = "fake1";
    public static final String FAKE_EMAIL_2 = "fake2";

    public static final int EMAIL_STATUS_SUCCESS = 1;
    public static final int EMAIL_STATUS_FAIL = 0;
    public static final int EMAIL_STATUS_COUNT_EXCESSIVE = -1;
    public static final int EMAIL_STATUS_ALREADY_EXISTS = -2;

    public static final int MAX_EMAIL_COUNT = 2;
}
