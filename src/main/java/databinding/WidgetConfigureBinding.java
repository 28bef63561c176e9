/*
 * Holds typed references to the views of the widget configuration layout. The inflate overloads
 * inflate that layout, attach it to a parent only on request, and pass the root to bind. bind
 * looks up each required view by id and builds the binding only when all nine are found; otherwise
 * it throws with the missing view's resource name, so callers never get a partly filled binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravolor.mainmodel.extension.ColorHorizontalScrollView;
import com.bravolor.model.R;

/**
 * View binding of layout/widget_configure.xml, written as the Android build's view binding
 * generator writes it (the Maven build has no generator).
 */
public final class WidgetConfigureBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Every view field is final and set only by the private constructor, which bind calls after
     * all lookups have succeeded, so none of them is null on a returned binding.
     */
    @NonNull
    public final ColorHorizontalScrollView colorScrollView;

    @NonNull
    public final View preview;

    @NonNull
    public final RadioGroup radioGroup;

    @NonNull
    public final RadioButton radioType1;

    @NonNull
    public final RadioButton radioType2;

    @NonNull
    public final RadioButton radioType3;

    @NonNull
    public final RadioButton radioType4;

    @NonNull
    public final Button saveButton;

    @NonNull
    public final CheckBox showAppNameCheckBox;

    private WidgetConfigureBinding(@NonNull LinearLayout rootView, @NonNull ColorHorizontalScrollView colorScrollView,
                                   @NonNull View preview, @NonNull RadioGroup radioGroup, @NonNull RadioButton radioType1,
                                   @NonNull RadioButton radioType2, @NonNull RadioButton radioType3,
                                   @NonNull RadioButton radioType4, @NonNull Button saveButton,
                                   @NonNull CheckBox showAppNameCheckBox) {
        this.rootView = rootView;
        this.colorScrollView = colorScrollView;
        this.preview = preview;
        this.radioGroup = radioGroup;
        this.radioType1 = radioType1;
        this.radioType2 = radioType2;
        this.radioType3 = radioType3;
        this.radioType4 = radioType4;
        this.saveButton = saveButton;
        this.showAppNameCheckBox = showAppNameCheckBox;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetConfigureBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetConfigureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // The inflater is always told not to attach; when attachToParent is true the root is added
        // by hand afterwards, and the parent still lets the inflater build suitable layout params
        // for the root.
        View root = inflater.inflate(R.layout.widget_configure, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetConfigureBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block serves as a jump target: each step stores the id before its lookup, so
        // a break leaves id holding the first view that was not found, in the order listed here.
        missingId:
        {
            id = R.id.color_scroll_view;
            // ViewBindings.findChildViewById searches the root's descendants, not the root itself,
            // and gives null when no view has the id.
            ColorHorizontalScrollView colorScrollView = ViewBindings.findChildViewById(rootView, id);
            if (colorScrollView == null) {
                break missingId;
            }

            id = R.id.preview;
            View preview = ViewBindings.findChildViewById(rootView, id);
            if (preview == null) {
                break missingId;
            }

            id = R.id.radio_group;
            RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
            if (radioGroup == null) {
                break missingId;
            }

            id = R.id.radio_type_1;
            RadioButton radioType1 = ViewBindings.findChildViewById(rootView, id);
            if (radioType1 == null) {
                break missingId;
            }

            id = R.id.radio_type_2;
            RadioButton radioType2 = ViewBindings.findChildViewById(rootView, id);
            if (radioType2 == null) {
                break missingId;
            }

            id = R.id.radio_type_3;
            RadioButton radioType3 = ViewBindings.findChildViewById(rootView, id);
            if (radioType3 == null) {
                break missingId;
            }

            id = R.id.radio_type_4;
            RadioButton radioType4 = ViewBindings.findChildViewById(rootView, id);
            if (radioType4 == null) {
                break missingId;
            }

            id = R.id.save_button;
            Button saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.show_app_name_check_box;
            CheckBox showAppNameCheckBox = ViewBindings.findChildViewById(rootView, id);
            if (showAppNameCheckBox == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so binding a view whose root is another type fails
            // here with ClassCastException.
            return new WidgetConfigureBinding((LinearLayout) rootView, colorScrollView, preview, radioGroup,
                    radioType1, radioType2, radioType3, radioType4, saveButton, showAppNameCheckBox);
        }
        // Turns the numeric id into its resource name, in package:type/entry form, so the message
        // names the view, for example ending in id/save_button.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
