/*
 * A single row with a black label on the left and a masked text field on the right, built on
 * RowLayout. The constructors chain down to the one-argument form, which builds the views; the
 * other forms then set the label and an optional hint. A hint of "-1" or an empty hint means no
 * hint is shown. getText reads the field through PinEditView.getInputText and trims surrounding
 * whitespace.
 */
package com.hy.key.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.widget.TextView;

import com.hy.key.ui.DisplayUtil;
import com.hy.key.ui.RowLayout;
import com.lantavel.PinEditView;

public class InputField extends RowLayout{

    private Context context;
    public TextView labelView;
    public PinEditView inputView;

    public InputField(Context context)
    {
        super(context);
        this.context=context;
        buildViews();
    }

    public InputField(Context context, String label)
    {
        this(context, label, "-1");
    }

    public InputField(Context context, String label, String hint)
    {
        this(context);
        setLabelAndHint(label, hint);
    }

    private void buildViews()
    {
        int padding = DisplayUtil.dpToPxRounded(context,15);
        DisplayUtil.dpToPxRounded(context,16);

        setPadding(padding, padding, padding, padding);
        labelView = new TextView(context);
        labelView.setText("");
        labelView.setTextColor(Color.BLACK);
        labelView.setTextSize(16);
        addLeftView(labelView);

        inputView = new PinEditView(context,false);
        // The password variation masks the typed characters, and TYPE_CLASS_TEXT keeps a text
        // keyboard.
        inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputView.setBackgroundDrawable(null);
        inputView.setTextSize(12);
        addRightView(inputView);
    }

    public String getText()
    {
                return inputView.getInputText().trim();
    }

    public void setLabel(String label)
    {
        labelView.setText(label);
    }

    public void setLabelAndHint(String label, String hint)
    {
        setLabel(label);
        // Both checks call equals on the literal, so a null hint passes them and reaches setHint
        // as null.
        if (!"-1".equals(hint) && !"".equals(hint))
        {
            inputView.setHint(hint);
        }
    }

    public void setValue(String text)
    {
        inputView.setText(text);
    }
}
