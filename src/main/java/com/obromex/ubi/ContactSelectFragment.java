package com.obromex.ubi;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obromex.ubi.utils.PermissionHelper;

/**
 * Picks a contact for a new user from the device's contacts; the hosting activity gets it as an
 * OnContactSelectedListener, and the form comes back.
 */
public class ContactSelectFragment extends Fragment {

    private static final int CONTACTS_REQUEST = 4301;
    private static final String[] CONTACTS_PERMISSION = {Manifest.permission.READ_CONTACTS};

    private ArrayAdapter<Contact> adapter;

    /** A contact: display name and phone number. */
    public static class Contact {
        private final String name;
        private final String phone;

        public Contact(String name, String phone) {
            this.name = name;
            this.phone = phone;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        /** The list row: the name over the phone number. */
        @Override
        public String toString() {
            return name + "\n" + phone;
        }
    }

    public interface OnContactSelectedListener {
        void onContactSelected(Contact contact);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked for once; the list loads at the next resume after it is granted.
        if (!PermissionHelper.hasPermissions(getActivity(), CONTACTS_PERMISSION))
            PermissionHelper.requestPermissions(getActivity(), CONTACTS_REQUEST, CONTACTS_PERMISSION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            ((OnContactSelectedListener) getActivity()).onContactSelected(adapter.getItem(position));
            getFragmentManager().popBackStack();
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PermissionHelper.hasPermissions(getActivity(), CONTACTS_PERMISSION))
            loadContacts();
    }

    /** Each phone number of the device's contacts with its contact's name, ordered by name. */
    private void loadContacts() {
        adapter.clear();
        try (Cursor cursor = getActivity().getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                adapter.add(new Contact(cursor.getString(0), cursor.getString(1)));
            }
        }
    }
}
