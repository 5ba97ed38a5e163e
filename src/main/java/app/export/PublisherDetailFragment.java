/*
 * Read-only detail tab for one publisher. onCreateView inflates the layout, stores each child view
 * in the public fields and then calls populateFields. populateFields loads the record as a Bundle
 * through ServiceLauncher, using the inherited itemId and context, and fills the views from it. A
 * section caption (group, info, phones, notes) is hidden when every field under it ended up empty
 * or hidden, so populateFields must run after the views are looked up. Because it is public and
 * reloads the bundle, it can also be called again to refresh the same views.
 */
package app.export;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import app.core.IdTabFragment;
import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.common.widgets.TextViewContact;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.ViewPlace;
import com.service.secretary.R;
import util.ErrorReporter;
import util.StringUtils;

public class PublisherDetailFragment extends IdTabFragment {
    /**
     * These view references are set in onCreateView and stay null until then, so populateFields
     * must not run earlier.
     */
    public TextView firstNameText, middleNameText, lastNameText;
    public QuickContactBadge contactBadge;
    public TextView disabledText;
    public ViewCaption groupCaption;
    public TextView groupText, privilegeText, report15Text, pioneerText;
    public ViewCaption infoCaption;
    public TextView baptismDateText, birthDateText, numberText, genderText, deafBlindText;
    public ViewCaption phonesCaption;
    public TextViewContact mobileContact, homeContact, workContact, emailContact;
    public ViewPlace placeView;
    public ViewCaption notesCaption;
    public TextView notesText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.publisher_fragment_detail, container, false);
        firstNameText = (TextView) v.findViewById(R.id.txtFirstName);
        middleNameText = (TextView) v.findViewById(R.id.txtMiddleName);
        lastNameText = (TextView) v.findViewById(R.id.txtLastName);
        contactBadge = (QuickContactBadge) v.findViewById(R.id.quickContactBg);
        disabledText = (TextView) v.findViewById(R.id.txtDisabled);

        groupCaption = (ViewCaption) v.findViewById(R.id.ViewGroupCaption);
        groupText = (TextView) v.findViewById(R.id.txtGroup);
        privilegeText = (TextView) v.findViewById(R.id.txtPrivilege);
        report15Text = (TextView) v.findViewById(R.id.txtReport15Increments);
        pioneerText = (TextView) v.findViewById(R.id.txtPioneer);

        infoCaption = (ViewCaption) v.findViewById(R.id.ViewInfoCaption);
        baptismDateText = (TextView) v.findViewById(R.id.txtDateBapt);
        birthDateText = (TextView) v.findViewById(R.id.txtDateBirth);
        numberText = (TextView) v.findViewById(R.id.txtNumber);
        genderText = (TextView) v.findViewById(R.id.txtGender);
        deafBlindText = (TextView) v.findViewById(R.id.txtDeafBlind);

        phonesCaption = (ViewCaption) v.findViewById(R.id.ViewPhonesCaption);
        mobileContact = (TextViewContact) v.findViewById(R.id.txtMobile);
        homeContact = (TextViewContact) v.findViewById(R.id.txtHome);
        workContact = (TextViewContact) v.findViewById(R.id.txtWork);
        emailContact = (TextViewContact) v.findViewById(R.id.txtEmail);

        placeView = (ViewPlace) v.findViewById(R.id.viewPlace);

        notesCaption = (ViewCaption) v.findViewById(R.id.ViewNotesCaption);
        notesText = (TextView) v.findViewById(R.id.txtNotes);

        populateFields();
        return v;
    }

    public void populateFields() {
        // The loaded bundle is kept in the inherited stateBundle field.
        stateBundle = ServiceLauncher.loadPublisherBundle(itemId, context);

        // With no record, the views keep whatever the layout or an earlier call left in them.
        if (stateBundle == null) return;

        firstNameText.setText(stateBundle.getString("FirstName"));
        DialogUtils.setTextOrHide(middleNameText, stateBundle.getString("MiddleName"));
        DialogUtils.setTextOrHide(lastNameText, stateBundle.getString("LastName"));
        disabledText.setVisibility(stateBundle.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);

        boolean isVisible = false;
        // isVisible records whether any row under the group caption is shown, and each
        // setTextOrHide result is ORed into it.
        isVisible |= DialogUtils.setTextOrHide(groupText, stateBundle.getString("GroupDesc"));

        // Each set flag appends a comma-prefixed label, so two flags give ", A, B", and the
        // leading separator is stripped below to leave "A, B".
        String text = "";
        if (stateBundle.getInt("Servant") == 1) {
            text += ", " + getString(2131624457);
        }
        if (stateBundle.getInt("Elder") == 1) {
            text += ", " + getString(2131624409);
        }
        if (stateBundle.getInt("Anointed") == 1) {
            text += ", " + getString(2131624395);
        }
        if (stateBundle.getInt("disfellowshipped") == 1) {
            text += ", " + getString(2131624502);
        }
        if (stateBundle.getInt("ConstructionServant") == 1) {
            text += ", " + getString(2131624406);
        }
        // When no flag is set, the row is hidden and isVisible is left unchanged.
        if (text.equals("")) {
            privilegeText.setVisibility(View.GONE);
        } else {
            isVisible = true;
            privilegeText.setVisibility(View.VISIBLE);
            text = text.substring(", ".length());
            privilegeText.setText(text);
        }

        boolean visibleMyReport = false;

        // Any non-zero value shows the row. No text is set on it here, so it shows whatever text
        // the layout gives it.
        if (stateBundle.getInt("Report15Increments") == 0) {
            report15Text.setVisibility(View.GONE);
        } else {
            visibleMyReport = true;
            report15Text.setVisibility(View.VISIBLE);
        }

        isVisible |= visibleMyReport;


        String pioneerDesc = null;

        // Values 1 to 3 each pick a label. Any other value, including 0 from a missing key, leaves
        // pioneerDesc null for setTextOrHide.
        switch (stateBundle.getInt("Pioneer")) {
            case 1:
                pioneerDesc = getString(2131624420);
                break;
            case 2:
                pioneerDesc = getString(2131624657);
                break;
            case 3:
                pioneerDesc = getString(2131624658);
                break;
        }
        isVisible |= DialogUtils.setTextOrHide(pioneerText, pioneerDesc);

        // The group caption is shown if any of the group, privilege, report15 or pioneer rows is
        // visible.
        groupCaption.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        // The birth and baptism dates read their fields from the bundle under the "Birth" and
        // "Bapt" prefixes.
        DialogUtils.bindDateText(birthDateText, new DateUtils.ServiceDate(stateBundle, "Birth"), context,
                2131624403);
        DialogUtils.bindDateText(baptismDateText, new DateUtils.ServiceDate(stateBundle, "Bapt"), context,
                2131624397);
        // The test uses containsKey, not the value, so a stored 0 is still shown and only a
        // missing key hides the row.
        if (stateBundle.containsKey("Number")) {
            numberText.setText(StringUtils.formatResource(context, 2131624290,
                    String.valueOf(stateBundle.getInt("Number"))));
            numberText.setVisibility(View.VISIBLE);
        } else {
            numberText.setVisibility(View.GONE);
        }

        // -1 marks a missing value; 0 is a woman and any other value a man (saved as 1).
        int sexId = stateBundle.getInt("SexMF", -1);
        // The text is cleared as well as hidden, so the emptiness test for infoCaption below sees
        // it as empty.
        if (sexId == -1) {
            genderText.setText("");
            genderText.setVisibility(View.GONE);
        } else {
            genderText.setText(getString(sexId == 0
                    ? 2131624512 : 2131624511));
            genderText.setVisibility(View.VISIBLE);
        }

        // The privilege string is reused for the deaf and blind labels, joined and trimmed the
        // same way.
        text = "";

        if (stateBundle.getInt("Deaf") == 1) {
            text += ", " + getString(2131624499);
        }
        if (stateBundle.getInt("Blind") == 1) {
            text += ", " + getString(2131624491);
        }
        if (text.equals("")) {
            // The text is cleared for the same reason as genderText, so the infoCaption test
            // treats it as empty.
            deafBlindText.setText("");
            deafBlindText.setVisibility(View.GONE);
        } else {
            deafBlindText.setVisibility(View.VISIBLE);
            text = text.substring(", ".length());
            deafBlindText.setText(text);
        }

        // The caption hides only when gender, both dates and deaf/blind are all empty. numberText
        // is not part of this test, so a shown number alone does not keep the caption visible.
        infoCaption.setVisibility((StringUtils.isTextEmpty(genderText)
                && StringUtils.isTextEmpty(baptismDateText)
                && StringUtils.isTextEmpty(birthDateText)
                && StringUtils.isTextEmpty(deafBlindText)) ? View.GONE : View.VISIBLE);


        // The non-short-circuit |= makes every setPhone and setEmail call run, so each contact
        // view is updated even after an earlier one reported content.
        boolean hasAny = false;
        hasAny |= mobileContact.setPhone(stateBundle.getString("PhoneMobile"), 2131624562);
        hasAny |= homeContact.setPhone(stateBundle.getString("PhoneHome"), 2131624561);
        hasAny |= workContact.setPhone(stateBundle.getString("PhoneWork"), 2131624564);
        String email = stateBundle.getString("Email");
        // isEmail is set before setEmail binds the address.
        emailContact.isEmail = true;
        hasAny |= emailContact.setEmail(email, 2131624675);
        phonesCaption.setVisibility(hasAny ? View.VISIBLE : View.GONE);

        // The place view reads its own keys from the whole bundle.
        placeView.setText(stateBundle);

        boolean hasNotes = DialogUtils.setTextOrHide(notesText, stateBundle.getString("Notes"));
        notesCaption.setVisibility(hasNotes ? View.VISIBLE : View.GONE);

        // the contact badge is only shown when the contacts may be read
        String contactId = stateBundle.getString("IdContact");
        String thumbnailUri = stateBundle.getString("thumbnailUri");
        // The badge needs both a stored contact id and the read-contacts permission; without
        // either it is hidden.
        if (contactId != null && DialogUtils.hasPermission(context, "android.permission.READ_CONTACTS")) {
            contactBadge.setVisibility(View.VISIBLE);
            try {
                // The tag holds the contact id the badge was last bound to. When it matches,
                // binding is skipped and only a debug line is logged, so refreshing the same
                // record does not reload the image.
                if (contactBadge.getTag() != null && StringUtils.areEqual((String) contactBadge.getTag(), contactId)) {
                    Log.d("TAG", "LoadContactQuickContact: ");
                } else {
                    contactBadge.setTag(contactId);
                    contactBadge.setMode(3);
                    contactBadge.assignContactUri(DialogUtils.parseUri(contactId));
                    // Without a thumbnail URI, the grey person drawable is used instead.
                    if (StringUtils.isNullOrEmpty(thumbnailUri)) {
                        contactBadge.setImageResource(R.drawable.com_ic_person_grey_24dp);
                    } else {
                        contactBadge.setImageURI(DialogUtils.parseUri(thumbnailUri));
                    }
                }
            } catch (SecurityException e) {
                // A SecurityException is printed and its message, if any, is logged; any other
                // exception goes to ErrorReporter. In both cases the badge stays visible with
                // whatever was set before the failure.
                e.printStackTrace();
                String message = e.getMessage();
                if (message != null) {
                    Log.e("Error", message);
                }
            } catch (Exception e) {
                ErrorReporter.logError(e, context);
            }
        } else {
            contactBadge.setVisibility(View.GONE);
        }
    }
}
