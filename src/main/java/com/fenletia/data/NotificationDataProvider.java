package com.fenletia.data;

// Data provider class for Storing Notification Details (same fields as a ringtone)
public class NotificationDataProvider extends RingtoneDataProvider {
}
