/*
 * Holds one contact's id, name, ringtone name and label, phone number and lookUpKey as strings.
 * The constructor sets them once and the getters return them unchanged. The fields are
 * package-private and not final, so classes in the same package can still change them directly.
 */
package com.fenletia.data;

public class ContactDataProvider {
    String contactId;
    String contactName;
    String ringtoneName;
    String ringtoneLabel;
    String phoneNumber;
    String lookUpKey;

    /**
     * Arguments are stored as given, with no null or format checks.
     */
    public ContactDataProvider(String contactId, String contactName, String ringtoneName, String ringtoneLabel, String phoneNumber,String lookUpKey) {
        this.contactId = contactId;
        this.contactName = contactName;
        this.ringtoneName = ringtoneName;
        this.ringtoneLabel = ringtoneLabel;
        this.phoneNumber = phoneNumber;
        this.lookUpKey = lookUpKey;
    }

    public String getContactId() {
        return contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public String getRingtoneName() {
        return ringtoneName;
    }

    public String getRingtoneLabel() {
        return ringtoneLabel;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getLookUpKey() {
        return lookUpKey;
    }
}
