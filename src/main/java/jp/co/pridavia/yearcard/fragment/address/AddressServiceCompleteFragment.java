/*
 * Shows a completion screen: the number given to setNumber, formatted into the number text, and a
 * completion message loaded through ParameterLoader's address input agent. setNumber may run
 * before or after the view exists. refreshViews fills the views only when a view is present, and
 * onViewCreated fills them later.
 */
package jp.co.pridavia.yearcard.fragment.address;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

public class AddressServiceCompleteFragment extends Fragment {

    private String number;

    /**
     * Requires a created view; reached through refreshViews, which checks for it, and onViewCreated.
     */
    private void showCompleteMessage() {
        View view = getView();
        TextView infoText = view.findViewById(R.id.address_info_text);
        if (infoText != null) {
            String completeMessage = ParameterLoader.getAddressInputAgent(getActivity()).completeMessage;
            infoText.setText(completeMessage);
        }
    }

    /**
     * Needs a created view. Like showCompleteMessage, it skips quietly when the layout has no
     * matching TextView.
     */
    private void showNumber() {
        View view = getView();
        TextView numberText = view.findViewById(R.id.number_text);
        if (numberText != null) {
            numberText.setText(getString(R.string.address_number_text, number));
        }
    }

    /**
     * Guards against setNumber running before onCreateView or after the view is destroyed; the
     * number stays stored for onViewCreated.
     */
    private void refreshViews() {
        if (getView() != null) {
            showNumber();
            showCompleteMessage();
        }
    }
    public void setNumber(String number) {
        this.number = number;
        refreshViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_address_service_complete, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the stored number, and the completion message once setNumber has run.
        showNumber();
        if (number != null) {
            showCompleteMessage();
        }
    }

}
