/*
 * Wizard step that asks for contacts access. It is offered only while ContactFilterHelper reports
 * the address book enabled and the inherited permission check still wants the step. When the grant
 * result arrives and the permission is held, it prepares the address-book contact source.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.util.Permissions;

import java.util.Map;

public class ContactsPermissionFragment extends PermissionFragment {

    public ContactsPermissionFragment() {
        super(Permissions.CONTACT, AndroidUtil.getResources().getString(R.string.form_permissions_contacts));
        Bundle args = new Bundle();
        args.putInt("title", R.string.contacts_permission);
        args.putString("text", AndroidUtil.getResources().getString(R.string.wizard_contacts_description));
        args.putInt("image", R.drawable.form_permissions_contacts);

        setArguments(args);
    }

    @Override
    public boolean shouldBeShown() {
        return ContactFilterHelper.isAddressBookEnabled() && super.shouldBeShown();
    }

    @Override
    protected void onPermissionsGrantResult(Map<String, Boolean> result) {
        // The parent processes the result map first. The grant is then read back through
        // getPermission().isGranted() rather than taken from the map.
        super.onPermissionsGrantResult(result);
        if (getPermission().isGranted()) {
            // set up the address book contact source once access is granted
            Instance.Contacts.ensureValidState(ContactSource.ADDRESS_BOOK);
        }
    }

    @Override
    public String getHiveID() {
        return "contacts_permission";
    }
}
