/*
 * Holds a notification's title and body for NotificationDialog.newInstance.
 */
package com.drarania.drarania;

class OnlineNotification{

    String title, body;

    public OnlineNotification(String title, String body){
        this.title = title;
        this.body = body;
    }
}
