/*
 * Holds the four button views of the file operation dialog layout. inflate builds the layout and
 * passes its root to bind, which finds the share, extra, delete and cancel buttons by id in that
 * order and hands them to the private constructor. Every button is required: the first one missing
 * ends the lookup, and bind throws a NullPointerException naming its resource, so no binding has a
 * null field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

/**
 * Binding for R.layout.dialog_file_operate: FileOperateDialog; the ids of the share, delete and
 * cancel buttons are compared in its onClick.
 */
public final class FileOperateBinding {

    private final View rootView;

    public final View shareButton;

    /**
     * Required like the other buttons, so a layout without R.id.extraButton makes bind throw.
     */
    public final View extraButton;

    public final View deleteButton;

    public final View cancelButton;

    private FileOperateBinding(
            View rootView,
            View shareButton,
            View extraButton,
            View deleteButton,
            View cancelButton
    ) {
        this.rootView = rootView;
        this.shareButton = shareButton;
        this.extraButton = extraButton;
        this.deleteButton = deleteButton;
        this.cancelButton = cancelButton;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static FileOperateBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The root is inflated against parent for its layout parameters but never attached by the
        // inflater. attachToParent decides whether it is added, and the returned binding is the
        // same either way.
        View root = inflater.inflate(R.layout.dialog_file_operate, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FileOperateBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // The labeled block lets any failed lookup jump straight to the throw, with id still
        // holding the id that was not found.
        missingId: {
            id = R.id.shareButton;
            View shareButton = ViewBindings.findChildViewById(rootView, id);
            if (shareButton == null) {
                break missingId;
            }

            id = R.id.extraButton;
            View extraButton = ViewBindings.findChildViewById(rootView, id);
            if (extraButton == null) {
                break missingId;
            }

            id = R.id.deleteButton;
            View deleteButton = ViewBindings.findChildViewById(rootView, id);
            if (deleteButton == null) {
                break missingId;
            }

            id = R.id.cancelButton;
            View cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            return new FileOperateBinding(
                rootView,
                shareButton,
                extraButton,
                deleteButton,
                cancelButton);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
