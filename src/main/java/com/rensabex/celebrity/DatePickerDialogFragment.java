/*
 * Dialog for choosing a birthday, read from and written back to the host activity's TextView
 * R.id.bi in the form yyyy-MM-dd. onViewCreated presets the picker from that text, and the button
 * writes the chosen date back and dismisses. If the host layout has no bi view, the resulting
 * exception is caught and only a toast is shown.
 */
package com.rensabex.celebrity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

public class DatePickerDialogFragment extends DialogFragment {
    // get date picker.
    private DatePicker dp;
    // birthday
    private TextView bi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.date_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // set dialog title.
            getDialog().setTitle(getResources().getString(R.string.datePicker));

            // get birthday.
            bi = getActivity().findViewById(R.id.bi);

            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");

            dp = view.findViewById(R.id.da);

            if (!Util.isNull(bi.getText().toString().trim())) {
                String[] dateArr = bi.getText().toString().trim().split("-");
                // The text is split on "-" and the month is reduced by one because DatePicker
                // months start at zero: "1990-07-04" gives updateDate(1990, 6, 4). Non-numeric
                // text or fewer than three parts throws, and the catch then skips the button
                // setup.
                dp.updateDate(Integer.parseInt(dateArr[0]), Integer.parseInt(dateArr[1]) - 1, Integer.parseInt(dateArr[2]));
            }

            // get button.
            Button bu = view.findViewById(R.id.bu);
            bu.setTypeface(typeface, Typeface.BOLD);
            bu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Adds one to the month and zero-pads month and day, so the picker at
                        // (1990, 6, 4) produces "1990-07-04", the same form parsed above.
                        String date = dp.getYear() + "-" + (dp.getMonth() + 1 < 10 ? "0" : "") + (dp.getMonth() + 1) + "-" + (dp.getDayOfMonth() < 10 ? "0" : "") + dp.getDayOfMonth();
                        bi.setText(date);
                        dismiss();
                    } catch (Exception exception) {
                        Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                }
            });
        } catch (Exception exception) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }
}
