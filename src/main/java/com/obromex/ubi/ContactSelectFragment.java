package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Picks a contact for a new user; the hosting activity gets it as an OnContactSelectedListener.
 */
public class ContactSelectFragment extends Fragment {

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
    }

    public interface OnContactSelectedListener {
        void onContactSelected(Contact contact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plain, container, false);
    }
}
