// Stand-in for dpizarro's PinView (a PIN entry library not served here): a row of one-digit boxes
// that moves along as digits are typed and reports the PIN once every box is filled.
package com.dpizarro.pinview.library;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PinView extends LinearLayout {
    /**
     * The box count is fixed at four in this stub, while the library takes its number of boxes
     * from the view's XML attributes.
     */
    private static final int DIGITS = 4;
    private final EditText[] boxes = new EditText[DIGITS];
    private OnCompleteListener listener;

    public interface OnCompleteListener {
        void onComplete(boolean completed, String pinResults);
    }

    /**
     * The attribute set only reaches LinearLayout here; none of the library's own styling
     * attributes are read.
     */
    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < DIGITS; i++) {
            final int index = i;
            EditText box = new EditText(context);
            box.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.setGravity(Gravity.CENTER);
            box.setEms(2);
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 1 && index + 1 < DIGITS) {
                        boxes[index + 1].requestFocus();
                    }
                    String pin = getPinResults();
                    if (listener != null && pin.length() == DIGITS) {
                        listener.onComplete(true, pin);
                    }
                }
            });
            boxes[i] = box;
            addView(box);
        }
    }

    private String getPinResults() {
        StringBuilder pin = new StringBuilder();
        for (EditText box : boxes) {
            pin.append(box.getText());
        }
        return pin.toString();
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    public void clear() {
        for (EditText box : boxes) {
            box.setText("");
        }
        boxes[0].requestFocus();
    }
}
