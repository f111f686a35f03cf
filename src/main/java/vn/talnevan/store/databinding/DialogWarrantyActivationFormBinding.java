/*
 * Binds the dialog_warranty_activation_form layout, whose root is a ScrollView, to twelve typed
 * view fields covering buttons, text inputs, two spinners, an error text and a progress bar.
 * inflate creates the tree without attaching it through LayoutInflater, attaches it by hand if
 * asked, and hands the root to bind. bind finds each child by id and fails on the first one
 * absent, while the scroll view is taken from the root itself. The root therefore appears twice in
 * the result, as getRoot and as activationScroll.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

/**
 * View binding for the {@code dialog_warranty_activation_form.xml} layout — the
 * warranty activation form.
 */
public final class DialogWarrantyActivationFormBinding implements ViewBinding {

    @NonNull
    private final ScrollView rootView;

    /**
     * The same ScrollView object as rootView, since bind passes the root for both constructor
     * parameters.
     */
    public final ScrollView activationScroll;
    public final LinearLayout activationDialogRoot;
    public final TextView activationErrorText;
    public final ProgressBar activationProgress;
    public final Button activationBtnCancel;
    public final Button activationBtnSubmit;
    public final EditText activationInputSerial;
    public final AppCompatSpinner activationSpinnerProduct;
    public final EditText activationInputName;
    public final EditText activationInputPhone;
    public final EditText activationInputAddress;
    public final AppCompatSpinner activationSpinnerProvince;

    /**
     * Parameters follow the alphabetical order that bind uses, not the field declaration order. A
     * new view has to go into the parameter list, the assignments and the bind call at matching
     * positions, or two views of the same type could be silently swapped.
     */
    private DialogWarrantyActivationFormBinding(@NonNull ScrollView rootView,
                                                @NonNull Button activationBtnCancel,
                                                @NonNull Button activationBtnSubmit,
                                                @NonNull LinearLayout activationDialogRoot,
                                                @NonNull TextView activationErrorText,
                                                @NonNull EditText activationInputAddress,
                                                @NonNull EditText activationInputName,
                                                @NonNull EditText activationInputPhone,
                                                @NonNull EditText activationInputSerial,
                                                @NonNull ProgressBar activationProgress,
                                                @NonNull ScrollView activationScroll,
                                                @NonNull AppCompatSpinner activationSpinnerProduct,
                                                @NonNull AppCompatSpinner activationSpinnerProvince) {
        // Holds the view bind received, which getRoot hands back to whoever shows the form.
        this.rootView = rootView;
        // Assigned the same object as rootView; both names refer to one view.
        this.activationScroll = activationScroll;
        this.activationDialogRoot = activationDialogRoot;
        this.activationErrorText = activationErrorText;
        this.activationProgress = activationProgress;
        this.activationBtnCancel = activationBtnCancel;
        this.activationBtnSubmit = activationBtnSubmit;
        this.activationInputSerial = activationInputSerial;
        this.activationSpinnerProduct = activationSpinnerProduct;
        this.activationInputName = activationInputName;
        this.activationInputPhone = activationInputPhone;
        this.activationInputAddress = activationInputAddress;
        this.activationSpinnerProvince = activationSpinnerProvince;
    }

    /**
     * Returns the ScrollView root, the object a dialog should use as its content.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogWarrantyActivationFormBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogWarrantyActivationFormBinding inflate(@NonNull LayoutInflater inflater,
                                                              @Nullable ViewGroup parent,
                                                              boolean attachToParent) {
        // Inflating with attachToParent false makes LayoutInflater return the form's own root
        // rather than the parent, and parent still shapes the root's layout params.
        View root = inflater.inflate(R.layout.dialog_warranty_activation_form, parent, false);
        // Attaching happens here by hand, so a true flag requires a non-null parent.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static DialogWarrantyActivationFormBinding bind(@NonNull View view) {
        // Each lookup records its id so the error below can name the missing view.
        int id;
        // A failed lookup breaks out of this block to the throw below, with id still naming the
        // view that was being searched.
        missingId: {
            // Lookups run in alphabetical id order, and only the first missing view in that order
            // is reported.
            id = R.id.activation_btn_cancel;
            final Button activationBtnCancel = ViewBindings.findChildViewById(view, id);
            if (activationBtnCancel == null) break missingId;

            id = R.id.activation_btn_submit;
            final Button activationBtnSubmit = ViewBindings.findChildViewById(view, id);
            if (activationBtnSubmit == null) break missingId;

            id = R.id.activation_dialog_root;
            final LinearLayout activationDialogRoot = ViewBindings.findChildViewById(view, id);
            if (activationDialogRoot == null) break missingId;

            id = R.id.activation_error_text;
            final TextView activationErrorText = ViewBindings.findChildViewById(view, id);
            if (activationErrorText == null) break missingId;

            id = R.id.activation_input_address;
            final EditText activationInputAddress = ViewBindings.findChildViewById(view, id);
            if (activationInputAddress == null) break missingId;

            id = R.id.activation_input_name;
            final EditText activationInputName = ViewBindings.findChildViewById(view, id);
            if (activationInputName == null) break missingId;

            id = R.id.activation_input_phone;
            final EditText activationInputPhone = ViewBindings.findChildViewById(view, id);
            if (activationInputPhone == null) break missingId;

            id = R.id.activation_input_serial;
            final EditText activationInputSerial = ViewBindings.findChildViewById(view, id);
            if (activationInputSerial == null) break missingId;

            id = R.id.activation_progress;
            final ProgressBar activationProgress = ViewBindings.findChildViewById(view, id);
            if (activationProgress == null) break missingId;

            // The scroll view is the root itself, so it is cast from view instead of searched for.
            // A root of another type fails here with a ClassCastException before the two spinner
            // lookups run, so a missing spinner would not be reported in that case.
            final ScrollView activationScroll = (ScrollView) view;

            id = R.id.activation_spinner_product;
            final AppCompatSpinner activationSpinnerProduct = ViewBindings.findChildViewById(view, id);
            if (activationSpinnerProduct == null) break missingId;

            id = R.id.activation_spinner_province;
            final AppCompatSpinner activationSpinnerProvince = ViewBindings.findChildViewById(view, id);
            if (activationSpinnerProvince == null) break missingId;

            // activationScroll is passed twice, first as rootView and again as the
            // activationScroll field.
            return new DialogWarrantyActivationFormBinding(
                    activationScroll,
                    activationBtnCancel,
                    activationBtnSubmit,
                    activationDialogRoot,
                    activationErrorText,
                    activationInputAddress,
                    activationInputName,
                    activationInputPhone,
                    activationInputSerial,
                    activationProgress,
                    activationScroll,
                    activationSpinnerProduct,
                    activationSpinnerProvince);
        }
        // For example, if activation_spinner_province were missing, id holds that id and the
        // message ends with a name of the form package:id/activation_spinner_province.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
