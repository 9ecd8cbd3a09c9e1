package com.fenletia.data;

// Data provider class for Storing Alarm Details (same fields as a ringtone)
public class AlarmDataProvider extends RingtoneDataProvider {
}
