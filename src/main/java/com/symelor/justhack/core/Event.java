/*
 * Defines fixed integer result codes and matching English message texts that describe how a
 * request ended, from success through validation, account-state, token and database failures. Most
 * codes have a String sibling with the same name plus a _MESSAGE suffix, and callers pair the two
 * by that shared name. Some codes have no such sibling, and some texts have no code. There are no
 * methods and no state: every field is a compile-time constant read through the class name.
 */
package com.symelor.justhack.core;

/**
 * Has only static fields, so nothing here depends on an instance.
 */
public class Event {
    /**
     * Zero marks a generic failure and one a generic success; the specific codes below say why a
     * request failed.
     */
    public final static int REQUEST_ERROR = 0;
    public final static int REQUEST_OK = 1;
    public final static int REQUEST_OK_FORGOT_SEND = 1;
    public final static String REQUEST_OK_FORGOT_SEND_MESSAGE = "Sent the instructions on your email";

    /* request is not POST */
    public final static int REQUEST_ERROR_POST = 1;
    /**
     * These are constant expressions, so the compiler copies each literal into every class that
     * reads it, and a changed value reaches those classes only when they are recompiled.
     */
    public final static String REQUEST_ERROR_POST_MESSAGE = "Request is not POST";

    /* user not found */
    public final static int REQUEST_ERROR_USER_NOT_FOUND = 300;

    /* need to confirm email */
    public final static int REQUEST_ERROR_CONFIRM_EMAIL = 27;
    public final static String REQUEST_ERROR_CONFIRM_EMAIL_MESSAGE = "Please confirm email";

    /* need to upload photo */
    public final static int REQUEST_ERROR_UPLOAD_PHOTO = 26;
    public final static String REQUEST_ERROR_UPLOAD_PHOTO_MESSAGE = "Please upload your photo";

    /* db error */
    public final static int REQUEST_ERROR_DB = 23;
    /**
     * Kept apart from REQUEST_ERROR_TRANSACTION_DB (22), so a plain database failure and a failed
     * transaction can be told apart by code.
     */
    public final static String REQUEST_ERROR_DB_MESSAGE = "Db error";

    /* user status deleted */
    public final static int REQUEST_ERROR_USER_STATUS_DELETED = 25;
    public final static String REQUEST_ERROR_USER_STATUS_DELETED_MESSAGE = "Account is deleted";

    /* user status blocked */
    public final static int REQUEST_ERROR_USER_STATUS_BLOCKED = 24;
    public final static String REQUEST_ERROR_USER_STATUS_BLOCKED_MESSAGE = "Account is blocked";

    /* transaction db error */
    public final static int REQUEST_ERROR_TRANSACTION_DB = 22;
    public final static String REQUEST_ERROR_TRANSACTION_DB_MESSAGE = "Transaction db error";

    /* campaign not found */
    public final static int REQUEST_ERROR_CAMPAIGN_NOT_FOUND = 20;
    public final static String REQUEST_ERROR_CAMPAIGN_NOT_FOUND_MESSAGE = "Campaign is not found";

    /* balance small */
    public final static int REQUEST_ERROR_BALANCE_SMALL = 301;
    public final static String REQUEST_ERROR_BALANCE_SMALL_MESSAGE = "Your balance is small";

    /* request is not valid */
    public final static int REQUEST_ERROR_VALID = 302;
    public final static String REQUEST_ERROR_VALID_MESSAGE = "Request is not valid";

    /* campaign are empty */
    public final static int REQUEST_ERROR_CAMPAIGN_EMPTY = 19;
    public final static String REQUEST_ERROR_CAMPAIGN_EMPTY_MESSAGE = "Campaigns are empty";

    /* login failed */
    public final static int REQUEST_ERROR_LOGIN_FAILED = 301;

    /* account is empty */
    public final static int REQUEST_ERROR_ACCOUNT_EMPTY = 18;
    public final static String REQUEST_ERROR_ACCOUNT_EMPTY_MESSAGE = "Account is not exist";

    /* user registered */
    public final static int REQUEST_ERROR_USER_REGISTERED = 305;
    public final static String REQUEST_ERROR_USER_REGISTERED_MESSAGE = "User is already registered";

