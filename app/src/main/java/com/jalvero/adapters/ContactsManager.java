package com.jalvero.adapters;

/** The phone-contacts helper the application holds (setContactsManager); it has no members yet. */
public class ContactsManager {
}
