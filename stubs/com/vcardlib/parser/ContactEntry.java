/*
 * Stand-in for the vCard library's parsed entry (a fork of AOSP com.android.vcard.VCardEntry, not
 * served): one vCard read by ez-vcard, turned into ContactsContract.Data rows (name, nickname,
 * phones, e-mails, postal addresses, organization, note, website, birthday, photo) and kept with its
 * extended (X-) properties. Two entries are equal when they have the same rows, photo bytes aside.
 */
package com.vcardlib.parser;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import ezvcard.VCard;
import ezvcard.parameter.VCardParameter;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.RawProperty;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;
import ezvcard.util.PartialDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactEntry {

    private final List<ContactField> fields = new ArrayList<ContactField>();

    /** Values of the extended properties, by upper-case name. */
    private final Map<String, List<String>> extendedProperties = new HashMap<String, List<String>>();

    private final List<String> keys = new ArrayList<String>();

    ContactEntry(VCard vcard) {
        addName(vcard);
        if (vcard.getNicknames() != null) {
            for (ezvcard.property.Nickname nickname : vcard.getNicknames()) {
                for (String value : nickname.getValues()) {
                    ContentValues v = new ContentValues();
                    v.put(Nickname.NAME, value);
                    add(Nickname.CONTENT_ITEM_TYPE, v);
                }
            }
        }
        for (Telephone tel : vcard.getTelephoneNumbers()) {
            String number = tel.getText() != null ? tel.getText()
                    : tel.getUri() != null ? tel.getUri().getNumber() : null;
            if (number == null) {
                continue;
            }
            ContentValues v = new ContentValues();
            v.put(Phone.NUMBER, number);
            Set<String> types = typeNames(tel.getTypes());
            String custom = customType(types, "voice", "pref", "home", "work", "cell", "fax", "pager");
            if (types.contains("fax")) {
                v.put(Phone.TYPE, types.contains("home") ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK);
            } else if (types.contains("cell")) {
                v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            } else if (types.contains("pager")) {
                v.put(Phone.TYPE, Phone.TYPE_PAGER);
            } else if (types.contains("home")) {
                v.put(Phone.TYPE, Phone.TYPE_HOME);
            } else if (types.contains("work")) {
                v.put(Phone.TYPE, Phone.TYPE_WORK);
            } else if (custom != null) {
                v.put(Phone.TYPE, Phone.TYPE_CUSTOM);
                v.put(Phone.LABEL, custom);
            } else {
                v.put(Phone.TYPE, Phone.TYPE_OTHER);
            }
            add(Phone.CONTENT_ITEM_TYPE, v);
        }
        for (ezvcard.property.Email email : vcard.getEmails()) {
            if (email.getValue() == null) {
                continue;
            }
            ContentValues v = new ContentValues();
            v.put(Email.ADDRESS, email.getValue());
            Set<String> types = typeNames(email.getTypes());
            String custom = customType(types, "internet", "x400", "pref", "home", "work", "cell");
            if (types.contains("home")) {
                v.put(Email.TYPE, Email.TYPE_HOME);
            } else if (types.contains("work")) {
                v.put(Email.TYPE, Email.TYPE_WORK);
            } else if (types.contains("cell")) {
                v.put(Email.TYPE, Email.TYPE_MOBILE);
            } else if (custom != null) {
                v.put(Email.TYPE, Email.TYPE_CUSTOM);
                v.put(Email.LABEL, custom);
            } else {
                v.put(Email.TYPE, Email.TYPE_OTHER);
            }
            add(Email.CONTENT_ITEM_TYPE, v);
        }
        for (Address adr : vcard.getAddresses()) {
            ContentValues v = new ContentValues();
            v.put(StructuredPostal.STREET, adr.getStreetAddressFull());
            v.put(StructuredPostal.POBOX, adr.getPoBox());
            v.put(StructuredPostal.NEIGHBORHOOD, adr.getExtendedAddressFull());
            v.put(StructuredPostal.CITY, adr.getLocality());
            v.put(StructuredPostal.REGION, adr.getRegion());
            v.put(StructuredPostal.POSTCODE, adr.getPostalCode());
            v.put(StructuredPostal.COUNTRY, adr.getCountry());
            Set<String> types = typeNames(adr.getTypes());
            String custom = customType(types, "pref", "dom", "intl", "postal", "parcel", "home", "work");
            if (types.contains("home")) {
                v.put(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
            } else if (types.contains("work")) {
                v.put(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
            } else if (custom != null) {
                v.put(StructuredPostal.TYPE, StructuredPostal.TYPE_CUSTOM);
                v.put(StructuredPostal.LABEL, custom);
            } else {
                v.put(StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER);
            }
            add(StructuredPostal.CONTENT_ITEM_TYPE, v);
        }
        addOrganizations(vcard);
        for (ezvcard.property.Note note : vcard.getNotes()) {
            ContentValues v = new ContentValues();
            v.put(Note.NOTE, note.getValue());
            add(Note.CONTENT_ITEM_TYPE, v);
        }
        for (Url url : vcard.getUrls()) {
            ContentValues v = new ContentValues();
            v.put(Website.URL, url.getValue());
            add(Website.CONTENT_ITEM_TYPE, v);
        }
        for (RawProperty property : vcard.getExtendedProperties()) {
            String name = property.getPropertyName().toUpperCase();
            List<String> values = extendedProperties.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                extendedProperties.put(name, values);
            }
            values.add(property.getValue());
        }
        // ez-vcard keeps a BDAY it cannot read as a date (e.g. "--10-20" in v3.0) as an extended
        // property; its text is taken as the date.
        Birthday bday = vcard.getBirthday();
        List<String> rawBirthdays = extendedProperties.remove("BDAY");
        if (bday == null && rawBirthdays != null) {
            bday = new Birthday(rawBirthdays.get(0));
        }
        if (bday != null) {
            String date = bday.getText();
            if (bday.getDate() != null) {
                date = bday.getDate().toString();
            } else if (bday.getPartialDate() != null) {
                PartialDate partial = bday.getPartialDate();
                date = partial.toISO8601(true);
            }
            if (date != null) {
                ContentValues v = new ContentValues();
                v.put(Event.START_DATE, date);
                v.put(Event.TYPE, Event.TYPE_BIRTHDAY);
                add(Event.CONTENT_ITEM_TYPE, v);
            }
        }
        for (ezvcard.property.Photo photo : vcard.getPhotos()) {
            if (photo.getData() != null) {
                ContentValues v = new ContentValues();
                v.put(Photo.PHOTO, photo.getData());
                add(Photo.CONTENT_ITEM_TYPE, v);
                break;
            }
        }
        Collections.sort(keys);
    }

    private void addName(VCard vcard) {
        ezvcard.property.StructuredName n = vcard.getStructuredName();
        ezvcard.property.FormattedName fn = vcard.getFormattedName();
        if (n == null && fn == null) {
            return;
        }
        ContentValues v = new ContentValues();
        if (fn != null) {
            v.put(StructuredName.DISPLAY_NAME, fn.getValue());
        }
        if (n != null) {
            v.put(StructuredName.GIVEN_NAME, n.getGiven());
            v.put(StructuredName.FAMILY_NAME, n.getFamily());
            v.put(StructuredName.PREFIX, join(n.getPrefixes()));
            v.put(StructuredName.MIDDLE_NAME, join(n.getAdditionalNames()));
            v.put(StructuredName.SUFFIX, join(n.getSuffixes()));
        }
        add(StructuredName.CONTENT_ITEM_TYPE, v);
    }

    private void addOrganizations(VCard vcard) {
        List<ezvcard.property.Organization> orgs = vcard.getOrganizations();
        List<Title> titles = vcard.getTitles();
        for (int i = 0; i < Math.max(orgs.size(), titles.size()); i++) {
            ContentValues v = new ContentValues();
            if (i < orgs.size()) {
                List<String> values = orgs.get(i).getValues();
                v.put(Organization.COMPANY, values.size() > 0 ? values.get(0) : null);
                v.put(Organization.DEPARTMENT, values.size() > 1 ? values.get(1) : null);
            }
            if (i < titles.size()) {
                v.put(Organization.TITLE, titles.get(i).getValue());
            }
            v.put(Organization.TYPE, Organization.TYPE_WORK);
            add(Organization.CONTENT_ITEM_TYPE, v);
        }
    }

    /** Empty values are left out, so a value written empty reads back as absent. */
    private void add(String mimeType, ContentValues values) {
        for (String column : new ArrayList<String>(values.keySet())) {
            Object value = values.get(column);
            if (value == null || "".equals(value)) {
                values.remove(column);
            }
        }
        ContactField field = new ContactField(mimeType, values);
        fields.add(field);
        keys.add(field.key);
    }

    private static String join(List<String> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    private static Set<String> typeNames(List<? extends VCardParameter> types) {
        Set<String> names = new HashSet<String>();
        for (VCardParameter type : types) {
            names.add(type.getValue().toLowerCase());
        }
        return names;
    }

    /** The first type not among the known ones, as the custom label; null if none. */
    private static String customType(Set<String> types, String... known) {
        Set<String> rest = new HashSet<String>(types);
        for (String k : known) {
            rest.remove(k);
        }
        return rest.isEmpty() ? null : rest.iterator().next();
    }

    /**
     * Appends a raw contact insert, then one Data insert per field that refers back to it, to
     * operations (a new list when null) and returns the list. The raw contact's insert is the
     * first operation added.
     */
    public ArrayList<ContentProviderOperation> buildInsertOperations(ContentResolver resolver,
            ArrayList<ContentProviderOperation> operations) {
        if (operations == null) {
            operations = new ArrayList<ContentProviderOperation>();
        }
        int backReference = operations.size();
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.ACCOUNT_TYPE, null).build());
        for (ContactField field : fields) {
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, backReference)
                    .withValue(Data.MIMETYPE, field.mimeType)
                    .withValues(field.values).build());
        }
        return operations;
    }

    public List<ContactField> getFields() {
        return fields;
    }

    /** The values of the extended (X-) property name, in file order; null when there are none. */
    public List<String> getPropertyValues(String name) {
        return extendedProperties.get(name.toUpperCase());
    }

    /**
     * Drops the photo bytes, so a set of many entries stays small. Equality, getFields() and
     * getPropertyValues() still work; buildInsertOperations no longer inserts the photo.
     */
    public void compact() {
        for (ContactField field : fields) {
            field.compact();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactEntry && keys.equals(((ContactEntry) o).keys);
    }

    @Override
    public int hashCode() {
        return keys.hashCode();
    }
}