    /* bonus limit */
    public final static int REQUEST_ERROR_BONUS_LIMIT = 322;

    /* need to confirm email */
    public final static int REQUEST_ERROR_BONUS = 311;
    public final static String REQUEST_ERROR_BONUS_MESSAGE = "Please confirm email";

    /* token expired */
    public final static int REQUEST_ERROR_TOKEN_EXPIRED = 308;
    public final static String REQUEST_ERROR_TOKEN_EXPIRED_MESSAGE = "Token is expired";

    /* user access denied */
    public final static int REQUEST_ERROR_USER_ACCESS_DENIED = 304;

    /* token error */
    public final static int REQUEST_ERROR_TOKEN = 307;

    /* Error insert token */
    public final static int REQUEST_ERROR_TOKEN_INSERT = 13;
    public final static String REQUEST_ERROR_TOKEN_INSERT_MESSAGE = "Token id is not insert. Db error";

    /* Error insert forgot id */
    public final static int REQUEST_ERROR_FORGOT_INSERT = 14;
    /**
     * Failed token and forgot-id inserts get their own codes, 13 and 14, rather than the general
     * 23, so a caller can tell which write failed.
     */
    public final static String REQUEST_ERROR_FORGOT_INSERT_MESSAGE = "Forgot id is not insert. Db error";

    /* Email is not registered */
    public final static int REQUEST_ERROR_FORGOT_EMAIL = 8;
    public final static String REQUEST_ERROR_FORGOT_EMAIL_MESSAGE = "Email is not registered";

    /* Email already is registered. */
    public final static int REQUEST_ERROR_REGISTER_EMAIL = 7;
    public final static String REQUEST_ERROR_REGISTER_EMAIL_MESSAGE = "Email already is registered";

    /* Request is not allowed */
    public final static int REQUEST_ERROR_ALLOW = 6;
    public final static String REQUEST_ERROR_ALLOW_MESSAGE = "Request is not allow";

    /* Invalid email or password */
    public final static int REQUEST_ERROR_EMAIL_PASSWORD = 3;
    /**
     * Bad email and bad password share one code and one text, so the reply does not reveal which
     * of the two was wrong.
     */
    public final static String REQUEST_ERROR_EMAIL_PASSWORD_MESSAGE = "Email or password is invalid";

    /* Exception */
    public final static String REQUEST_ERROR_EXCEPTION_MESSAGE = "Exception";
    public final static int REQUEST_ERROR_EXCEPTION = 5;

    /* Error hash */
    public final static String REQUEST_ERROR_HASH_MESSAGE = "Error hash";
    public final static int REQUEST_ERROR_HASH = 4;

    /* Error token not set */
    public final static String REQUEST_ERROR_TOKEN_MESSAGE = "Token is not set";;

    /* Error device id */
    public final static String REQUEST_ERROR_DEVICE_ID_MESSAGE = "Device id is invalid";
    public final static int REQUEST_ERROR_DEVICE_ID = 15;

    /* Error HTTP_USER_AGENT */
    public final static String REQUEST_ERROR_HTTP_USER_AGENT_MESSAGE = "HTTP_USER_AGENT is invalid";
    public final static int REQUEST_ERROR_HTTP_USER_AGENT = 16;

    /* This user is not registered */
    public final static String REQUEST_ERROR_USER_ID_MESSAGE = "This user is not registered";
    public final static int REQUEST_ERROR_USER_ID = 17;

    /* Error version */
    public final static String REQUEST_ERROR_VERSION_MESSAGE = "Version is invalid";
    public final static int REQUEST_ERROR_VERSION = 310;

    /* Code err */
    public final static int REQUEST_ERROR_404 = 10;
    /**
     * The values 10 and 11 are this class's own codes, not the HTTP statuses 404 and 500 in their
     * names, so compare results against these constants and not against a response status.
     */
    public final static int REQUEST_ERROR_500 = 11;

    /* Errors get text message err */
    public final static String REQUEST_ERROR_404_MESSAGE = "Error. 404";
    public final static String REQUEST_ERROR_500_MESSAGE = "Error. 500";
}
