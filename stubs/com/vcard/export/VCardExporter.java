/*
 * Stand-in for the vCard library's composer (a fork of AOSP com.android.vcard.VCardComposer, not
 * served): walks the raw contacts of the contacts provider and composes one vCard per contact from
 * its ContactsContract.Data rows with ez-vcard. A display photo is named by an X-DISPLAY-PHOTO
 * property holding its photo file id (data14), the name ContactsBackupAction gives its copy.
 */
package com.vcard.export;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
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

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.FormattedName;
import ezvcard.property.Telephone;

/**
 * Callers run init first and only go on when it returns true, then call nextEntry while
 * isAfterLast is false, and finish with terminate. The raw-contact cursor is the state these calls
 * share: nextEntry reads the current id before it advances the cursor, and each entry makes its
 * own query for that contact's data rows, which it closes again.
 */
public class VCardExporter {

    private static final String[] DATA_COLUMNS = {
            Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
            Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA14, Data.DATA15
    };

    private final ContentResolver resolver;

    private final VCardVersion version;

    private Cursor cursor;

    /**
     * vcardType is a VCardConfig type: its low two bits pick the version (0 = 2.1, 1 = 3.0,
     * 2 = 4.0), e.g. 0xC0000001 for v3.0.
     */
    public VCardExporter(Context context, int vcardType) {
        resolver = context.getContentResolver();
        switch (vcardType & 3) {
            case 1:
                version = VCardVersion.V3_0;
                break;
            case 2:
                version = VCardVersion.V4_0;
                break;
            default:
                version = VCardVersion.V2_1;
        }
    }

    /** Queries the raw contacts; false when the provider cannot be read. */
    public boolean init() {
        cursor = resolver.query(RawContacts.CONTENT_URI, new String[] {
                RawContacts._ID
        }, null, null, null);
        if (cursor == null) {
            return false;
        }
        cursor.moveToFirst();
        return true;
    }

    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public boolean isAfterLast() {
        return cursor == null || cursor.isAfterLast();
    }

    /**
     * The vCard of the current contact, then moves to the next. An empty string for a contact
     * without data.
     */
    public String nextEntry() {
        long rawContactId = cursor.getLong(0);
        cursor.moveToNext();
        VCard vcard = compose(rawContactId);
        if (vcard.getProperties().isEmpty()) {
            return "";
        }
        return Ezvcard.write(vcard).version(version).prodId(false).go();
    }

    public void terminate() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    private VCard compose(long rawContactId) {
        VCard vcard = new VCard();
        Cursor c = resolver.query(Data.CONTENT_URI, DATA_COLUMNS, Data.RAW_CONTACT_ID + "=?",
                new String[] {
                    Long.toString(rawContactId)
                }, null);
        if (c == null) {
            return vcard;
        }
        try {
            while (c.moveToNext()) {
                addRow(vcard, c);
            }
        } finally {
            c.close();
        }
        return vcard;
    }

    private static String text(Cursor c, String column) {
        String value = c.getString(c.getColumnIndexOrThrow(column));
        return value == null || value.length() == 0 ? null : value;
    }

    private static int type(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? -1 : c.getInt(index);
    }

