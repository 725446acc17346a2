package com.drarania.drarania;

public class Preferences {
    public final static String PACKAGE_NAME = "com.drarania.drarania";

    //Shared preferences
    public final static String LOGIN_OK = "login_ok";
    public final static String EVENT_ID = "login_event";
    public final static String SUBSCRIBED_TO_EVENT_TOPIC = "subscribedToTopic";
    public final static String NEW_NOTIFICATION = "from_notification";
    /**
     * Only this key carries the package prefix, and without a separator, so it becomes
     * "com.drarania.draranianotification_count".
     */
    public final static String NOTIFICATION_COUNT = PACKAGE_NAME + "notification_count";
    /**
     * NotificationService reads this flag to choose between a dialog and a system notification. It
     * defaults to false.
     */
    public final static String IS_ACTIVE = "isactive";


    //Intent extra
    public final static String SHOW_BACK_BUTTON = "show_back_button";


    //Actions
    public final static String GOTO_EVENT = "goto_event";
    public final static String GOTO_EVENT_ID = "goto_event_id";

}
