/*
 * Pairs a ringtone title with its content URI string, both stored by the constructor exactly as
 * passed and returned by plain getters.
 */
package com.fenletia.data;

// DataClass to store Ringtone info

public class ContactRingtoneListData {
    String ringtoneTitle;
    String ringtoneContentUri;
    public ContactRingtoneListData(String ringtoneTitle, String ringtoneContentUri) {
        this.ringtoneTitle = ringtoneTitle;
        this.ringtoneContentUri = ringtoneContentUri;
    }
    public String getRingtoneTitle() {
        return ringtoneTitle;
    }

    public String getRingtoneContentUri() {
        return ringtoneContentUri;
    }
}