    private static void addRow(VCard vcard, Cursor c) {
        String mimeType = c.getString(0);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String displayName = text(c, StructuredName.DISPLAY_NAME);
            if (displayName != null) {
                vcard.setFormattedName(new FormattedName(displayName));
            }
            ezvcard.property.StructuredName n = new ezvcard.property.StructuredName();
            n.setGiven(text(c, StructuredName.GIVEN_NAME));
            n.setFamily(text(c, StructuredName.FAMILY_NAME));
            addTo(n.getPrefixes(), text(c, StructuredName.PREFIX));
            addTo(n.getAdditionalNames(), text(c, StructuredName.MIDDLE_NAME));
            addTo(n.getSuffixes(), text(c, StructuredName.SUFFIX));
            if (n.getGiven() != null || n.getFamily() != null || !n.getPrefixes().isEmpty()
                    || !n.getAdditionalNames().isEmpty() || !n.getSuffixes().isEmpty()) {
                vcard.setStructuredName(n);
            }
        } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String name = text(c, Nickname.NAME);
            if (name != null) {
                ezvcard.property.Nickname nickname = new ezvcard.property.Nickname();
                nickname.getValues().add(name);
                vcard.addNickname(nickname);
            }
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String number = text(c, Phone.NUMBER);
            if (number == null) {
                return;
            }
            Telephone tel = new Telephone(number);
            switch (type(c, Phone.TYPE)) {
                case Phone.TYPE_HOME:
                    tel.getTypes().add(TelephoneType.HOME);
                    break;
                case Phone.TYPE_MOBILE:
                    tel.getTypes().add(TelephoneType.CELL);
                    break;
                case Phone.TYPE_WORK:
                    tel.getTypes().add(TelephoneType.WORK);
                    break;
                case Phone.TYPE_FAX_WORK:
                    tel.getTypes().add(TelephoneType.WORK);
                    tel.getTypes().add(TelephoneType.FAX);
                    break;
                case Phone.TYPE_FAX_HOME:
                    tel.getTypes().add(TelephoneType.HOME);
                    tel.getTypes().add(TelephoneType.FAX);
                    break;
                case Phone.TYPE_PAGER:
                    tel.getTypes().add(TelephoneType.PAGER);
                    break;
                case Phone.TYPE_CUSTOM:
                    String label = text(c, Phone.LABEL);
                    if (label != null) {
                        tel.getTypes().add(TelephoneType.get(label));
                    }
                    break;
                default:
                    break;
            }
            vcard.addTelephoneNumber(tel);
        } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String address = text(c, Email.ADDRESS);
            if (address == null) {
                return;
            }
            ezvcard.property.Email email = new ezvcard.property.Email(address);
            switch (type(c, Email.TYPE)) {
                case Email.TYPE_HOME:
                    email.getTypes().add(EmailType.HOME);
                    break;
                case Email.TYPE_WORK:
                    email.getTypes().add(EmailType.WORK);
                    break;
                case Email.TYPE_MOBILE:
                    email.getTypes().add(EmailType.get("CELL"));
                    break;
                case Email.TYPE_CUSTOM:
                    String label = text(c, Email.LABEL);
                    if (label != null) {
                        email.getTypes().add(EmailType.get(label));
                    }
                    break;
                default:
                    break;
            }
            vcard.addEmail(email);
        } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
            Address adr = new Address();
            adr.setStreetAddress(text(c, StructuredPostal.STREET));
            adr.setPoBox(text(c, StructuredPostal.POBOX));
            adr.setExtendedAddress(text(c, StructuredPostal.NEIGHBORHOOD));
            adr.setLocality(text(c, StructuredPostal.CITY));
            adr.setRegion(text(c, StructuredPostal.REGION));
            adr.setPostalCode(text(c, StructuredPostal.POSTCODE));
            adr.setCountry(text(c, StructuredPostal.COUNTRY));
            switch (type(c, StructuredPostal.TYPE)) {
                case StructuredPostal.TYPE_HOME:
                    adr.getTypes().add(AddressType.HOME);
                    break;
                case StructuredPostal.TYPE_WORK:
                    adr.getTypes().add(AddressType.WORK);
                    break;
                case StructuredPostal.TYPE_CUSTOM:
                    String label = text(c, StructuredPostal.LABEL);
                    if (label != null) {
                        adr.getTypes().add(AddressType.get(label));
                    }
                    break;
                default:
                    break;
            }
            vcard.addAddress(adr);
        } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
            // One ORG (company;department) and one TITLE per row, so the n-th ORG and TITLE of a
            // vCard belong together.
            ezvcard.property.Organization org = new ezvcard.property.Organization();
            String company = text(c, Organization.COMPANY);
            String department = text(c, Organization.DEPARTMENT);
            org.getValues().add(company == null ? "" : company);
            if (department != null) {
                org.getValues().add(department);
            }
            vcard.addOrganization(org);
            String title = text(c, Organization.TITLE);
            vcard.addTitle(title == null ? "" : title);
        } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String note = text(c, Note.NOTE);
            if (note != null) {
                vcard.addNote(note);
            }
        } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String url = text(c, Website.URL);
            if (url != null) {
                vcard.addUrl(url);
            }
        } else if (Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String date = text(c, Event.START_DATE);
            if (date != null && type(c, Event.TYPE) == Event.TYPE_BIRTHDAY) {
                // Written as stored; ez-vcard reads it back as a date.
                vcard.addExtendedProperty("BDAY", date);
            }
        } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
            byte[] thumbnail = c.getBlob(c.getColumnIndexOrThrow(Photo.PHOTO));
            if (thumbnail != null) {
                vcard.addPhoto(new ezvcard.property.Photo(thumbnail, ImageType.JPEG));
            }
            int index = c.getColumnIndexOrThrow(Photo.PHOTO_FILE_ID);
            if (!c.isNull(index)) {
                vcard.addExtendedProperty("X-DISPLAY-PHOTO", Long.toString(c.getLong(index)));
            }
        }
    }

    private static void addTo(java.util.List<String> list, String value) {
        if (value != null) {
            list.add(value);
        }
    }
}
