// Stand-in for the platform UI library's text preference (not served by any registry), over androidx.preference.Preference: a row with a text on its right.
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class TextPreference extends Preference {
    private CharSequence text;

    public TextPreference(Context context) {
        super(context);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts the right-hand text into the row's widget frame, under the id the app's resources name
     * text_right.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ViewGroup frame = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
        if (frame != null && frame.getChildCount() == 0) {
            TextView view = new TextView(getContext());
            view.setId(getContext().getResources().getIdentifier("text_right", "id", getContext().getPackageName()));
            frame.addView(view);
            frame.setVisibility(View.VISIBLE);
        }
        if (frame != null) {
            ((TextView) frame.getChildAt(0)).setText(text);
        }
    }

    public void setText(CharSequence text) {
        this.text = text;
        notifyChanged();
    }
}
