package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Form for a system user, found by TAG; a contact chosen in ContactSelectFragment (opened from
 * the form) fills its name and phone.
 */
public class CreateEditUserFragment extends Fragment {

    public static final String TAG = "CreateEditUserFragment";

    private ContactSelectFragment.Contact contact;
    private EditText etName;
    private EditText etPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_edit_user, container, false);
        etName = view.findViewById(R.id.etUserName);
        etPhone = view.findViewById(R.id.etUserPhone);
        view.findViewById(R.id.btnChooseContact).setOnClickListener(v -> getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new ContactSelectFragment()).addToBackStack(null).commit());
        return view;
    }

    /** After the fields get back their own saved text, so that a contact chosen meanwhile shows. */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        showContact();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        etName = null;
        etPhone = null;
    }

    /**
     * Keeps the contact and, while the form is shown, puts its name and phone in the fields.
     */
    public void setContact(ContactSelectFragment.Contact contact) {
        this.contact = contact;
        showContact();
    }

    private void showContact() {
        if (contact != null && etName != null) {
            etName.setText(contact.getName());
            etPhone.setText(contact.getPhone());
        }
    }
}
