/*
 * Builds a feedback form whose issue-type radio buttons are generated from UserAccount.EIssueType.
 * Submit sends the trimmed name and e-mail, the chosen type and the untrimmed text through
 * appUserControl.submitFeedback. Nothing is read back from that call; each SUBMIT_FEEDBACK_UPDATE
 * broadcast makes showFeedbackState read the Feedback model, show a text for its state and
 * acknowledge it. Button ids and enum ordinals are tied together by an offset of one, which the
 * submit handler reverses to map the checked id back to a type.
 */
package app.fragment.account;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.communication.control.AccountSettingsModels;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CustomRadioButton;

import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Customer service: name, e-mail, issue type and text are sent as feedback (submitFeedback); the
 * feedback state (SUBMIT_FEEDBACK_UPDATE) is shown on the page.
 */
public class CustomerServicePage extends BaseFragment {

    private EditText nameInput;
    private EditText emailInput;
    private EditText textInput;
    private RadioGroup issueTypeGroup;
    private TextView statusText;

    public CustomerServicePage() {
        mTitle = "Customer Service";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_feedback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutIds(), container, false);
        nameInput = v.findViewById(R.id.feedback_name);
        emailInput = v.findViewById(R.id.feedback_email);
        textInput = v.findViewById(R.id.feedback_text);
        statusText = v.findViewById(R.id.feedback_status);
        issueTypeGroup = v.findViewById(R.id.feedback_issue_type);

        // One button per issue type; its id is the type's ordinal + 1.
        for (UserAccount.EIssueType type : UserAccount.EIssueType.values()) {
            CustomRadioButton button = new CustomRadioButton(getActivity(), null);
            button.setId(type.ordinal() + 1);
            button.setText(type.toString());
            issueTypeGroup.addView(button);
        }
        // Checks id 1, the button of the first issue type (ordinal 0), so a type is selected
        // before the first submit.
        issueTypeGroup.check(1);

        v.findViewById(R.id.feedback_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverses the id offset: a checked id of 3 gives index 2, the third issue type.
                // The check(1) above keeps a button selected, so the index stays inside the enum.
                UserAccount.EIssueType type = UserAccount.EIssueType.values()[issueTypeGroup.getCheckedRadioButtonId() - 1];
                // Name and e-mail are trimmed; the feedback text is sent exactly as typed.
                getApp().appUserControl.submitFeedback(nameInput.getText().toString().trim(),
                        emailInput.getText().toString().trim(), type, textInput.getText().toString());
            }
        });
        return v;
    }

    private void showFeedbackState() {
        AccountSettingsModels.Feedback feedback = getApp().appUserControl.getFeedback();
        // A state that has not changed since the last acknowledgement is skipped, so a repeated
        // broadcast does not redo the text or clear the input again.
        if (feedback.isStateUnchanged()) {
            return;
        }
        switch (feedback.getState()) {
            case WaitResponse:
                statusText.setText(R.string.Feedback_Sending);
                break;
            case Submitted:
                statusText.setText(R.string.Feedback_Submitted);
                // Only a successful submit clears the typed text; on Error it stays for another
                // try.
                textInput.setText("");
                break;
            case Error:
                statusText.setText(R.string.Feedback_Error);
                break;
            default:
                statusText.setText("");
                break;
        }
        // Runs after every handled state, the default case included.
        feedback.acknowledgeState();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        subscription.subscribe("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE", new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                showFeedbackState();
            }
        });
    }
}
